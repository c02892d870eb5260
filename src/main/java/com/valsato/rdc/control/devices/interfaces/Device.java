package com.valsato.rdc.control.devices.interfaces;

/**
 * Generic interface for control devices.
 *
 * @param <T>
 */
public interface Device<T> {
    /**
     * Method gets called when the flow of remote data should be interrupted. E.g. when flash process
     * is running on server.
     *
     * @param listener
     */
    void forceChange(T listener);

    /**
     * Counterpart to forceChange; which state gets restored is left to implementations.
     */
    void reset();
}
