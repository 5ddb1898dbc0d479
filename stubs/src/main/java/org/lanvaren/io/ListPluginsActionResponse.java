/*
 * Stand-in for the LanvaRen edge library (no registry serves it): the plugins an edge carries.
 */
package org.lanvaren.io;

import java.util.Map;

/** The plugins one edge carries: plugin id to the name of its config file. */
public class ListPluginsActionResponse extends ActionResponse {

    private Map<String, String> plugins;

    public ListPluginsActionResponse() {
        super("list-plugins");
    }

    public ListPluginsActionResponse(Map<String, String> plugins) {
        this();
        this.plugins = plugins;
    }

    public Map<String, String> getPlugins() {
        return plugins;
    }
}
