/* Stand-in for the host utility library's Windows service helper: only its state enum is used. */
package com.valsato.bosch.utils;

/**
 * Windows service helpers.
 */
public final class WinServicesUtil {

    private WinServicesUtil() {
    }

    /**
     * State of a Windows service.
     */
    public enum ServiceState {
        RUNNING, STOPPED, START_PENDING, UNKNOWN_SERVICE, UNKNOWN_STATE
    }
}
