/* Stand-in for the host framework's exception for a missing or unreadable setting. */
package com.valsato.dart2.framework.plugins.exceptions;

/**
 * Thrown when a setting or a settings file cannot be read.
 */
public class ConfigurationNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigurationNotFoundException(String message) {
        super(message);
    }

    public ConfigurationNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
