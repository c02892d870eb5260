/* Stand-in for the lock service client factory. */
package com.valsato.lockserver.client;

/**
 * Creates lock service clients.
 */
public class LockServiceClientFactory {

    public LockServiceClient newClient() {
        return new LockServiceClient();
    }
}
