/* Stand-in for the host utility library's factory of the system clock and the AWT robot. */
package com.valsato.bosch.utils;

import java.awt.AWTException;
import java.awt.Robot;

/**
 * Gives the system clock and a new AWT robot.
 */
public final class UtilsFactory {

    private static final UtilsFactory INSTANCE = new UtilsFactory();

    private UtilsFactory() {
    }

    public static UtilsFactory get() {
        return INSTANCE;
    }

    public TimeProvider timeProvider() {
        return System::currentTimeMillis;
    }

    /**
     * @throws AWTException if the platform does not allow low-level input control
     */
    public Robot robot() throws AWTException {
        return new Robot();
    }
}
