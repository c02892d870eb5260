package com.valsato.rdc.datatransport;

/**
 * Exception which is thrown if a session already exists when user wants to create a session.
 */
public class SessionAlreadyExistException extends Exception {
    /**
     * Checked; declared by NetworkConnection.createSession for an existing session.
     */
    public SessionAlreadyExistException(String msg) {
        super(msg);
    }
}
