/* Stand-in for the host application's global (user-editable) settings. */
package com.valsato.beds.settings.global;

import com.valsato.dart2.framework.plugins.exceptions.ConfigurationNotFoundException;
import com.valsato.dart2.framework.settings.Settings;

/**
 * The global settings, read anew on every call.
 */
public class GlobalSettingsProxy extends Settings {

    public GlobalSettingsProxy(String resource, String fileProperty) {
        super(resource, fileProperty);
    }

    /**
     * @throws ConfigurationNotFoundException if the key is missing or not an integer
     */
    public int getInteger(String name) throws ConfigurationNotFoundException {
        String value = getRequiredProperty(name);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ConfigurationNotFoundException("Setting " + name + " is not an integer: " + value, e);
        }
    }
}
