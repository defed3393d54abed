package com.weldero.deliveryserver.configuration.model;

import de.elvotec.idea.bb.weblet.HttpServletUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.servlet.http.HttpServletRequest;

/**
 * The session validation settings of the registry: a session is bound to the user agent and/or
 * the address of the client that opened it.
 */
public class SessionValidationStoreEntry extends DefaultStoreEntry {

    private final boolean active;

    private final boolean userAgent;

    private final boolean remoteAddress;

    public SessionValidationStoreEntry(boolean active, boolean userAgent, boolean remoteAddress) {
        this.active = active;
        this.userAgent = userAgent;
        this.remoteAddress = remoteAddress;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isUserAgent() {
        return userAgent;
    }

    public boolean isRemoteAddress() {
        return remoteAddress;
    }

    /**
     * Builds the digest a request of the session must match.
     *
     * @param req the request
     * @param sessionId the session id
     * @return the hex digest, or null when validation is off
     */
    public String buildDigest(HttpServletRequest req, String sessionId) {
        String result = null;
        if (active) {
            StringBuilder source = new StringBuilder();
            source.append(sessionId);
            if (userAgent) {
                source.append('|').append(req.getHeader("User-Agent"));
            }
            if (remoteAddress) {
                source.append('|').append(HttpServletUtils.getRemoteAddressFromRequest(req));
            }
            try {
                // UTF-8 fixes the bytes regardless of the platform charset. SHA-256 gives 32
                // bytes, so the result is 64 hex characters.
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.toString().getBytes(StandardCharsets.UTF_8));
                StringBuilder hex = new StringBuilder();
                for (byte b : digest) {
                    // b & 0xff maps the signed byte to 0..255, so each byte gives exactly two
                    // digits; -1 gives "ff".
                    hex.append(String.format("%02x", b & 0xff));
                }
                result = hex.toString();
            } catch (NoSuchAlgorithmException ex) {
                // Every Java platform must support SHA-256, so this wraps a checked exception that
                // is not expected to occur.
                throw new IllegalStateException(ex);
            }
        }
        return result;
    }
}
