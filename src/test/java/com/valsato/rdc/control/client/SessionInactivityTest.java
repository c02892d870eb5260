/*
 * Opens a real session, finds the SessionInactivityDetector among the toolkit's AWT event
 * listeners and fires its timer actions by hand instead of waiting. The first action must show the
 * inactivity warning. The countdown's action must show the session-closed notice and the
 * customer's disconnected dialog, reset both sides, hide the session window and log the
 * inactivity.
 */
package com.valsato.rdc.control.client;

import com.valsato.rdc.TwoHosts;
import com.valsato.rdc.gui.frame.MainFrame;
import com.valsato.standin.LocalTokenStandIn;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.AWTEventListenerProxy;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import javax.swing.Timer;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * J15: the inactivity timer's action warns, the countdown's action closes and logs the session.
 */
public class SessionInactivityTest {

	private TwoHosts hosts;

	@After
	public void tearDown() throws Exception {
		hosts.close();
	}

	@Test
	public void inactivityWarnsThenClosesAndLogsTheSession() throws Exception {
		hosts = TwoHosts.started(new LocalTokenStandIn("customer", new HashMap<String, String>()),
				new LocalTokenStandIn("service", new HashMap<String, String>()));
		final MainFrame frame = hosts.connect();
		TwoHosts.await(() -> hosts.customer.events.contains("session=true"), "session established");

		// The session's detector listens to the user's input once the window shows; its inactivity timer calls its
		// actionPerformed.
		final SessionInactivityDetector detector = TwoHosts.await(SessionInactivityTest::detector, "inactivity detector");
		// Run on the event thread, where a Swing Timer delivers its actions.
		EventQueue.invokeAndWait(() -> detector.actionPerformed(null));
		assertEquals(MainFrame.BUNDLE.getString("remoteSessionInactivity.warnMessage.text"),
				TwoHosts.message(TwoHosts.dialog(MainFrame.BUNDLE.getString("remoteSessionInactivity.warnMessage.title"))));

		// The countdown started by the warning runs one minute; its action is run at once.
		final Field countdown = SessionInactivityDetector.class.getDeclaredField("countdownTimer");
		countdown.setAccessible(true);
		final Timer timer = (Timer) countdown.get(detector);
		assertTrue(timer.isRunning());
		// The detector's action is taken to be the timer's first listener.
		EventQueue.invokeAndWait(() -> timer.getActionListeners()[0].actionPerformed(null));

		assertEquals(MainFrame.BUNDLE.getString("remoteSessionInactivity.sessionClosed.infoMessage.text"), TwoHosts.message(
				TwoHosts.dialog(MainFrame.BUNDLE.getString("remoteSessionInactivity.sessionClosed.infoMessage.title"))));
		assertEquals(MainFrame.BUNDLE.getString("RDC.Disconnected.dialog.customer.message"),
				TwoHosts.message(TwoHosts.dialog(MainFrame.BUNDLE.getString("RDC.Disconnected.dialog.customer.title"))));
		TwoHosts.await(() -> hosts.customer.events.contains("session=false")
				&& hosts.service.events.contains("session=false"), "both sides reset");
		assertFalse(frame.isShowing());
		// The log lies in the temporary directory that TwoHosts sets as remote_log_directory.
		final String log = new String(Files.readAllBytes(new File(hosts.logDir, "remote-diagnostic.log").toPath()),
				StandardCharsets.UTF_8);
		// The last line must end with ";service;" followed by the inactivity description; on
		// failure the message shows the whole log text.
		assertTrue(log, log.trim().endsWith(";service;" + MainFrame.BUNDLE.getString("remoteSessionInactivity.logDescription.onInactivity")));
	}

	/** The registered inactivity detector, or null. */
	private static SessionInactivityDetector detector() {
		// getAWTEventListeners wraps each listener in an AWTEventListenerProxy, so the detector is
		// found by unwrapping it.
		for (AWTEventListener listener : Toolkit.getDefaultToolkit().getAWTEventListeners()) {
			if (((AWTEventListenerProxy) listener).getListener() instanceof SessionInactivityDetector) {
				return (SessionInactivityDetector) ((AWTEventListenerProxy) listener).getListener();
			}
		}
		return null;
	}
}
