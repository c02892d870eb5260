package com.valsato.rdc.control.devices;

import com.valsato.dart2.bosch.remote.common.dto.v1.OperatingSystem;
import com.valsato.rdc.control.KeyMapper;
import com.valsato.rdc.control.devices.interfaces.Keyboard;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class receives the local AWT key events, maps the key codes for the
 * remote side where needed and notifies the subscribed listeners.
 *
 */
public class RemoteKeyboard extends LocalKeyboard implements Keyboard, KeyListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(RemoteKeyboard.class);

	private final KeyMapper keyMapper = new KeyMapper();

	/**
	 * The code sent on each key's press, by its raw AWT code, so that its release sends the same.
	 */
	private final Map<Integer, Integer> pressedKeyCodes = new HashMap<>();

	public RemoteKeyboard() {
		super(null);
		LOGGER.info("Creating RemoteKeyboard...");
	}

	@Override
	public void keyTyped(final KeyEvent e) {
		// NOP
	}

	@Override
	public void keyPressed(final KeyEvent e) {
		LOGGER.trace("Key pressed: KeyCode: {}, KeyChar: {}, Modifiers: {}", e.getKeyCode(), e.getKeyChar(),
				e.getModifiersEx());

		int keyCode = e.getKeyCode();
		final int modifiers = e.getModifiersEx();
		final char keychar = e.getKeyChar();
		// if the keyCode is greater than 0 (valid keycode)
		// and the remote operating system differs from the local one
		if (keyCode > 0 && (OperatingSystem.getLocal() != OperatingSystem.getRemote()) ) {
			keyCode = keyMapper.mapKeyCode(keyCode, modifiers, keychar);
		}

		// if the keyCode is still 0 as of now (invalid keycode)
		// map the keycode for the specific char
		if (keyCode == 0) {
			keyCode = keyMapper.getCustKeyCode(String.valueOf(keychar));
		}

		pressedKeyCodes.put(e.getKeyCode(), keyCode);

		// trigger KeyEvent at listeners
		for (final com.valsato.rdc.control.devices.interfaces.KeyListener listener : this.listeners) {
			listener.onKeyEvent(modifiers, keyCode, KeyEvent.KEY_PRESSED);
		}
	}

	@Override
	public void keyReleased(final KeyEvent e) {
		LOGGER.trace("Key released: KeyCode: {}, KeyChar: {}, Modifiers: {}", e.getKeyCode(), e.getKeyChar(),
				e.getModifiersEx());

		// A release carries the code sent on its key's press; one without a press carries the raw
		// AWT code. Undefined codes are not forwarded at all.
		final Integer pressedKeyCode = pressedKeyCodes.remove(e.getKeyCode());
		final int keyCode = pressedKeyCode != null ? pressedKeyCode : e.getKeyCode();
		if (keyCode != 0) {
			// dispatch to listeners only if the key code is defined
			for (final com.valsato.rdc.control.devices.interfaces.KeyListener listener : this.listeners) {
				listener.onKeyEvent(e.getModifiersEx(), keyCode, KeyEvent.KEY_RELEASED);
			}
		}
	}

	/**
	 * Reset class and back to clean state.
	 */
	@Override
	public void reset() {
		// NOP
	}
}
