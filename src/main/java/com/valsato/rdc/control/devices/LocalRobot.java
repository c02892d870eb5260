/*
 * Wraps one java.awt.Robot for both LocalMouse and LocalKeyboard. Button and key presses and
 * releases are first announced to LockServiceManager with their event type and then injected.
 * Moves and wheel turns are passed straight through without an announcement.
 */
package com.valsato.rdc.control.devices;

import com.valsato.rdc.control.client.LockServiceManager;

import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * The one robot that the customer's mouse and keyboard share. Before every injected press or
 * release it tells the lock service to let that event through, so remote input still works while
 * the customer's own input is locked.
 */
public class LocalRobot {

	private final Robot robot;
	private final LockServiceManager lockServiceManager;

	public LocalRobot(final Robot robot, final LockServiceManager lockServiceManager) {
		this.robot = robot;
		this.lockServiceManager = lockServiceManager;
	}

	public void mouseMove(final int x, final int y) {
		robot.mouseMove(x, y);
	}

	/**
	 * @param button a MouseEvent button number, e.g. {@link MouseEvent#BUTTON1}
	 */
	public void mousePress(final int button) {
		// The mask is computed before the lock service is told, so an invalid button throws
		// IllegalArgumentException without announcing an event that never comes; for example
		// BUTTON1 maps to BUTTON1_DOWN_MASK.
		final int mask = InputEvent.getMaskForButton(button);
		lockServiceManager.allowMouseEvent(MouseEvent.MOUSE_PRESSED, button);
		robot.mousePress(mask);
	}

	/**
	 * @param button a MouseEvent button number, e.g. {@link MouseEvent#BUTTON1}
	 */
	public void mouseRelease(final int button) {
		final int mask = InputEvent.getMaskForButton(button);
		lockServiceManager.allowMouseEvent(MouseEvent.MOUSE_RELEASED, button);
		robot.mouseRelease(mask);
	}

	public void mouseWheel(final int rotation) {
		robot.mouseWheel(rotation);
	}

	public void keyPress(final int keyCode) {
		// Only the event type is announced, not the key code; as in the mouse methods, the
		// announcement precedes the robot call so the injected event is let through.
		lockServiceManager.allowKeyEvent(KeyEvent.KEY_PRESSED);
		robot.keyPress(keyCode);
	}

	public void keyRelease(final int keyCode) {
		lockServiceManager.allowKeyEvent(KeyEvent.KEY_RELEASED);
		robot.keyRelease(keyCode);
	}
}
