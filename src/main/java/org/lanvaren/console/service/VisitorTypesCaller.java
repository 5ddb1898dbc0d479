/*
 * Fetches one edge's bot and visitor-type settings through its client and wraps them in a
 * VisitorTypesConfig named after that client, as a Callable that can be handed to an executor.
 */
package org.lanvaren.console.service;

import java.util.concurrent.Callable;

import org.lanvaren.client.LanvaRenClient;
import org.lanvaren.console.model.VisitorTypesConfig;
import org.lanvaren.io.GetBotsActionResponse;

/**
 * GetVisitorTypes action
 */
public class VisitorTypesCaller implements Callable<VisitorTypesConfig> {

    private LanvaRenClient fcClient;

    public VisitorTypesCaller(LanvaRenClient fcClient) {
        this.fcClient = fcClient;
    }


    @Override
    public VisitorTypesConfig call() throws Exception {
        GetBotsActionResponse botsResponse = fcClient.getBotsActionResponse();
        // A null response still yields a config carrying the client's name, with keywords and
        // rules left null.
        if (null == botsResponse) {
            return new VisitorTypesConfig(fcClient.getName(), null, null);
        }
        return new VisitorTypesConfig(fcClient.getName(), botsResponse.getBotKeywords(), botsResponse.getBotRules());
    }
}
