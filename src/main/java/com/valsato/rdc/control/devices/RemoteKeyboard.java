package com.valsato.rdc.control.devices;

import com.valsato.dart2.bosch.remote.common.dto.v1.OperatingSystem;
import com.valsato.rdc.control.KeyMapper;
import com.valsato.rdc.control.devices.interfaces.Keyboard;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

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

		// trigger KeyEvent at listeners
		for (final com.valsato.rdc.control.devices.interfaces.KeyListener listener : this.listeners) {
			listener.onKeyEvent(modifiers, keyCode, KeyEvent.KEY_PRESSED);
		}
	}

	@Override
	public void keyReleased(final KeyEvent e) {
		LOGGER.trace("Key released: KeyCode: {}, KeyChar: {}, Modifiers: {}", e.getKeyCode(), e.getKeyChar(),
				e.getModifiersEx());

		// Releases are forwarded with the raw AWT code and no mapping, so they can carry a
		// different code than the one sent on press. Undefined codes are not forwarded at all.
		if (e.getKeyCode() != 0) {
			// dispatch to listeners only if the key code is defined
			for (final com.valsato.rdc.control.devices.interfaces.KeyListener listener : this.listeners) {
				listener.onKeyEvent(e.getModifiersEx(), e.getKeyCode(), KeyEvent.KEY_RELEASED);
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
