/* Stand-in for the lock service library's lock state monitor: polls a supplier on an executor. */
package com.valsato.bosch.lockserver.common;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the lock state from a supplier, on request and every 500 ms while monitoring, and hands
 * every change to the listener on the reading thread.
 */
public class LockStateMonitorImpl implements LockStateMonitor {

    private static final Logger LOGGER = LoggerFactory.getLogger(LockStateMonitorImpl.class);

    private static final long POLL_PERIOD_MS = 500;

    private final BooleanSupplier lockState;
    private final ScheduledExecutorService executor;
    private final Consumer<Boolean> listener;
    private final AtomicBoolean inputLocked = new AtomicBoolean(false);
    private ScheduledFuture<?> poller;

    public LockStateMonitorImpl(BooleanSupplier lockState, ScheduledExecutorService executor, Consumer<Boolean> listener) {
        this.lockState = lockState;
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public synchronized void startMonitor() {
        if (poller == null) {
            poller = executor.scheduleWithFixedDelay(() -> {
                try {
                    refreshState();
                } catch (RuntimeException e) {
                    LOGGER.error("Lock state poll failed", e);
                }
            }, 0, POLL_PERIOD_MS, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public synchronized void stopMonitor() {
        if (poller != null) {
            poller.cancel(false);
            poller = null;
        }
    }

    @Override
    public void refreshState() {
        boolean locked = lockState.getAsBoolean();
        if (inputLocked.getAndSet(locked) != locked) {
            listener.accept(locked);
        }
    }

    @Override
    public boolean isInputLocked() {
        return inputLocked.get();
    }
}
