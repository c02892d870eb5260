/* Stand-in for the host application's settings access point (see the settings files in src/main/resources/settings). */
package com.valsato.beds.settings;

import com.valsato.beds.settings.global.GlobalSettingsProxy;
import com.valsato.dart2.framework.plugins.exceptions.ConfigurationNotFoundException;
import com.valsato.dart2.framework.settings.Settings;

/**
 * Gives the internal settings (classpath settings/internal.properties, or the file named by the
 * system property rdc.settings.internal) and the global settings (settings/global.properties, or
 * rdc.settings.global).
 */
public final class SettingsProxy {

    private static final SettingsProxy INSTANCE = new SettingsProxy();

    private SettingsProxy() {
    }

    public static SettingsProxy getInstance() {
        return INSTANCE;
    }

    /**
     * @throws ConfigurationNotFoundException if the settings source is missing or unreadable
     */
    public Settings getInternalSettings() throws ConfigurationNotFoundException {
        Settings settings = new Settings("settings/internal.properties", "rdc.settings.internal");
        settings.load();
        return settings;
    }

    /**
     * @throws ConfigurationNotFoundException if the settings source is missing or unreadable
     */
    public GlobalSettingsProxy getGlobalSettings() throws ConfigurationNotFoundException {
        GlobalSettingsProxy settings = new GlobalSettingsProxy("settings/global.properties", "rdc.settings.global");
        settings.load();
        return settings;
    }
}
