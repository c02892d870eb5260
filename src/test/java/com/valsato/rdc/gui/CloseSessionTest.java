/*
 * Opens a session and closes its window as the window's close button would, then drives the
 * description dialog. Yes stays disabled for an empty or blank text, a text over 1000 characters
 * is refused, and a valid text enables it. Clicking Yes must show the customer-side ended dialog,
 * reset both hosts, hide the frame and append the trimmed text to the diagnostic log.
 */
package com.valsato.rdc.gui;

import com.valsato.rdc.TwoHosts;
import com.valsato.rdc.gui.frame.MainFrame;
import com.valsato.standin.LocalTokenStandIn;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * J13: closing the session window asks for a description, logs it, and ends the session on both sides.
 */
public class CloseSessionTest {

	private TwoHosts hosts;

	@After
	public void tearDown() throws Exception {
		hosts.close();
	}

	@Test
	public void closingWithADescriptionLogsAndEndsTheSession() throws Exception {
		hosts = TwoHosts.started(new LocalTokenStandIn("customer", new HashMap<String, String>()),
				new LocalTokenStandIn("service", new HashMap<String, String>()));
		final MainFrame frame = hosts.connect();
		TwoHosts.await(() -> hosts.customer.events.contains("session=true"), "session established");

		// Posting WINDOW_CLOSING on the system queue runs the frame's window listeners on the
		// event thread. postEvent returns at once, so the dialog is then looked up by its title.
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
		final JDialog dialog = TwoHosts.dialog(MainFrame.BUNDLE.getString("RDC.CloseDialog.title"));
		final JButton yes = TwoHosts.find(dialog, JButton.class, MainFrame.BUNDLE.getString("RDC.Dialogs.btnYes"));
		final JTextArea description = TwoHosts.find(dialog, JTextArea.class, null);
		assertFalse(yes.isEnabled());

		// 1001 characters, one over the limit.
		final char[] tooLong = new char[1001];
		Arrays.fill(tooLong, 'x');
		EventQueue.invokeAndWait(() -> description.setText("   "));
		assertFalse("blank description enables Yes", yes.isEnabled());
		// The too-long text is refused, so the blank text set before stays in place.
		EventQueue.invokeAndWait(() -> description.setText(new String(tooLong)));
		assertEquals("a text over 1000 characters was taken", "   ", description.getText());
		// Leading and trailing spaces are given here; the log line checked at the end must hold
		// the text without them.
		EventQueue.invokeAndWait(() -> description.setText(" Replaced the motor settings "));
		assertTrue(yes.isEnabled());

		EventQueue.invokeAndWait(yes::doClick);
		final JDialog ended = TwoHosts.dialog(MainFrame.BUNDLE.getString("RDC.Disconnected.dialog.customer.title"));
		assertEquals(MainFrame.BUNDLE.getString("RDC.Disconnected.dialog.customer.message"), TwoHosts.message(ended));
		TwoHosts.await(() -> hosts.customer.events.contains("session=false")
				&& hosts.service.events.contains("session=false"), "both sides reset");
		assertFalse(frame.isShowing());

		final File log = new File(hosts.logDir, "remote-diagnostic.log");
		final String line = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		// The whole file is trimmed and only its end is compared, so earlier fields of the line
		// and any trailing line break do not matter.
		assertTrue(line, line.trim().endsWith(";service;Replaced the motor settings"));
	}
}
