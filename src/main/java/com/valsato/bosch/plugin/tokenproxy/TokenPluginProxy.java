/*
 * Routes each TokenDartPlugin call either to a local token plugin or to the token plugin supplied
 * by a RemotePluginImpl, and makes that choice again on every call. fromLocalToken creates the one
 * shared instance, and getInstance returns it afterwards. The remote side is attached later
 * through setRemotePlugin and held in an AtomicReference, so it can be replaced or cleared while
 * the proxy is in use. Every delegating method asks getTokenPlugin for its target, and
 * getTokenPlugin goes remote only when the remote properties enable it.
 */
package com.valsato.bosch.plugin.tokenproxy;

import com.valsato.dart2.framework.plugins.exceptions.TokenInitializationException;
import com.valsato.dart2.framework.plugins.interfaces.Microservice;
import com.valsato.dart2.framework.plugins.interfaces.TokenDartPlugin;
import com.valsato.rdc.RemotePluginImpl;

import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenPluginProxy implements TokenDartPlugin {

    private static final Logger LOGGER = LoggerFactory.getLogger(TokenPluginProxy.class);

    /**
     * Written only by fromLocalToken, and each call there replaces the previous instance.
     */
    private static TokenPluginProxy instance = null;

    private final TokenDartPlugin localToken;

    public enum TokenType {
        LOCAL, REMOTE
    }

    /**
     * Empty until setRemotePlugin is called; setting it back to null sends every call to the local
     * token again.
     */
    private final AtomicReference<RemotePluginImpl> remote = new AtomicReference<>();

    private TokenPluginProxy(TokenDartPlugin locToken) {
        localToken = locToken;
    }

    public static synchronized TokenPluginProxy getInstance() {
        if (instance == null) {
            // Throws instead of creating an instance, because building one needs a local token
            // that this method does not have.
            throw new NullPointerException("TokenPluginProxy not yet initialized! "
                    + "Use fromLocalToken() to instantiate initially.");
        }
        return instance;
    }

    public static TokenPluginProxy fromLocalToken(TokenDartPlugin localToken) {
        instance = new TokenPluginProxy(localToken);
        return instance;
    }

    /**
     * Returns the underlying {@link TokenDartPlugin}
     * @param type {@link TokenType}
     * @return {@link TokenDartPlugin}
     */
    public TokenDartPlugin getToken(TokenType type) {
        // Unlike getTokenPlugin, this ignores USE_REMOTE_DONGLE: REMOTE returns the remote token
        // whenever a remote plugin is set, and null when none is set.
        switch (type) {
            case LOCAL:
                return localToken;
            case REMOTE:
                RemotePluginImpl remotePlugin = remote.get();
                if (remotePlugin != null) {
                    return remotePlugin.getRemotePlugin(TokenDartPlugin.class);
                }
                return null;
            default:
                return null;
        }
    }

    /**
     * Must be set from outside when the {@code RemotePluginImpl} was built, 
     * and remote ops should be enabled. Otherwise the proxy will always go 
     * to the local token.
     * 
     * @param remotePlugin the remote plugin
     */
    public void setRemotePlugin(RemotePluginImpl remotePlugin) {
        remote.set(remotePlugin);
    }

    /**
     * Transparently delegates calls to the local or the remote token,
     * based on the setting {@code USE_REMOTE_DONGLE} in the remote properties.
     * 
     * @return the token plugin to delegate to
     */
    private TokenDartPlugin getTokenPlugin() {
        if (remote.get() != null) {
            Properties props = remote.get().getProperties();
            // The warning is logged when the Properties object is null or when the key is absent.
            // A present value that Boolean.parseBoolean does not read as true, such as "yes" or
            // "false", falls back to the local token without logging. The check ignores case, so
            // "TRUE" counts as true.
            if (props != null && props.getProperty("USE_REMOTE_DONGLE") != null) {
                boolean remoteActive = Boolean.parseBoolean(props.getProperty("USE_REMOTE_DONGLE"));
                if (remoteActive) {
                    // Fetches the remote token on every call rather than caching it, so a change
                    // to the properties or to the reference takes effect on the next call.
                    return remote.get().getRemotePlugin(TokenDartPlugin.class);
                }
            }
            else {
                LOGGER.warn("Remote properties are not set!");
            }
        }
        return localToken;
    }

    @Override
    public String getVersion() {
        return getTokenPlugin().getVersion();
    }

    @Override
    public String getName() {
        return getTokenPlugin().getName();
    }

    @Override
    public String getBundle() {
        return getTokenPlugin().getBundle();
    }

    @Override
    public UUID getUuid() {
        return getTokenPlugin().getUuid();
    }

    @Override
    public Microservice getWebContainer() {
        return getTokenPlugin().getWebContainer();
    }

    @Override
    public boolean isSingleton() {
        return getTokenPlugin().isSingleton();
    }

    @Override
    public boolean isDongleAvailable() {
        return getTokenPlugin().isDongleAvailable();
    }

    @Override
    public String getId() {
        return getTokenPlugin().getId();
    }

    @Override
    public Object encrypt(String algorithm, Object data, Map<String, Object> properties) {
        return getTokenPlugin().encrypt(algorithm, data, properties);
    }

    @Override
    public Object decrypt(String algorithm, Object data, Map<String, Object> properties) {
        return getTokenPlugin().decrypt(algorithm, data, properties);
    }

    @Override
    public void initialize() throws TokenInitializationException {
        getTokenPlugin().initialize();
    }

    @Override
    public void uninitialize() throws TokenInitializationException {
        getTokenPlugin().uninitialize();
    }

    @Override
    public Map<String, String> getTokenProperties() {
        return getTokenPlugin().getTokenProperties();
    }
    
    /**
     * Maps the "User level" token property to a number: "OEM" gives 2, "IBD" gives 1, and any
     * other value or a missing key gives 0. The comparison is case-sensitive, so "oem" also gives
     * 0. StringUtils.equals treats a null value as not equal and does not throw.
     */
    public int getAccessLevel() {
        String userLevel = getTokenProperties().get("User level");
        if (StringUtils.equals(userLevel, "OEM")) {
            return 2;
        }
        else if (StringUtils.equals(userLevel, "IBD")) {
            return 1;
        }
        return 0;
    }
    
}
