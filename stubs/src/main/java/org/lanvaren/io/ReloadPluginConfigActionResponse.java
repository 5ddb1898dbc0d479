/*
 * Stand-in for the LanvaRen edge library (no registry serves it): the answer of a plugin config
 * reload.
 */
package org.lanvaren.io;

/** A plugin config reload: whether the edge put the re-read config in force. */
public class ReloadPluginConfigActionResponse extends ActionResponse {

    private String plugin;
    private boolean applied;

    public ReloadPluginConfigActionResponse() {
        super("reload-plugin-config");
    }

    public ReloadPluginConfigActionResponse(String plugin, boolean applied) {
        this();
        this.plugin = plugin;
        this.applied = applied;
    }

    public String getPlugin() {
        return plugin;
    }

    public boolean isApplied() {
        return applied;
    }
}
