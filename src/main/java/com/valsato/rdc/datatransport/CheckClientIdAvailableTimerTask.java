/*
 * Runs on a timer to confirm that a client id is still known to the server connection. When the
 * check fails, it shows an error dialog and then resets the connection. The dialog text depends on
 * whether the id is the connection's own and whether the connection is still up. The id is fixed
 * for the task's lifetime.
 */
package com.valsato.rdc.datatransport;

import com.valsato.rdc.gui.DialogFactory;
import com.valsato.rdc.gui.frame.MainFrame;

import java.util.TimerTask;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks if the destination id is still valid.
 */
public class CheckClientIdAvailableTimerTask extends TimerTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(CheckClientIdAvailableTimerTask.class);
    private final String clientId;
    /**
     * Set only when the given connection is a ServerConnectionImpl; run does nothing while it is
     * null.
     */
    private ServerConnectionImpl conn;
    private final boolean isOwnClientId;

    public CheckClientIdAvailableTimerTask(NetworkConnection connection, String id) {
        this.clientId = id;
        if (connection instanceof ServerConnectionImpl) {
            this.conn = (ServerConnectionImpl) connection;
        }
        // Compared case-insensitively, so an id that differs from the connection's own only in
        // letter case still counts as own.
        isOwnClientId = StringUtils.equalsIgnoreCase(clientId, conn.getClientId());
    }

    @Override
    public void run() {
        LOGGER.debug("Check if client id {} is valid...", clientId);
        if (conn != null && !conn.isClientIdValid(clientId)) {
            LOGGER.error("Client id {} is not valid anymore", clientId);
            // For a foreign id, a live connection shows the no-response message and a dropped
            // connection shows the internet-not-available message; an own id always gets the
            // latter.
            if (!isOwnClientId) {
                if (conn.isConnected()) {
                    DialogFactory.getInstance().showMessageDialog(
                            MainFrame.BUNDLE.getString("RDC.ConnectRequest.NoResponse.text"),
                            MainFrame.BUNDLE.getString("RDC.ConnectRequest.NoResponse.title"),
                            JOptionPane.ERROR_MESSAGE
                    );
                } else {
                    DialogFactory.getInstance().showMessageDialog(
                            MainFrame.BUNDLE.getString("RDC.ConnectionInterruptedDialog.internetNotAvailable.text"),
                            MainFrame.BUNDLE.getString("RDC.ConnectionInterruptedDialog.title"),
                            JOptionPane.ERROR_MESSAGE
                    );
                }
            } else {
                DialogFactory.getInstance().showMessageDialog(
                        MainFrame.BUNDLE.getString("RDC.ConnectionInterruptedDialog.internetNotAvailable.text"),
                        MainFrame.BUNDLE.getString("RDC.ConnectionInterruptedDialog.title"),
                        JOptionPane.ERROR_MESSAGE
                );
            }
            // The reset follows every failed check, whichever dialog was shown.
            conn.resetConnection();
        }
    }

}
