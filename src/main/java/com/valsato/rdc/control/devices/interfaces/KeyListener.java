package com.valsato.rdc.control.devices.interfaces;

/**
 * Listener for Keyboard events. Any access towards hardware specific keys on the client should be
 * done through this listener. It shall be implemented as singleton.
 */
public interface KeyListener {
    /**
     * This method is called whenever a keyboard event occurred.
     *
     * @param modifier
     * @param key
     * @param action
     */
    void onKeyEvent(int modifier, int key, int action);
}
