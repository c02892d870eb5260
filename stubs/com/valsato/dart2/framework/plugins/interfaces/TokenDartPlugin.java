/* Stand-in for the host framework's token (dongle) plug-in interface. */
package com.valsato.dart2.framework.plugins.interfaces;

import com.valsato.dart2.framework.plugins.exceptions.TokenInitializationException;

import java.util.Map;

/**
 * Plug-in giving access to a security token (dongle).
 */
public interface TokenDartPlugin extends DartPlugin {

    boolean isDongleAvailable();

    String getId();

    Object encrypt(String algorithm, Object data, Map<String, Object> properties);

    Object decrypt(String algorithm, Object data, Map<String, Object> properties);

    void initialize() throws TokenInitializationException;

    void uninitialize() throws TokenInitializationException;

    Map<String, String> getTokenProperties();
}
