/*
 * Checks a user and password against the console's configured credentials, and parses an HTTP
 * Basic Authorization header into the user and password pair that this check takes. A match is
 * only possible while authentication is enabled, and both fields go through MessageDigest.isEqual.
 */
package org.lanvaren.console.web;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.lanvaren.console.service.LanvarenService;

/**
 * Credential check against the console's own user and password, resolved
 * through {@link LanvarenService}. These are not the edge API key.
 */
public final class ConsoleAuthenticator {

    private static final String BASIC_PREFIX = "basic ";

    private final LanvarenService lanvarenService;

    public ConsoleAuthenticator(LanvarenService lanvarenService) {
        this.lanvarenService = lanvarenService;
    }

    /**
     * @return true when {@code user}:{@code password} match the configured console credentials.
     */
    public boolean matches(String user, String password) {
        if (null == user || null == password) {
            return false;
        }
        // With authentication disabled nothing matches, not even the configured pair.
        if (!lanvarenService.isAuthEnabled()) {
            return false;
        }
        // No short-circuit: both fields are always compared, in constant time.
        return equalsConstantTime(user, lanvarenService.getUser())
                & equalsConstantTime(password, lanvarenService.getPassword());
    }

    /**
     * @return true when {@code authorizationHeader} carries valid {@code Basic} credentials.
     */
    public boolean isAuthorizedBasicHeader(String authorizationHeader) {
        String[] credentials = basicCredentials(authorizationHeader);
        // Null credentials short-circuit, so bad Base64 or a value without a colon is never
        // authorized.
        return null != credentials && matches(credentials[0], credentials[1]);
    }

    /**
     * Decode a {@code Basic} header into its Base64-decoded {@link String}
     * credentials.
     *
     * @return {@code {"user", "password"}}, or null when the header is absent or
     * not a decodable Basic credential.
     */
    public static String[] basicCredentials(String authorizationHeader) {
        // The header must be longer than "basic " (six characters), so "Basic " alone or "Basic"
        // gives null.
        if (null == authorizationHeader || authorizationHeader.length() <= BASIC_PREFIX.length()) {
            return null;
        }
        // The scheme is compared case-insensitively, so "BASIC dXM6cHc=" is accepted.
        if (!BASIC_PREFIX.equalsIgnoreCase(authorizationHeader.substring(0, BASIC_PREFIX.length()))) {
            return null;
        }
        String decoded;
        try {
            // trim drops whitespace around the token; the decoded bytes are read as UTF-8.
            decoded = new String(Base64.getDecoder().decode(authorizationHeader.substring(BASIC_PREFIX.length()).trim()),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException badEncoding) {
            return null;
        }
        // The value is split at the first colon, so "u:p:q" gives user "u" and password "p:q", and
        // "u:" gives an empty password.
        int separator = decoded.indexOf(':');
        if (separator < 0) {
            return null;
        }
        return new String[]{decoded.substring(0, separator), decoded.substring(separator + 1)};
    }

    private boolean equalsConstantTime(String typed, String configured) {
        // A null configured value never matches; typed needs no check here because matches has
        // already rejected a null one.
        if (null == configured) {
            return false;
        }
        // MessageDigest.isEqual compares the UTF-8 bytes without stopping at the first byte that
        // differs.
        return MessageDigest.isEqual(typed.getBytes(StandardCharsets.UTF_8), configured.getBytes(StandardCharsets.UTF_8));
    }
}
