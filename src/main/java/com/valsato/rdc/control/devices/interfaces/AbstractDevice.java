package com.valsato.rdc.control.devices.interfaces;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Abstract class for all devices
 */
public abstract class AbstractDevice {

    /**
     * Flag determining if flash process is active.
     */
    protected AtomicBoolean flashProcess = new AtomicBoolean(false);

}
