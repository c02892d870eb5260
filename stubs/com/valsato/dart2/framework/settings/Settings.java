/* Stand-in for the host framework's settings store: a properties file read anew on every call. */
package com.valsato.dart2.framework.settings;

import com.valsato.dart2.framework.plugins.exceptions.ConfigurationNotFoundException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings read from the file named by a system property or, when that is unset, from a classpath
 * resource. The source is read again on every call, so edits take effect at once.
 */
public class Settings {

    private static final Logger LOGGER = LoggerFactory.getLogger(Settings.class);

    private final String resource;
    private final String fileProperty;

    public Settings(String resource, String fileProperty) {
        this.resource = resource;
        this.fileProperty = fileProperty;
    }

    /**
     * Reads the settings source.
     *
     * @throws ConfigurationNotFoundException if the source is missing or unreadable
     */
    public Properties load() throws ConfigurationNotFoundException {
        String file = System.getProperty(fileProperty);
        Properties props = new Properties();
        try (InputStream in = file != null ? new FileInputStream(file) : Settings.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new ConfigurationNotFoundException("Settings resource not found: " + resource);
            }
            props.load(in);
        } catch (IOException e) {
            throw new ConfigurationNotFoundException("Cannot read settings " + (file != null ? file : resource), e);
        }
        return props;
    }

    /**
     * @return the value, or null if the key or the settings source is missing
     */
    public String getProperty(String name) {
        try {
            return load().getProperty(name);
        } catch (ConfigurationNotFoundException e) {
            LOGGER.error("Cannot read setting {}", name, e);
            return null;
        }
    }

    protected String getRequiredProperty(String name) throws ConfigurationNotFoundException {
        String value = load().getProperty(name);
        if (value == null) {
            throw new ConfigurationNotFoundException("Setting not found: " + name);
        }
        return value.trim();
    }

    public boolean getBoolean(String name) throws ConfigurationNotFoundException {
        return Boolean.parseBoolean(getRequiredProperty(name));
    }

    /**
     * Decrypts a Base64 AES/ECB/PKCS5Padding value with the Base64 AES key held under keyName.
     */
    public String getEncryptedProperty(String name, String keyName) throws GeneralSecurityException, IOException {
        try {
            byte[] key = Base64.getDecoder().decode(getRequiredProperty(keyName));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(getRequiredProperty(name))), StandardCharsets.UTF_8);
        } catch (ConfigurationNotFoundException | IllegalArgumentException e) {
            throw new IOException("Cannot read encrypted setting " + name, e);
        }
    }
}
