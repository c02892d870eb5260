/* Stand-in for the lock service library's lock state monitor interface. */
package com.valsato.bosch.lockserver.common;

/**
 * Watches the input lock state and reports every change.
 */
public interface LockStateMonitor {

    /**
     * Starts polling the lock state; does nothing when already polling.
     */
    void startMonitor();

    void stopMonitor();

    /**
     * Reads the lock state at once and reports a change.
     */
    void refreshState();

    /**
     * @return the lock state last read
     */
    boolean isInputLocked();
}
