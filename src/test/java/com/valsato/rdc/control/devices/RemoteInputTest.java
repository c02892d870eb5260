/*
 * Checks two things. First, without a running session, it checks that KeyMapper applies a
 * configured mapping and that RemoteKeyboard sends the same translated key for both the press and
 * the release of Control. Then, with both hosts started on one screen, it checks that mouse and
 * key events dispatched to the session window's DisplayLabel reach a JFrame that the customer
 * shows. Each screen point is converted to label coordinates by the ratio of label size to screen
 * size, and each effect is awaited on the real pointer or on the text field. Last, the customer's
 * flash flag is set to prove that input sent while it is set is dropped, not held back.
 */
package com.valsato.rdc.control.devices;

import com.valsato.dart2.bosch.remote.common.dto.v1.KeyEventDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.OperatingSystem;
import com.valsato.rdc.TwoHosts;
import com.valsato.rdc.control.KeyMapper;
import com.valsato.rdc.gui.display.DisplayLabel;
import com.valsato.standin.LocalTokenStandIn;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JFrame;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * J8, J9 from the service side, and J17: input on the session window's display label drives the customer's
 * pointer and keyboard. Both hosts share one Xvfb screen: the events are dispatched to the label, so
 * the real pointer and keys move only by the customer's LocalMouse and LocalKeyboard, and a
 * customer window above the session window sees them.
 */
public class RemoteInputTest {

	/**
	 * Set only by the end-to-end test; the key mapping test leaves it null, which is why tearDown
	 * checks it first.
	 */
	private TwoHosts hosts;

	@After
	public void tearDown() throws Exception {
		if (hosts != null) {
			hosts.close();
		}
	}

