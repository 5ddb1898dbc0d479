package org.lanvaren.console.model;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * <p>A single configuration file read from one LanvaRen Edge.
 *
 * <p>`available` is false and `content` null when the edge could not be
 * reached.
 */
public class EdgeConfigFile {

    private final String name;
    private final String url;
    private final String content;
    private final boolean available;

    public EdgeConfigFile(String name, String url, String content, boolean available) {
        this.name = name;
        this.url = url;
        this.content = content;
        this.available = available;
    }

    public static EdgeConfigFile unreachable(String name, String url) {
        return new EdgeConfigFile(name, url, null, false);
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getContent() {
        return content;
    }

    public boolean isAvailable() {
        return available;
    }

    /** The sha256 (lowercase hex) of the content - the base hash of a save edited from it. */
    public String getSha256() {
        if (null == content) {
            return null;
        }
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(content.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
