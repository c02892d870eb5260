/* Stand-in for the lock service client's error type. */
package com.valsato.lockserver.client;

/**
 * Thrown when the lock service cannot carry out a request.
 */
public class LockServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public LockServiceException(String message) {
        super(message);
    }
}
