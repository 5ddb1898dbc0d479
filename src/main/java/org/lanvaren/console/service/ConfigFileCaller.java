/*
 * Fetches one configuration file through the client and wraps it, tagged with the client's name
 * and URL, as an EdgeConfigFile.
 */
package org.lanvaren.console.service;

import java.util.concurrent.Callable;

import org.lanvaren.client.LanvaRenClient;
import org.lanvaren.console.model.EdgeConfigFile;
import org.lanvaren.io.ConfigFile;

/**
 * Task that fetches one configuration file from a LanvaRen Edge.
 */
public class ConfigFileCaller implements Callable<EdgeConfigFile> {

    private final LanvaRenClient fcClient;
    private final ConfigFile configFile;

    public ConfigFileCaller(LanvaRenClient fcClient, ConfigFile configFile) {
        this.fcClient = fcClient;
        this.configFile = configFile;
    }

    @Override
    public EdgeConfigFile call() throws Exception {
        String content = fcClient.getConfigFile(configFile);
        // A null reply marks the edge unreachable, with null content; exceptions from the client
        // are not caught here and escape call.
        return null == content ? EdgeConfigFile.unreachable(fcClient.getName(), fcClient.getLanvaRenURL())
                : new EdgeConfigFile(fcClient.getName(), fcClient.getLanvaRenURL(), content, true);
    }
}
