/* Stand-in for the host framework's proxy configuration: global settings keys proxy.mode/host/port/username/password. */
package com.valsato.dart2.framework.util;

import com.valsato.beds.settings.SettingsProxy;
import com.valsato.beds.settings.global.GlobalSettingsProxy;
import com.valsato.dart2.framework.plugins.exceptions.ConfigurationNotFoundException;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The proxy the user configured in the global settings, read anew on every call.
 */
public final class ProxyManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProxyManager.class);

    private static final ProxyManager INSTANCE = new ProxyManager();

    /**
     * NONE: direct connection; SYSTEM: the system's proxy selector; CUSTOM: proxy.host:proxy.port.
     */
    public enum ProxyMode {
        NONE, SYSTEM, CUSTOM
    }

    private ProxyManager() {
    }

    public static ProxyManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return the configured mode; NONE when missing or unknown
     */
    public ProxyMode getMode() {
        String mode = getSetting("proxy.mode");
        try {
            return mode == null ? ProxyMode.NONE : ProxyMode.valueOf(mode.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            LOGGER.warn("Unknown proxy mode '{}', using NONE", mode);
            return ProxyMode.NONE;
        }
    }

    public String getHost() {
        return getSetting("proxy.host");
    }

    /**
     * @return the port, or null when unset or not a number
     */
    public Integer getPort() {
        try {
            return globalSettings().getInteger("proxy.port");
        } catch (ConfigurationNotFoundException e) {
            return null;
        }
    }

    public String getUsername() {
        return getSetting("proxy.username");
    }

    public String getPassword() {
        return getSetting("proxy.password");
    }

    /**
     * @return the proxies to use for the URI; a list with Proxy.NO_PROXY for a direct connection
     */
    public List<Proxy> select(URI uri) {
        ProxyMode mode = getMode();
        if (mode == ProxyMode.SYSTEM && ProxySelector.getDefault() != null) {
            return ProxySelector.getDefault().select(uri);
        }
        String host = getHost();
        Integer port = getPort();
        if (mode == ProxyMode.CUSTOM && host != null && port != null) {
            return Collections.singletonList(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host.trim(), port)));
        }
        return Collections.singletonList(Proxy.NO_PROXY);
    }

    private String getSetting(String name) {
        try {
            String value = globalSettings().getProperty(name);
            return value == null || value.trim().isEmpty() ? null : value.trim();
        } catch (ConfigurationNotFoundException e) {
            return null;
        }
    }

    private static GlobalSettingsProxy globalSettings() throws ConfigurationNotFoundException {
        return SettingsProxy.getInstance().getGlobalSettings();
    }
}
