/* Stand-in for the host application's message bundle factory: reads i18n/messages.properties (UTF-8) from the classpath. */
package com.valsato.dart2.bosch.service.internationalization;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.PropertyResourceBundle;

/**
 * Creates the message bundle of the user interface.
 */
public final class ResourceBundleFactory {

    private static final String DEFAULT_BUNDLE = "i18n/messages.properties";

    private ResourceBundleFactory() {
    }

    public static Utf8ResourceBundleFormatted newDefaultResourceBundle() {
        try (InputStream in = ResourceBundleFactory.class.getClassLoader().getResourceAsStream(DEFAULT_BUNDLE)) {
            if (in == null) {
                throw new IOException("Message bundle not found: " + DEFAULT_BUNDLE);
            }
            return new Utf8ResourceBundleFormatted(new PropertyResourceBundle(new InputStreamReader(in, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
