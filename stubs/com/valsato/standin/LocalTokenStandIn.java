/* Stand-in for the host's local token (hardware dongle) plug-in: a TokenDartPlugin built with an id and a
 * properties map. encrypt/decrypt XOR the byte[] data with the id's bytes. It gets a "User level" only from the
 * map its builder passes in (licence rule: the host stand-in passes none). */
package com.valsato.standin;

import com.valsato.dart2.framework.plugins.interfaces.Microservice;
import com.valsato.dart2.framework.plugins.interfaces.TokenDartPlugin;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Local token stand-in: a device that is always available and whose cipher is an XOR with its id.
 */
public class LocalTokenStandIn implements TokenDartPlugin {

    private final String id;
    private final Map<String, String> properties;
    private volatile boolean initialized;

    public LocalTokenStandIn(String id, Map<String, String> properties) {
        this.id = id;
        this.properties = new HashMap<>(properties);
    }

    private byte[] xor(Object data) {
        byte[] in = (byte[]) data;
        byte[] key = id.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i++) {
            out[i] = (byte) (in[i] ^ key[i % key.length]);
        }
        return out;
    }

    @Override
    public Object encrypt(String algorithm, Object data, Map<String, Object> props) {
        return xor(data);
    }

    @Override
    public Object decrypt(String algorithm, Object data, Map<String, Object> props) {
        return xor(data);
    }

    @Override
    public boolean isDongleAvailable() {
        return true;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void initialize() {
        initialized = true;
    }

    @Override
    public void uninitialize() {
        initialized = false;
    }

    @Override
    public Map<String, String> getTokenProperties() {
        return new HashMap<>(properties);
    }

    @Override
    public String getVersion() {
        return null;
    }

    @Override
    public String getName() {
        return "Local token";
    }

    @Override
    public String getBundle() {
        return getClass().getPackage().getName();
    }

    @Override
    public UUID getUuid() {
        return UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public Microservice getWebContainer() {
        return null;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }
}
