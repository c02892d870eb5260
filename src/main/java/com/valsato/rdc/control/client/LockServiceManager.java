/*
 * Locks and unlocks user input through a LockServiceClient, and makes sure the Windows lock
 * service is running before it is used. checkWinServiceState queries the service and, when it is
 * stopped, starts it while a cancelable progress dialog is shown, polling until it runs, the user
 * cancels or the timeout passes. A LockStateMonitor is given a supplier that asks the client
 * whether input is locked, a single-thread scheduled executor, and fireLockStateChanged as its
 * callback, which passes changes to subscribed listeners. setLockState, isInputLocked and the
 * allow-event methods read that monitor's state. The monitor is paused while the service starts,
 * and a shutdown hook unlocks input when the JVM exits.
 */
package com.valsato.rdc.control.client;

import com.valsato.bosch.lockserver.common.LockStateMonitor;
import com.valsato.bosch.lockserver.common.LockStateMonitorImpl;
import com.valsato.bosch.utils.TimeProvider;
import com.valsato.bosch.utils.WinServicesUtil.ServiceState;
import com.valsato.bosch.utils.ui.CancelableProgressDialog;
import com.valsato.lockserver.client.LockServiceClient;
import com.valsato.lockserver.client.LockServiceException;
import com.valsato.rdc.control.devices.interfaces.LockStateListener;
import com.valsato.rdc.gui.DialogFactory;
import com.valsato.rdc.gui.frame.MainFrame;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import javax.swing.JOptionPane;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockServiceManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(LockServiceManager.class);

	private final TimeProvider timeProvider;
	private final LockServiceClient lockServiceClient;
	private final LockStateMonitor lockStateMonitor;
	/**
	 * forEach on this synchronized wrapper holds the list's lock, so subscribe and unsubscribe
	 * calls from other threads wait until a notification round ends.
	 */
	private final List<LockStateListener> lockStateSubscribers = Collections.synchronizedList(new LinkedList<LockStateListener>());

	/**
	 * Milliseconds: 10 * 60 * 1000 = 600,000 ms, ten minutes, compared with elapsed TimeProvider
	 * time in isTimedOut.
	 */
	private long startLockServiceTimeout = 10 * 60 * 1000;

	public LockServiceManager(final TimeProvider timeProvider, final LockServiceClient lockServiceClient) {
		this.timeProvider = timeProvider;
		this.lockServiceClient = lockServiceClient;
		// The monitor is built before the shutdown hook is registered, because the hook's
		// setLockState call refreshes it.
		this.lockStateMonitor = initLockStateMonitor(lockServiceClient);

		// Unlock user input when the application shuts down
		// @formatter:off
		Runtime.getRuntime().addShutdownHook(new Thread(() -> setLockState(false, true)));
		// @formatter:on
	}

	/**
	 * Takes milliseconds, the unit isTimedOut compares against.
	 */
	public void setStartLockServiceTimeout(final long timeout) {
		this.startLockServiceTimeout = timeout;
	}

	/**
	 * A failure is only logged, so the caller cannot tell whether the remote service stopped.
	 */
	public void stopRemoteService() {
		try {
			lockServiceClient.stopRemoteService();
		} catch (final LockServiceException ex) {
			// log and ignore
			LOGGER.warn("Could not terminate remote service", ex);
		}
	}

	/**
	 * Returns whether the client call succeeded. With refresh it also checks the monitor's
	 * refreshed state against the request. For example, setLockState(true, true) whose call
	 * succeeds but whose monitor still reports unlocked sends an unlock and returns false.
	 */
	public boolean setLockState(final boolean lockState, boolean refresh) {
		LOGGER.trace("setLockState({}, {})", lockState, refresh);
		final boolean success = setLock(lockState);

		LOGGER.trace("setLockState(), refresh={}, success={}", refresh, success);
		if (refresh && success && (lockStateMonitor.isInputLocked() != lockState)) {
			LOGGER.trace("setLockState\tlock - check failed, result!={}", lockState);
			// On a mismatch input is always unlocked, whatever was asked, and the result of this
			// call is ignored.
			setLock(false);
			return false;
		}
		LOGGER.trace("setLockState\tlock - check ok");

		return success;
	}

	private boolean setLock(final boolean lockState) {
		boolean success = true;
		try {
			lockServiceClient.setLock(lockState);
			// Refreshing right after the client call keeps the monitor current for the check in
			// setLockState.
			lockStateMonitor.refreshState();
		} catch (final LockServiceException e) {
			LOGGER.error("Error unlocking user input on session reset", e);
			success = false;
		}
		return success;
	}

	public boolean isInputLocked() {
		return lockStateMonitor.isInputLocked();
	}

	public void startLockStateMonitor() {
		LOGGER.trace("LockStateMonitor starting...");
		lockStateMonitor.startMonitor();
	}

	public void stopLockStateMonitor() {
		LOGGER.trace("LockStateMonitor stopping...");
		lockStateMonitor.stopMonitor();
	}

	/**
	 * Register LockState listener to get updates on lock state changes.
	 *
	 * @param listener listener implementation
	 */
	public void subscribeLockStateListener(final LockStateListener listener) {
		lockStateSubscribers.add(listener);
	}

	/**
	 * Unregister LockState listener from updates on lock state changes.
	 *
	 * @param listener listener implementation
	 */
	public void unsubscribeLockStateListener(final LockStateListener listener) {
		lockStateSubscribers.remove(listener);
	}

	/**
	 * Returns true only when the service is RUNNING, or STOPPED and then started. A failed query
	 * leaves state null and returns false with no dialog.
	 */
	public boolean checkWinServiceState() {
		ServiceState state = null;
		try {
			state = lockServiceClient.getWinServiceState();
		} catch (final IOException ex) {
			LOGGER.error("Failed to check lock service state", ex);
		}

		if (null != state) {
			switch (state) {
			case RUNNING:
				return true;
			case UNKNOWN_SERVICE:
				LOGGER.error("Lockservice is not installed");
				DialogFactory.getInstance().showMessageDialog(MainFrame.BUNDLE.getString("RDC.Lockservice.not.installed.message"), getDialogTitle(),
						JOptionPane.ERROR_MESSAGE);
				break;
			case STOPPED:
				LOGGER.error("Lockservice installed but not running.");
				// Blocks for the whole start attempt, up to the timeout, and shows an error dialog
				// if the start fails.
				return startLockService();
			case UNKNOWN_STATE:
				LOGGER.error("Failed to check Lockservice state. Unknown state");
				break;
			default:
				LOGGER.warn("Lockservice not ready. Lockservice has state {}", state);
			}
		}
		return false;
	}

	public void allowKeyEvent(final int eventType) {
		// Uses the last service state the client already knows, with no new query. Events are
		// dropped when the service is not running or input is not locked.
		if (isWinLockServiceRunning() && isInputLocked()) {
			try {
				lockServiceClient.allowKeyEvent(eventType);
			} catch (final LockServiceException e) {
				LOGGER.error("Error allowing key event {}", eventType, e);
			}
		}
	}

	public void allowMouseEvent(final int eventType, final int button) {
		if (isWinLockServiceRunning() && isInputLocked()) {
			try {
				lockServiceClient.allowMouseEvent(eventType, button);
			} catch (final LockServiceException e) {
				LOGGER.error("Error allowing mouse event {}, button {}", eventType, button, e);
			}
		}
	}

	private LockStateMonitor initLockStateMonitor(final LockServiceClient lockServiceClient) {
		@SuppressWarnings("squid:S1602")
		final LockStateMonitor lockStateMonitor = new LockStateMonitorImpl(() -> {
			boolean locked = false;
			try {
				// When the client throws, the supplier reports unlocked (false).
				locked = lockServiceClient.isLocked();
			} catch (LockServiceException e) {
				LOGGER.error("Failed to get current lock state from lock service", e);
			}
			return locked;
		}, Executors.newSingleThreadScheduledExecutor(new BasicThreadFactory.Builder().namingPattern("LockStateMonitor-%d").build()), this::fireLockStateChanged);
		return lockStateMonitor;
	}

	private void fireLockStateChanged(final boolean lockState) {
		// Listeners run on whatever thread the monitor calls back on. A listener that throws stops
		// the rest of that round.
		lockStateSubscribers.forEach(listener -> listener.onLockStateChanged(lockState));
	}

	private boolean startLockService() {
		if (startWinLockService()) {
			return true;
		}
		LOGGER.error("Lockservice could not be started.");
		showLockServiceStartError();
		return false;
	}

	private boolean startWinLockService() {
		final CancelableProgressDialog startLockserviceProgressDialog = displayLockServiceStartingProgress();
		try {
			// The monitor stays paused for the whole start and is restarted in finally on every
			// path, exceptions included.
			lockStateMonitor.stopMonitor();

			LOGGER.debug("Start Lockservice...");
			final long startTime = timeProvider.millis();
			ServiceState state = lockServiceClient.startWinService();
			LOGGER.debug("Lockservice is starting, state={}, waiting...", state);
			// Polls every 300 ms, so the default 600,000 ms timeout allows about 2,000 state
			// queries.
			while ( (state != ServiceState.RUNNING) && !startLockserviceProgressDialog.isCanceledByUser() && !isTimedOut(startTime)) {
				Thread.sleep(300);
				state = lockServiceClient.getWinServiceState();
			}
			if (state == ServiceState.RUNNING) {
				LOGGER.debug("Lockservice started successfully");
				return true;
			}
			// Cancel is checked before timeout, so a cancel that comes after the deadline is
			// logged as a cancel.
			if (startLockserviceProgressDialog.isCanceledByUser()) {
				LOGGER.debug("Lockservice start not completed: canceled by user");
			} else if (isTimedOut(startTime)) {
				LOGGER.debug("Lockservice start not completed: timeout");
			} else {
				LOGGER.debug("Lockservice start not completed, state={}", state);
			}
		} catch (final IOException ex) {
			LOGGER.error("Failed to start Lockservice", ex);
		} catch (final InterruptedException ex) {
			LOGGER.error("Sleep interrupted on waiting for lockservice start", ex);
			// Restores the interrupt flag cleared by the caught InterruptedException.
			Thread.currentThread().interrupt();
		} finally {
			startLockserviceProgressDialog.dispose();
			lockStateMonitor.startMonitor();
		}
		return false;
	}

	private boolean isWinLockServiceRunning() {
		return (lockServiceClient.getWinServiceLastState() == ServiceState.RUNNING);
	}

	private void showLockServiceStartError() {
		DialogFactory.getInstance().showMessageDialog(MainFrame.BUNDLE.getString("RDC.Lockservice.not.started.message"), getDialogTitle(),
				JOptionPane.ERROR_MESSAGE);
	}

	private boolean isTimedOut(final long start) {
		// The comparison is strict, so exactly startLockServiceTimeout elapsed does not yet count
		// as timed out.
		return ( (timeProvider.millis() - start) > startLockServiceTimeout);
	}

	private CancelableProgressDialog displayLockServiceStartingProgress() {
		final CancelableProgressDialog dialog = new CancelableProgressDialog(DialogFactory.getInstance().getParentFrame(), getDialogTitle(),
				MainFrame.BUNDLE.getString("RDC.Lockservice.starting.progress.message"));
		dialog.display();
		return dialog;
	}

	private String getDialogTitle() {
		return MainFrame.BUNDLE.getString("Bosch.diagnostic.tool");
	}
}
