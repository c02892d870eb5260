/*
 * Builds both hosts with scaleMode FAST_AND_LOW_QUALITY in the configuration, opens the session
 * window, and checks the shown image, the toolbar and the frame's height arithmetic. It then stops
 * the customer's stream to show that a resize alone redraws the last image at the new width. After
 * that it clears the screen choice, so the switch button makes the customer send again, which is
 * detected by a magenta window on the customer's screen. Exceptions thrown on the event thread are
 * collected through the default handler, so they fail the test.
 */
package com.valsato.rdc.gui;

import com.valsato.rdc.TwoHosts;
import com.valsato.rdc.control.ScaleUtil;
import com.valsato.rdc.control.devices.LocalScreen;
import com.valsato.rdc.gui.display.DisplayLabel;
import com.valsato.rdc.gui.frame.MainFrame;
import com.valsato.rdc.gui.toolbar.Toolbar;
import com.valsato.standin.LocalTokenStandIn;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JWindow;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * J6, J7, J10 on the service side: the session window shows the customer's screen scaled in the mode
 * the client configuration names, offers the screen choice in its toolbar and redraws on resize.
 */
public class SessionWindowTest {

	/**
	 * Filled by the default uncaught handler on the event thread; copy-on-write because that
	 * thread adds while the test thread reads.
	 */
	private final List<Throwable> edtErrors = new CopyOnWriteArrayList<>();
	private TwoHosts hosts;

	@After
	public void tearDown() throws Exception {
		hosts.close();
		// The handler is global to the JVM, so it is removed before the tests that follow.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@Test
	public void sessionWindowShowsChoosesAndRedrawsTheCustomersScreen() throws Exception {
		// The handler runs on the thread that threw, so this keeps only exceptions from the event
		// thread.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			if (EventQueue.isDispatchThread()) {
				edtErrors.add(e);
			}
		});
		hosts = new TwoHosts(Collections.singletonMap("scaleMode", "FAST_AND_LOW_QUALITY"));
		hosts.customer = new TwoHosts.Host(new LocalTokenStandIn("customer", new HashMap<String, String>()));
		hosts.service = new TwoHosts.Host(new LocalTokenStandIn("service", new HashMap<String, String>()));
		final MainFrame frame = hosts.connect();
		final DisplayLabel label = frame.getDisplayPanel().getDisplayLabel();
		final Toolbar toolbar = frame.getToolbar();

		// J7: the customer's screen appears scaled to the label, and its preview fills the combo box
		final BufferedImage shown = TwoHosts.await(() -> shown(label), "customer's screen");
		// The label's size equals the image's, so the image was scaled to the label.
		assertEquals(label.getSize(), new Dimension(shown.getWidth(), shown.getHeight()));
		final JLabel preview = TwoHosts.await(() -> toolbar.getCmbScreens().getItemAt(0), "preview");
		assertEquals("Screen 1", preview.getText());
		// J6: FAST_AND_LOW_QUALITY keeps the received JPEG's 3-byte type; DEFAULT would draw into int RGB
		assertEquals(BufferedImage.TYPE_3BYTE_BGR, shown.getType());

		// J10: label, combo box, switch button and token button show in the toolbar
		final Component[] widgets = toolbar.getComponents();
		assertEquals(4, widgets.length);
		assertSame(toolbar.getLblCurrentScreen(), widgets[0]);
		assertSame(toolbar.getCmbScreens(), widgets[1]);
		assertEquals(MainFrame.BUNDLE.getString("RDC.MainFrame.btnSwitchScreen.tooltip"), ((JButton) widgets[2]).getToolTipText());
		assertSame(toolbar.getBtnDongle(), widgets[3]);
		for (Component widget : widgets) {
			assertTrue(widget.isShowing());
		}

		// What the frame adds to the display's height, which bounds the display by the desktop
		EventQueue.invokeAndWait(() -> assertEquals(frame.getHeight() - frame.getDisplayHeight(), frame.getDeltaHeight()));
		// J8: the customer's pointer on a screen left of the shown one lies outside the display
		assertTrue(new ScaleUtil().scaleMouseToDisplay(new Point(-100, 50), frame).x < 0);

		// The customer stops sending, as when it shows another screen (Xvfb offers one); after the
		// images in flight, only the resize can redraw the last image, at the new width.
		LocalScreen.setCurrentDisplayed(2);
		// Lets images already in flight arrive, so an 800-wide image awaited below can only come
		// from the resize redraw.
		Thread.sleep(500);
		// Only the width changes; the height is kept.
		EventQueue.invokeAndWait(() -> frame.setSize(800, frame.getHeight()));
		// The wait ends early on an event-thread error, which the next line then reports instead
		// of a timeout.
		TwoHosts.await(() -> !edtErrors.isEmpty() || shown(label).getWidth() == 800, "redraw at the new width");
		assertEquals(Collections.emptyList(), edtErrors);

		// Screen 1 is chosen already; with the choice cleared, the switch button chooses it again and
		// the settings (displayed screen 1) make the customer send it: a marker on its screen shows.
		EventQueue.invokeAndWait(() -> {
			// A 120 by 120 magenta window at the top-left corner of the customer's screen;
			// showsMarker looks for its colour in the shown image.
			final JWindow marker = new JWindow();
			marker.getContentPane().setBackground(Color.MAGENTA);
			marker.setBounds(0, 0, 120, 120);
			marker.setVisible(true);
			// Index -1 clears the choice, so the button press below counts as choosing Screen 1
			// again.
			toolbar.getCmbScreens().setSelectedIndex(-1);
			((JButton) widgets[2]).doClick();
		});
		TwoHosts.await(() -> showsMarker(shown(label)), "the customer sending the chosen screen");
		assertEquals(Collections.emptyList(), edtErrors);
	}

	private static BufferedImage shown(DisplayLabel label) {
		// Gives null until the first image arrives, which lets TwoHosts.await keep polling; the
		// cast expects an ImageIcon that wraps a BufferedImage.
		return label.getIcon() == null ? null : (BufferedImage) ((ImageIcon) label.getIcon()).getImage();
	}

	private static boolean showsMarker(BufferedImage image) {
		// Scans every pixel row by row and stops at the first match.
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				final Color color = new Color(image.getRGB(x, y));
				// Ranges instead of exact magenta (255,0,255), because JPEG compression and
				// scaling shift the colour; a pixel of 230,20,240 still counts.
				if (color.getRed() > 200 && color.getGreen() < 60 && color.getBlue() > 200) {
					return true;
				}
			}
		}
		return false;
	}
}
