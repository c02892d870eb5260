/* Stand-in for the host application's locale access. */
package com.valsato.dart2.bosch.service.internationalization;

import java.util.Locale;

/**
 * Gives the locale the user interface runs in.
 */
public final class I18NUtil {

    private I18NUtil() {
    }

    public static Locale getLocale() {
        return Locale.getDefault();
    }
}
