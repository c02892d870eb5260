/*
 * Wraps a RemotePluginImpl and forwards each call to it only while the remote feature is switched
 * on. The switch is read once, during construction, from the internal settings. A
 * ConfigurationNotFoundException leaves the switch off. create builds and stores the one shared
 * instance, and getInstance returns that instance or throws if create has not run yet. Because the
 * flag is never read again, a changed setting takes effect only when create builds a new instance.
 */
package com.valsato.rdc;

import com.valsato.beds.settings.SettingsProxy;
import com.valsato.dart2.framework.plugins.exceptions.ConfigurationNotFoundException;
import com.valsato.dart2.framework.plugins.interfaces.DartPlugin;
import com.valsato.dart2.framework.plugins.interfaces.Microservice;
import com.valsato.dart2.framework.plugins.interfaces.RemoteClientDartPlugin;
import com.valsato.rdc.control.client.AbstractClient;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.swing.JFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gate over RemotePluginImpl. When com.valsato.rdc.enabled is false or unreadable, commands do
 * nothing and getters return null, except isSingleton, which returns true.
 */
public class RemotePluginFacade implements RemoteClientDartPlugin {

    private static final Logger LOGGER = LoggerFactory.getLogger(RemotePluginFacade.class);

    private static RemotePluginFacade instance;

    /**
     * Written only by init. It stays false when the setting cannot be read.
     */
    private boolean remoteEnabled = false;

    private final RemotePluginImpl remotePlugin;

    private RemotePluginFacade(RemotePluginImpl remPlugin) {
        remotePlugin = remPlugin;
        // Runs inside the constructor, so the flag is fixed for the life of this instance.
        init();
    }

    private void init() {
        try {
            // Goes through the SettingsProxy singleton, so that singleton must be usable before
            // create is called.
            remoteEnabled = SettingsProxy.getInstance().getInternalSettings().getBoolean("com.valsato.rdc.enabled");
        }
        catch (ConfigurationNotFoundException e) {
            remoteEnabled = false;
            LOGGER.error("'remote_enabled' configuration could not be read from properties, remote feature will be disabled", e);
        }
    }

    public static synchronized RemotePluginFacade getInstance() {
        if (instance == null) {
            throw new NullPointerException("RemotePluginFacade not yet initialized! "
                    + "Use create() to instantiate initially.");
        }
        return instance;
    }

    public static RemotePluginFacade create(RemotePluginImpl remPlugin) {
        // Each call replaces the shared instance and reads the setting again. Code that still
        // holds an older instance keeps the older flag.
        instance = new RemotePluginFacade(remPlugin);
        return instance;
    }

    @Override
    public String getVersion() {
        return remoteEnabled ? remotePlugin.getVersion() : null;
    }

    @Override
    public String getName() {
        return remoteEnabled ? remotePlugin.getName() : null;
    }

    @Override
    public String getBundle() {
        return remoteEnabled ? remotePlugin.getBundle() : null;
    }

    @Override
    public UUID getUuid() {
        return remoteEnabled ? remotePlugin.getUuid() : null;
    }

    @Override
    public Microservice getWebContainer() {
        return remoteEnabled ? remotePlugin.getWebContainer() : null;
    }

    @Override
    public boolean isSingleton() {
        // Reports true while disabled, so a disabled facade still presents itself as a singleton
        // plugin.
        return remoteEnabled ? remotePlugin.isSingleton() : true;
    }

    @Override
    public void connectToServer() {
        if (remoteEnabled) {
            remotePlugin.connectToServer();
        }
    }

    @Override
    public void connectToClient(String destID) throws IOException {
        // While disabled this returns normally without an IOException, so a normal return does not
        // show that a connection was made. isRemoteEnabled tells the two cases apart.
        if (remoteEnabled) {
            remotePlugin.connectToClient(destID);
        }
    }

    @Override
    public void disconnectFromClient() {
        if (remoteEnabled) {
            remotePlugin.disconnectFromClient();
        }
    }

    @Override
    public void initialize(JFrame frame) {
        if (remoteEnabled) {
            remotePlugin.initialize(frame);
        }
    }

    @Override
    public <T extends DartPlugin> T getRemotePlugin(Class<T> plugin) {
        // Returns null while disabled, so callers must handle a missing remote plugin even when
        // the wrapped implementation would return one.
        return remoteEnabled ? remotePlugin.getRemotePlugin(plugin) : null;
    }

    @Override
    public Properties getProperties() {
        // Null while disabled, just as when the remote side itself has no properties.
        return remoteEnabled ? remotePlugin.getProperties() : null;
    }

    @Override
    public void logRemote(Map<String, String> data) {
        if (remoteEnabled) {
            remotePlugin.logRemote(data);
        }
    }

    /**
     * Lets callers tell a disabled facade apart from an enabled one whose getters happen to return
     * null.
     */
    public boolean isRemoteEnabled() {
        return remoteEnabled;
    }

    @Override
    public void addListener(RemoteClientListener listener) {
        if (remoteEnabled) {
            remotePlugin.addListener(listener);
        }
    }

    @Override
    public void removeListener(RemoteClientListener listener) {
        if (remoteEnabled) {
            remotePlugin.removeListener(listener);
        }
    }

    @Override
    public void updateFlashState(boolean newState) {
        if (remoteEnabled) {
            remotePlugin.updateFlashState(newState);
        }
    }

    /**
     * These methods are not part of the plugin interface but are gated by the same flag: the
     * getter returns null and the setters do nothing while disabled.
     */
    public AbstractClient.ClientType getClientType() {
        return remoteEnabled ? remotePlugin.getClientType() : null;
    }

    public void addConnectRequestListener(RemotePluginImpl.ConnectRequestListener listener) {
        if (remoteEnabled) {
            remotePlugin.addConnectRequestListener(listener);
        }
    }

    public void setAppFrame(JFrame frame) {
        if (remoteEnabled) {
            remotePlugin.setAppFrame(frame);
        }
    }
}
