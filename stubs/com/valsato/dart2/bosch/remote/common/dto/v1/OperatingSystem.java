/* Stand-in for the shared remote message library: OperatingSystem. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

import java.util.Locale;

/** Operating system family of this and of the remote side. */
public enum OperatingSystem {
    WINDOWS, MAC, LINUX, OTHER;

    private static volatile OperatingSystem remote;

    public static OperatingSystem getLocal() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.startsWith("windows")) {
            return WINDOWS;
        } else if (name.startsWith("mac")) {
            return MAC;
        } else if (name.contains("linux")) {
            return LINUX;
        }
        return OTHER;
    }

    public static OperatingSystem getRemote() {
        return remote;
    }

    public static void setRemote(OperatingSystem os) {
        remote = os;
    }
}
