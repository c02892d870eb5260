/*
 * Turns remote key events into local key strokes through the shared LocalRobot, and drops every
 * one of them while the flash flag is set by onFlashStateChanged. Non-negative codes are pressed
 * or released as given. Negative codes are looked up in KeyMapper and typed as one full press and
 * release of the matching character's extended key code. Lock states are read from the AWT
 * toolkit. The listener list is kept, but nothing here fires events to it.
 */
package com.valsato.rdc.control.devices;

import com.valsato.rdc.FlashStateListener;
import com.valsato.rdc.control.KeyMapper;
import com.valsato.rdc.control.devices.interfaces.AbstractDevice;
import com.valsato.rdc.control.devices.interfaces.KeyListener;
import com.valsato.rdc.control.devices.interfaces.Keyboard;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The customer's keyboard: executes the remote key events on the local system. It captures no
 * local keys itself. While the flash process runs, remote input is not executed.
 */
public class LocalKeyboard extends AbstractDevice implements Keyboard, FlashStateListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(LocalKeyboard.class);

	/**
	 * Listeners, that receive created events.
	 */
	protected final List<KeyListener> listeners = Collections.synchronizedList(new LinkedList<KeyListener>());

	private final LocalRobot robot;

	private final KeyMapper keyMapper = new KeyMapper();

	public LocalKeyboard(final LocalRobot robot) {
		super();
		this.robot = robot;
	}

	@Override
	public void subscribe(final KeyListener listener) {
		this.listeners.add(listener);
	}

	@Override
	public void unsubscribe(final KeyListener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * Presses or releases a key. A negative key is one of KeyMapper's custom codes: its char is
	 * typed on press, and its release is ignored.
	 *
	 * @param key the key code, or a negative custom key code
	 * @param action KEY_PRESSED or KEY_RELEASED
	 * @param modifier the remote modifiers; the modifier keys come as events of their own
	 */
	@Override
	public void executeEvent(final int key, final int action, final int modifier) {
		// The check comes first, so while flashing nothing reaches the robot, not even a release;
		// a key pressed before the flash began stays down until a release arrives after it.
		if (flashProcess.get()) {
			LOGGER.debug("Flash process running, remote key input not executed");
			return;
		}
		LOGGER.trace("Execute key event {} with key {}", action, key);
		try {
			// A custom code acts only on press: for example key -5 with KEY_PRESSED types its char
			// once, and the later KEY_RELEASED of -5 does nothing, since typeCustomChar has
			// already released it.
			if (key < 0) {
				if (action == KeyEvent.KEY_PRESSED) {
					typeCustomChar(key);
				}
			} else if (action == KeyEvent.KEY_PRESSED) {
				robot.keyPress(key);
			} else if (action == KeyEvent.KEY_RELEASED) {
				robot.keyRelease(key);
			} else {
				LOGGER.warn("Unknown key action {}", action);
			}
		} catch (final IllegalArgumentException e) {
			LOGGER.warn("Key {} can not be executed", key, e);
		}
	}

	private void typeCustomChar(final int key) {
		final String chr = keyMapper.getCustKeyChar(key);
		if (chr == null) {
			LOGGER.warn("Unknown custom key code {}", key);
			return;
		}
		// Only the first char of the mapped string is used; the extended key code lets characters
		// without a VK constant be typed as well.
		final int keyCode = KeyEvent.getExtendedKeyCodeForChar(chr.charAt(0));
		robot.keyPress(keyCode);
		robot.keyRelease(keyCode);
	}

	/**
	 * Reads the local Caps, Num or Scroll lock state; false where the platform can't tell.
	 */
	@Override
	public boolean isModifierLocked(final int modifier) {
		try {
			// The modifier must be a locking key code such as VK_CAPS_LOCK; other codes throw
			// IllegalArgumentException, and platforms without the query throw
			// UnsupportedOperationException, and both end as false.
			return Toolkit.getDefaultToolkit().getLockingKeyState(modifier);
		} catch (final UnsupportedOperationException | IllegalArgumentException e) {
			LOGGER.debug("Locking state of key {} not available", modifier);
			return false;
		}
	}

	/**
	 * Nothing to report: this keyboard captures no local keys.
	 */
	@Override
	public void forceChange(final KeyListener listener) {
		// NOP
	}

	/**
	 * Reset class and back to clean state.
	 */
	@Override
	public void reset() {
		// NOP
	}

	@Override
	public void onFlashStateChanged(final boolean flashState) {
		// Kept in flashProcess, which executeEvent reads before every event.
		flashProcess.set(flashState);
	}
}
