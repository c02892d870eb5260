/* Stand-in for the shared remote message library: ClientPropertiesFactory. */
package com.valsato.dart2.bosch.remote.common.dto;

import java.util.HashMap;
import java.util.Map;

/** Builds the client properties that the relay keeps for each client. */
public final class ClientPropertiesFactory {

    private ClientPropertiesFactory() {
    }

    public static Map<String, String> getClientProperties(String clientId, String dongleId, String userLevel, String appVersion) {
        Map<String, String> properties = new HashMap<>();
        properties.put("client.id", clientId);
        properties.put("dongle.id", dongleId);
        properties.put("user.level", userLevel);
        properties.put("application.version", appVersion);
        return properties;
    }
}
