/*
 * Holds a request DTO, its timeout in milliseconds and its send time, which onSend stamps. A
 * subclass decides whether a reply matches and what to do with it, and handleResponse then wakes
 * threads waiting on the request.
 */
package com.valsato.rdc.control.client;

import com.valsato.dart2.bosch.remote.common.dto.v1.Dto;

abstract class AbstractRequest implements Request {

    private final Dto data;
    private long sendTime = 0;
    private final int timeout;

    public AbstractRequest(Dto data, int timeout) {
        this.data = data;
        this.timeout = timeout;
    }

    @Override
    public Dto getRequestDto() {
        return data;
    }

    @Override
    public boolean isTimedOut() {
        // Until onSend runs, sendTime is 0, so the elapsed time is huge and the request counts as
        // timed out.
        return (System.currentTimeMillis() - sendTime) > timeout;
    }

    @Override
    public Dto onSend() {
        sendTime = System.currentTimeMillis();
        return getRequestDto();
    }

    @Override
    public final boolean handleResponse(Dto dto) {
        boolean handled = isResponseHandled(dto);

        if (handled) {
            onResponse(dto);

            // Wakes any thread waiting on this request's monitor for the reply.
            synchronized (this) {
                notifyAll();
            }
        }

        return handled;
    }

    protected abstract boolean isResponseHandled(Dto dto);

    protected abstract void onResponse(Dto dto);

    protected int getTimeout() {
        return timeout;
    }

}