	@Test
	public void keysMapForTheOtherSystemAndReleaseWhatTheyPressed() throws Exception {
		// a configured key-modifier-action mapping with codes of several digits applies
		final KeyMapper mapper = new KeyMapper();
		final Field mapping = KeyMapper.class.getDeclaredField("mapping");
		mapping.setAccessible(true);
		((Properties) mapping.get(mapper)).setProperty("17-128-401", "157-256-402");
		// The mapper finds the entry under the key, modifier and action joined with hyphens, as
		// the entry above and this call show, and returns the mapped triple as a KeyEventDto.
		final KeyEventDto mapped = mapper.map(17, 128, 401);
		assertEquals(Arrays.asList(157, 256, 402), Arrays.asList(mapped.getKey(), mapped.getModifier(), mapped.getAction()));

		// the other system's Control is Command: its release must free the Command the press sent
		final List<String> sent = new CopyOnWriteArrayList<>();
		final RemoteKeyboard keyboard = new RemoteKeyboard();
		// Each sent key is recorded as key/action; the modifier is left out, so only the key code
		// and the press or release are compared.
		keyboard.subscribe((modifier, key, action) -> sent.add(key + "/" + action));
		final JLabel source = new JLabel();
		// Whatever system the test runs on, the remote is set to a different one, so the
		// translation applies on any build machine. The finally clears the static setting even
		// when a key call throws, so it cannot leak into later tests.
		OperatingSystem.setRemote(OperatingSystem.getLocal() == OperatingSystem.MAC ? OperatingSystem.WINDOWS : OperatingSystem.MAC);
		try {
			keyboard.keyPressed(new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED));
			keyboard.keyReleased(new KeyEvent(source, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED));
		} finally {
			OperatingSystem.setRemote(null);
		}
		assertEquals(Arrays.asList(KeyEvent.VK_META + "/" + KeyEvent.KEY_PRESSED, KeyEvent.VK_META + "/" + KeyEvent.KEY_RELEASED), sent);
	}

	@Test
	public void labelInputDrivesTheCustomersPointerAndKeys() throws Exception {
		// an earlier test class on this Xvfb may have left the pointer anywhere: park it where no window will be
		final Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds();
		// Five pixels in from the bottom-right corner, for example 1275,1019 on a 1280 by 1024
		// screen, lies outside the window placed later at 40,30 with size 300 by 200. The
		// assertion after showing that window checks this.
		new Robot().mouseMove(screen.width - 5, screen.height - 5);
		hosts = TwoHosts.started(new LocalTokenStandIn("customer", new HashMap<String, String>()),
				new LocalTokenStandIn("service", new HashMap<String, String>()));
		final DisplayLabel label = hosts.connect().getDisplayPanel().getDisplayLabel();
		// the label gets its size with the first image
		TwoHosts.await(label::getIcon, "customer's screen");
		final List<String> seen = new CopyOnWriteArrayList<>();
		final JTextField field = new JTextField();
		// The listener records what the customer side's field receives, so the test sees the
		// effect of the remote pointer and not the events it dispatched itself.
		field.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				seen.add("pressed" + e.getButton());
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				seen.add("released" + e.getButton());
			}
		});
		final JFrame window = new JFrame();
		// Built and shown on the event thread; invokeAndWait returns only once this has run, so
		// the bounds can be read right after.
		EventQueue.invokeAndWait(() -> {
			window.setUndecorated(true);
			window.add(field);
			window.setBounds(40, 30, 300, 200);
			window.setVisible(true);
		});
		final Rectangle target = window.getBounds();
		assertFalse(target.contains(MouseInfo.getPointerInfo().getLocation()));

		// J8: the label point that shows the window's centre
		final int x = (int) target.getCenterX() * label.getWidth() / screen.width;
		// The cast applies to the centre before the multiplication, and the division is integer,
		// so fractions are dropped. With the window at 40,30 sized 300 by 200 the centre is
		// 190,130, and a 640 by 512 label on a 1280 by 1024 screen gives the label point 95,65.
		final int y = (int) target.getCenterY() * label.getHeight() / screen.height;
		dispatch(label, new MouseEvent(label, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false));
		// The press waits until the real pointer has reached the window; otherwise it could land
		// outside the field and never be recorded.
		TwoHosts.await(() -> target.contains(MouseInfo.getPointerInfo().getLocation()), "customer's pointer on the window");
		// A left press with its down mask and a click count of one; the release below carries no
		// mask, as the button is up by then.
		dispatch(label, new MouseEvent(label, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
		dispatch(label, new MouseEvent(label, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
		TwoHosts.await(() -> seen.size() == 2, "press and release on the customer's window");
		assertEquals(Arrays.asList("pressed1", "released1"), seen);

		// J9: a key on the label types into the customer's focused field (a KEY_PRESSED alone types nothing here);
		// a release that comes late lets the X server repeat the key, so the text is not checked for one char
		focus(field);
		typeOnLabel(label, KeyEvent.VK_A, 'a');
		TwoHosts.await(() -> field.getText().startsWith("a"), "'a' typed on the customer side");

		// J17: while the host's flash flag is set, the customer executes no remote input
		hosts.customer.plugin.updateFlashState(true);
		typeOnLabel(label, KeyEvent.VK_B, 'b');
		// The label point 5,5 scales to a screen point near the top-left corner, outside the
		// window, so an executed move would take the pointer off it.
		dispatch(label, new MouseEvent(label, MouseEvent.MOUSE_MOVED, 0, 0, 5, 5, 0, false));
		// Dropped input gives nothing to wait for, so a fixed pause gives the customer time to act
		// if it were going to.
		Thread.sleep(2000);
		assertTrue(target.contains(MouseInfo.getPointerInfo().getLocation()));
		hosts.customer.plugin.updateFlashState(false);
		// the label took the focus with the mouse input
		focus(field);
		typeOnLabel(label, KeyEvent.VK_C, 'c');
		TwoHosts.await(() -> field.getText().endsWith("c"), "'c' typed after the flash flag is cleared");
		// 'b' is still absent after the flag is cleared, so input sent while the flag was set was
		// dropped and not queued; the field's text serves as the failure message.
		assertFalse(field.getText(), field.getText().contains("b"));
	}

	private static void focus(JTextField field) throws Exception {
		// requestFocus may not take effect at once, so each poll asks again and passes only once
		// the field owns the focus.
		TwoHosts.await(() -> {
			field.requestFocus();
			return field.isFocusOwner();
		}, "focus on the customer's field");
	}

	/**
	 * Press and release run in one event-thread task, so no other event comes between them; the
	 * same char goes with both.
	 */
	private static void typeOnLabel(DisplayLabel label, int key, char c) throws Exception {
		EventQueue.invokeAndWait(() -> {
			label.dispatchEvent(new KeyEvent(label, KeyEvent.KEY_PRESSED, 0, 0, key, c));
			label.dispatchEvent(new KeyEvent(label, KeyEvent.KEY_RELEASED, 0, 0, key, c));
		});
	}

	private static void dispatch(DisplayLabel label, AWTEvent event) throws Exception {
		// invokeAndWait blocks until the label's listeners have handled the event on the event
		// thread, so the next step runs after it.
		EventQueue.invokeAndWait(() -> label.dispatchEvent(event));
	}
}
