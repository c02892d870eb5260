package com.valsato.rdc.control.devices.interfaces;

/**
 * Keyboard device whose forceChange receives a KeyListener. Listeners subscribe to keyboard
 * events, while executeEvent goes the other way and injects an OS-dependent event into the
 * operating system.
 */
public interface Keyboard extends Device<KeyListener> {
    /**
     * Subscription on keyboard events.
     *
     * @param listener
     */
    void subscribe(KeyListener listener);

    /**
     * Unsubscribe from keyboard events.
     *
     * @param listener
     */
    void unsubscribe(KeyListener listener);

    /**
     * Inject OS-dependent device event into the operation system.
     *
     * @param key
     * @param action
     * @param modifier
     */
    void executeEvent(int key, int action, int modifier);

    /**
     * Checks if a modifier key of the keyboard is locked, if supported.
     *
     * @param modifier Modifier bit. See {@link com.valsato.rdc.control.utils.keyboard.KeyboardModifier#MODIFIER_KEY_CAPS_LOCK} for example.
     * @return true if the modifier is locked. Otherwise false.
     */
    boolean isModifierLocked(int modifier);
}
