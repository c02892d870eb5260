/* Stand-in for the host framework's plug-in interface: the members the project's plug-ins implement. */
package com.valsato.dart2.framework.plugins.interfaces;

import java.util.UUID;

/**
 * Common interface of every plug-in the host application loads.
 */
public interface DartPlugin {

    String getVersion();

    String getName();

    String getBundle();

    UUID getUuid();

    Microservice getWebContainer();

    boolean isSingleton();
}
