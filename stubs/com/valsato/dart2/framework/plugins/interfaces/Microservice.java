/* Stand-in for the host framework's web container type: only named by the plug-ins, never used. */
package com.valsato.dart2.framework.plugins.interfaces;

/**
 * Web container a plug-in may provide to the host application.
 */
public interface Microservice {
}
