package com.valsato.rdc.control.client;

import com.valsato.dart2.bosch.remote.common.dto.v1.Dto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSynchronousRequest extends AbstractRequest {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractSynchronousRequest.class);
    private volatile boolean timedOut = false;

    public AbstractSynchronousRequest(Dto data, int timeout) {
        super(data, timeout);
    }

    /**
     * Waits once on this request's monitor until handleResponse notifies or the timeout passes; a
     * timeout of 0 waits without limit. A response that has arrived already ends it at once. On
     * interrupt, the thread's interrupt flag is restored.
     */
    protected synchronized void waitForResponse() {
        try {
            if (!isResponseAvailable()) {
                wait(getTimeout());
            }
            timedOut = true;
        } catch (InterruptedException e) {
            LOGGER.error("Wait was interrupted", e);
            Thread.currentThread().interrupt();
        }
    }

    public abstract boolean isResponseAvailable();

    /**
     * Stores the latest timeout check in the volatile field as well as returning it.
     */
    @Override
    public boolean isTimedOut() {
        timedOut = super.isTimedOut();

        return timedOut;
    }
}
