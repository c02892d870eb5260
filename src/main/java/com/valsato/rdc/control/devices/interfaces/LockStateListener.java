package com.valsato.rdc.control.devices.interfaces;

/**
 * Listeners to listen to a change in the lock screen state.
 */
public interface LockStateListener {

    /**
     * Called whenever the lock screen state changed (locked and unlocked).
     *
     * @param lockState
     */
    void onLockStateChanged(boolean lockState);
}
