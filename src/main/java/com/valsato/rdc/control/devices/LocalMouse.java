/*
 * Executes remote pointer moves, button events and wheel turns on the local desktop through
 * LocalRobot, and skips each one while the flash flag is set. In the other direction,
 * startCapturing runs a daemon thread that polls the local pointer every 100 ms and tells the
 * listeners only when the position differs from the last one reported. reset stops that thread and
 * clears the last position, so the next start reports the current position at once. startCapturing
 * calls reset first, so calling it twice keeps only one watcher.
 */
package com.valsato.rdc.control.devices;

import com.valsato.rdc.FlashStateListener;
import com.valsato.rdc.control.devices.interfaces.AbstractDevice;
import com.valsato.rdc.control.devices.interfaces.Mouse;
import com.valsato.rdc.control.devices.interfaces.MouseListener;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The customer's mouse: executes the remote mouse events on the local screen and reports the
 * local pointer position to the subscribed listeners. While the flash process runs, remote input
 * is not executed.
 */
public class LocalMouse extends AbstractDevice implements Mouse, FlashStateListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(LocalMouse.class);

	/**
	 * Interval in milliseconds between two looks at the local pointer position.
	 */
	private static final int CAPTURE_INTERVAL = 100;

	private final LocalRobot robot;

	/**
	 * Listeners, that receive the pointer positions.
	 */
	private final List<MouseListener> listeners = Collections.synchronizedList(new LinkedList<MouseListener>());

	/**
	 * Null when not capturing; it is set and cleared only in the synchronized startCapturing and
	 * reset.
	 */
	private ScheduledExecutorService captureExecutor;

	/**
	 * Last position reported to the listeners, only used on the capture thread.
	 */
	private Point lastPosition;

	public LocalMouse(final LocalRobot robot) {
		super();
		LOGGER.info("Creating LocalMouse...");
		this.robot = robot;
	}

	@Override
	public void subscribe(final MouseListener listener) {
		this.listeners.add(listener);
	}

	@Override
	public void unSubscribe(final MouseListener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * Moves the pointer to the given global screen coordinates; the bounds are not used.
	 */
	@Override
	public void setPosition(final Point position, final Rectangle bounds) {
		if (isFlashing()) {
			return;
		}
		LOGGER.trace("Move pointer to {}", position);
		// The robot moves in global desktop coordinates, so for a screen not at the origin the
		// position must include that screen's offset, for example x 1930 on a screen starting at x
		// 1920.
		robot.mouseMove(position.x, position.y);
	}

	/**
	 * @param event MOUSE_PRESSED, MOUSE_RELEASED or MOUSE_CLICKED, which is a double click
	 * @param button a MouseEvent button number
	 */
	@Override
	public void executeEvent(final int event, final int button) {
		if (isFlashing()) {
			return;
		}
		LOGGER.trace("Execute mouse event {} with button {}", event, button);
		try {
			switch (event) {
			case MouseEvent.MOUSE_PRESSED:
				robot.mousePress(button);
				break;
			case MouseEvent.MOUSE_RELEASED:
				robot.mouseRelease(button);
				break;
			// MOUSE_CLICKED becomes two full press-release pairs, which the local system sees as a
			// double click.
			case MouseEvent.MOUSE_CLICKED:
				robot.mousePress(button);
				robot.mouseRelease(button);
				robot.mousePress(button);
				robot.mouseRelease(button);
				break;
			default:
				LOGGER.warn("Unknown mouse event {}", event);
			}
		} catch (final IllegalArgumentException e) {
			LOGGER.warn("Mouse button {} can not be executed", button, e);
		}
	}

	@Override
	public void executeWheel(final int rotation) {
		if (isFlashing()) {
			return;
		}
		// Rotation is in wheel notches; following Robot.mouseWheel, a positive value scrolls
		// toward the user.
		robot.mouseWheel(rotation);
	}

	/**
	 * Watches the local pointer on a thread of its own and reports each new position.
	 */
	public synchronized void startCapturing() {
		// Stopping any previous executor first keeps a single capture thread, and it clears
		// lastPosition so the first poll reports the position even if the pointer has not moved.
		reset();
		captureExecutor = Executors.newSingleThreadScheduledExecutor(
				new BasicThreadFactory.Builder().namingPattern("MouseCapture-Thread").daemon(true).build());
		// With a fixed delay, the next poll starts 100 ms after the previous one ends, so a slow
		// listener delays the polls rather than piling them up; the initial delay of 0 reports
		// straight away.
		captureExecutor.scheduleWithFixedDelay(this::checkPosition, 0, CAPTURE_INTERVAL, TimeUnit.MILLISECONDS);
	}

	private void checkPosition() {
		// A thrown exception would end the scheduled watch, so it is only logged.
		try {
			final Point position = getCurrentPosition();
			// A null position skips the poll and keeps lastPosition. For example, positions 10,10
			// then 10,10 then 12,10 give two reports.
			if (position != null && !position.equals(lastPosition)) {
				lastPosition = position;
				// Listeners run on the capture thread; one that throws ends this round for the
				// listeners after it, and the exception is caught below.
				for (final MouseListener listener : this.listeners) {
					listener.onCursorPositionChanged(position);
				}
			}
		} catch (final RuntimeException e) {
			LOGGER.error("Error reporting the pointer position", e);
		}
	}

	private Point getCurrentPosition() {
		// MouseInfo.getPointerInfo can return null, for example with no mouse; in a headless
		// environment it throws HeadlessException, which lands in the catch of checkPosition.
		final PointerInfo info = MouseInfo.getPointerInfo();
		return info == null ? null : info.getLocation();
	}

	/**
	 * Reports the current pointer position to the given listener.
	 */
	@Override
	public void forceChange(final MouseListener listener) {
		// Reads the position directly rather than lastPosition, so it works even when capturing is
		// stopped; lastPosition is left untouched.
		final Point position = getCurrentPosition();
		if (position != null) {
			listener.onCursorPositionChanged(position);
		}
	}

	/**
	 * Stops watching the local pointer.
	 */
	@Override
	public synchronized void reset() {
		if (captureExecutor != null) {
			// shutdownNow cancels the scheduled polls; null marks the watcher as stopped for the
			// next startCapturing.
			captureExecutor.shutdownNow();
			captureExecutor = null;
		}
		// Cleared so a later start reports the current position even if the pointer did not move.
		lastPosition = null;
	}

	@Override
	public void onFlashStateChanged(final boolean flashState) {
		flashProcess.set(flashState);
	}

	private boolean isFlashing() {
		// Shared by setPosition, executeEvent and executeWheel, so all three drop input the same
		// way, each logging at debug level.
		if (flashProcess.get()) {
			LOGGER.debug("Flash process running, remote mouse input not executed");
			return true;
		}
		return false;
	}
}
