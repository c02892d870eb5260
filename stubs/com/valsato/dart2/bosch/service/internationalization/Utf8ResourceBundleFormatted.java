/* Stand-in for the host application's UTF-8 message bundle. */
package com.valsato.dart2.bosch.service.internationalization;

import java.util.ResourceBundle;

/**
 * Messages of a properties bundle stored in UTF-8.
 */
public class Utf8ResourceBundleFormatted {

    private final ResourceBundle bundle;

    public Utf8ResourceBundleFormatted(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /**
     * @throws java.util.MissingResourceException if the key is missing
     */
    public String getString(String key) {
        return bundle.getString(key);
    }
}
