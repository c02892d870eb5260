/*
 * Stand-in for the client of the lock service, a Windows service that locks the customer's own
 * mouse and keyboard during a session. Plain stand-in: keeps the lock flag in memory and locks
 * nothing; the service counts as stopped until startWinService is called.
 */
package com.valsato.lockserver.client;

import com.valsato.bosch.utils.WinServicesUtil.ServiceState;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of the (simulated) lock service.
 */
public class LockServiceClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(LockServiceClient.class);

    private volatile boolean locked;
    private volatile boolean started;
    private volatile ServiceState lastState = ServiceState.UNKNOWN_STATE;

    public void setLock(boolean lock) throws LockServiceException {
        LOGGER.info("Lock service: input {}", lock ? "locked" : "unlocked");
        locked = lock;
    }

    public boolean isLocked() throws LockServiceException {
        return locked;
    }

    public void allowKeyEvent(int eventType) throws LockServiceException {
        LOGGER.debug("Lock service: allow key event {}", eventType);
    }

    public void allowMouseEvent(int eventType, int button) throws LockServiceException {
        LOGGER.debug("Lock service: allow mouse event {}, button {}", eventType, button);
    }

    public void stopRemoteService() throws LockServiceException {
        LOGGER.info("Lock service: remote service stopped");
    }

    /**
     * @return STOPPED until startWinService was called, RUNNING after
     */
    public ServiceState getWinServiceState() throws IOException {
        lastState = started ? ServiceState.RUNNING : ServiceState.STOPPED;
        return lastState;
    }

    public ServiceState startWinService() throws IOException {
        LOGGER.info("Lock service: Windows service started");
        started = true;
        return getWinServiceState();
    }

    /**
     * @return the state last reported by getWinServiceState or startWinService, without a query
     */
    public ServiceState getWinServiceLastState() {
        return lastState;
    }
}
