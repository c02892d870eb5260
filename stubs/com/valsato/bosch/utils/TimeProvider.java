/* Stand-in for the host utility library's clock abstraction. */
package com.valsato.bosch.utils;

/**
 * Source of the current time.
 */
public interface TimeProvider {

    /**
     * @return the current time in milliseconds since the epoch
     */
    long millis();
}
