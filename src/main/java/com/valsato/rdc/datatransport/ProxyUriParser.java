/*
 * Reads host, port and URL-decoded credentials out of a proxy URI; both credential getters share
 * one split of the user-info part on its first colon.
 */
package com.valsato.rdc.datatransport;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts host, port and credentials from a proxy URI.
 */
public class ProxyUriParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProxyUriParser.class);

    private final URI uri;

    public ProxyUriParser(URI uri) {
        this.uri = uri;
    }

    public String getUsername() {
        String[] parts = getUserInfo();
        try {
            // A user-info without a colon, such as "user", yields one part and so no username;
            // "user:pa%3Ass" gives the username "user" and the password "pa:ss".
            return parts.length > 1 ? URLDecoder.decode(parts[0], "UTF-8") : null;
        } catch (UnsupportedEncodingException ex) {
            LOGGER.error("Error decoding username", ex);
            return null;
        }
    }

    private String[] getUserInfo() {
        final String userInfo = uri.getUserInfo();
        // The limit of 2 keeps later colons inside the password, so "u:a:b" splits into "u" and
        // "a:b".
        return userInfo == null ? new String[0] : userInfo.split(":", 2);
    }

    public String getPassword() {
        String[] parts = getUserInfo();
        try {
            return parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : null;
        } catch (UnsupportedEncodingException ex) {
            LOGGER.error("Error decoding password", ex);
            return null;
        }
    }

    public int getPort() {
        // URI reports -1 when the URI names no port.
        return uri.getPort();
    }

    public String getHost() {
        return uri.getHost();
    }

}
