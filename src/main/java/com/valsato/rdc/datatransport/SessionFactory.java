/*
 * Builds a Session for a given connection, client type and destination id.
 */
package com.valsato.rdc.datatransport;

import com.valsato.rdc.control.client.AbstractClient;

public interface SessionFactory {

    /**
     * Create a Session
     */
    Session createSession(final NetworkConnection conn, final AbstractClient.ClientType type, final String destinationId);
}
