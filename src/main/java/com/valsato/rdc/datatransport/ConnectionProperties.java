/*
 * A value object carrying what a server connection needs: the base URI, connect and read timeouts,
 * user name and password, and an optional proxy URI. All fields are set once in the constructor
 * and only read back through getters.
 */
package com.valsato.rdc.datatransport;

import java.net.URI;

/**
 * Holds what a connection to the remote server needs: base URL, timeouts in milliseconds, the
 * server's credentials and the proxy URI (null without proxy).
 */
public class ConnectionProperties {

    private final URI baseUrl;
    private final int connectTimeout;
    private final int readTimeout;
    private final String username;
    private final String password;
    private final URI proxyURI;

    /**
     * The arguments are stored as given; null or negative values are not rejected here.
     */
    public ConnectionProperties(URI baseUrl, int connectTimeout, int readTimeout, String username, String password, URI proxyURI) {
        this.baseUrl = baseUrl;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.username = username;
        this.password = password;
        this.proxyURI = proxyURI;
    }

    public URI getBaseUrl() {
        return baseUrl;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public URI getProxyURI() {
        return proxyURI;
    }
}
