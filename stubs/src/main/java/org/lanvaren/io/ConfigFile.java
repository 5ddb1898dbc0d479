/*
 * Stand-in for the LanvaRen edge library (no registry serves it): the edge's fixed config files.
 */
package org.lanvaren.io;

/**
 * The configuration files every edge keeps, each with its id (used on the wire and in the
 * console's forms) and its file name on the edge.
 */
public enum ConfigFile {

    FALLBACKS("fallbacks", "fallbacks.conf"),
    BOTS("bots", "bots.conf"),
    DYNAMIC_URLS("dynamic-urls", "dynamic-urls.conf"),
    GUARD_RULES("guard-rules", "guard-rules.conf"),
    RESILIENCE("resilience", "resilience.conf");

    private final String id;
    private final String fileName;

    ConfigFile(String id, String fileName) {
        this.id = id;
        this.fileName = fileName;
    }

    public String getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    /** The file with that id, or null. */
    public static ConfigFile byId(String id) {
        for (ConfigFile file : values()) {
            if (file.id.equals(id)) {
                return file;
            }
        }
        return null;
    }
}
