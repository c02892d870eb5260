/*
 * Keeps trying to restore the server connection: each run checks whether the connection is up and,
 * only if it is not, calls connect with the properties given at construction.
 */
package com.valsato.rdc.datatransport;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Timer task which will try to connect to the server if we are disconnected from the server
 */
public class AutoReconnectTimerTask extends TimerTask {
    /**
     * Millisecond values, 5000 and 1000, published for whoever schedules this task on a Timer.
     */
    public static final int CHECK_INTERVAL = 5 * 1000;
    public static final int INITIAL_CHECK_DELAY = 1 * 1000;
    private static final Logger LOGGER = LoggerFactory.getLogger(AutoReconnectTimerTask.class);
    private final NetworkConnection connection;
    private final ConnectionProperties connProperties;

    public AutoReconnectTimerTask(NetworkConnection con, ConnectionProperties properties) {
        this.connection = con;
        this.connProperties = properties;
    }

    @Override
    public void run() {
        if (!connection.isConnected()) {
            try {
                LOGGER.debug("Reconnect to server...");
                connection.connect(connProperties);
            } catch (RemoteServerConnectException e) {
                // Logging instead of rethrowing keeps the failure out of run, where an escaping
                // exception would stop the Timer thread and end all further retries.
                LOGGER.error("Error connecting to server", e);
            }
        }
    }

}
