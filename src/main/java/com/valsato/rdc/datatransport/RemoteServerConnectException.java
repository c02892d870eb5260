package com.valsato.rdc.datatransport;

/**
 * Thrown if connecting to the remote server fails.
 */
public class RemoteServerConnectException extends Exception {

    /**
     * Checked, so every caller of connect must catch or declare it.
     */
    public RemoteServerConnectException(String msg) {
        super(msg);
    }

}
