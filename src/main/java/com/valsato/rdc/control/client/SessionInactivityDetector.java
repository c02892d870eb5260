/*
 * Closes the remote session after the user stops working in the display. A Swing timer fires after
 * 14 minutes without key or mouse events on the frame's display label, shows a warning and starts
 * a one-minute countdown. When that countdown also runs out, the frame is disposed and the
 * client's onClose is called. Any such event restarts the inactivity wait and cancels a running
 * countdown, and start must come before stop or eventDispatched because both use the timer that
 * start creates.
 */
package com.valsato.rdc.control.client;

import com.valsato.dart2.bosch.service.internationalization.ResourceBundleFactory;
import com.valsato.dart2.bosch.service.internationalization.Utf8ResourceBundleFormatted;
import com.valsato.rdc.gui.DialogFactory;
import com.valsato.rdc.gui.frame.MainFrame;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionInactivityDetector implements ActionListener, AWTEventListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(SessionInactivityDetector.class);

	private static final Utf8ResourceBundleFormatted BUNDLE = ResourceBundleFactory.newDefaultResourceBundle();

	//Inactivity interval: 14 min
	private static final int TIME_INACTIVITY_WARNING = 14 * 60 * 1000;

	//Countdown after the warning: 1 min
	private static final int TIME_INACTIVITY_COUNTDOWN = 1 * 60 * 1000;

	/**
	 * These masks limit the global listener to key, mouse and mouse motion events; mouse wheel
	 * events are not included.
	 */
	private static final long KEY_EVENTS = AWTEvent.KEY_EVENT_MASK;
	private static final long MOUSE_EVENTS = AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK;
	private static final long USER_EVENTS = KEY_EVENTS | MOUSE_EVENTS;

	private final ServiceClient servClient;
	private final MainFrame frame;

	/**
	 * Set to null by stop, so every start builds a new timer.
	 */
	private Timer inactivityTimer;
	private Timer countdownTimer;
	private final Toolkit defaultToolkit = Toolkit.getDefaultToolkit();


	/** 
	 * Detect inactivity for the remote session and closes it if user didn't interact with UI
	 * 
	 * @param client The client for current session
	 * @param frm The current main frame
	 */
	public SessionInactivityDetector(ServiceClient client, MainFrame frm) {
		servClient = client;
		frame = frm;
	}


	/**
	 * Starts the inactivity timer and adds an event listener
	 */
	public void start() {
		LOGGER.info("Starting remote session inactivity listener");
		if (inactivityTimer == null) {
			inactivityTimer = new Timer(TIME_INACTIVITY_WARNING, this);
		}
		inactivityTimer.start();
		// The listener sees events from every component; eventDispatched filters them by source.
		defaultToolkit.addAWTEventListener(this, USER_EVENTS); //grab key and mouse events
	}


	/**
	 * Removes the event listener
	 */
	public void stop() {
		LOGGER.info("Stopping remote session inactivity listener");
		inactivityTimer.stop();
		inactivityTimer = null;
		defaultToolkit.removeAWTEventListener(this);
	}


	@Override
	public void eventDispatched(AWTEvent event) {
		// Only events on the display label count as activity; events on toolbar buttons or dialogs
		// do not.
		if (event.getSource() == frame.getDisplayPanel().getDisplayLabel()) {
			if (inactivityTimer.isRunning()) {
				inactivityTimer.restart();
			} else {
				// A stopped inactivity timer means the warning has fired and the countdown is
				// running; activity cancels the countdown and restarts the full 14-minute wait.
				stopCountdownTimer();
				inactivityTimer.start();
			}
		}
	}


	/**
	 * Starts a countdown to warn the user before applying logout
	 */
	private void onInactivityDetected() {
		LOGGER.info("Inactivity detected: Starting countdown timer to automatically close session if expired");
		inactivityTimer.stop();
		// The countdown starts before the warning is shown, so its minute counts from the moment
		// of warning.
		startCountdownTimer();
		DialogFactory.getInstance().showMessageDialog(frame, BUNDLE.getString("remoteSessionInactivity.warnMessage.text"),
				BUNDLE.getString("remoteSessionInactivity.warnMessage.title"), JOptionPane.WARNING_MESSAGE);
	}


	/**
	 * Logout the user for the inactivity
	 */
	private void onCountdownExpired() {
		LOGGER.info("Countdown expired: remote session closed by inactivity");

		stopCountdownTimer();

		frame.dispose();
		// onClose writes this description into the session log before disconnecting.
		servClient.onClose(BUNDLE.getString("remoteSessionInactivity.logDescription.onInactivity"));

		DialogFactory.getInstance().showMessageDialog(
				BUNDLE.getString("remoteSessionInactivity.sessionClosed.infoMessage.text"),
				BUNDLE.getString("remoteSessionInactivity.sessionClosed.infoMessage.title"),
				JOptionPane.INFORMATION_MESSAGE);
	}


	@Override
	public void actionPerformed(ActionEvent e) {
		onInactivityDetected();
	}


	private void startCountdownTimer() {
		LOGGER.debug("Starting inactivity countdown timer");
		if (countdownTimer == null) {
			countdownTimer = new Timer(TIME_INACTIVITY_COUNTDOWN, e -> onCountdownExpired());
		}
		countdownTimer.start();
	}


	private void stopCountdownTimer() {
		LOGGER.debug("Stopping inactivity countdown timer");
		countdownTimer.stop();
		countdownTimer = null;
	}
}
