/* Stand-in for the host framework's exception for a token that cannot be (un)initialized. */
package com.valsato.dart2.framework.plugins.exceptions;

/**
 * Thrown when a token cannot be initialized or uninitialized.
 */
public class TokenInitializationException extends Exception {

    private static final long serialVersionUID = 1L;

    public TokenInitializationException(String message) {
        super(message);
    }

    public TokenInitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
