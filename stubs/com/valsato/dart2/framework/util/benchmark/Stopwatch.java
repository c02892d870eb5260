/* Stand-in for the host framework's stopwatch used for timing log lines. */
package com.valsato.dart2.framework.util.benchmark;

/**
 * Measures the time between start and stop (or now, while running).
 */
public class Stopwatch {

    private long startNanos;
    private long stopNanos;
    private boolean running;

    public void start() {
        startNanos = System.nanoTime();
        running = true;
    }

    public void stop() {
        stopNanos = System.nanoTime();
        running = false;
    }

    public long getMillisecondsElapsed() {
        return ((running ? System.nanoTime() : stopNanos) - startNanos) / 1000000L;
    }
}
