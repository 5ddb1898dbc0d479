/*
 * Fetches the guard rules through one client and pairs them with the client's name; any exception
 * from the client escapes call uncaught.
 */
package org.lanvaren.console.service;

import java.util.concurrent.Callable;

import org.lanvaren.client.LanvaRenClient;
import org.lanvaren.console.model.GuardRulesConfig;

/**
 * Task that fetches the guard rules from one LanvaRen Edge.
 */
public class GuardRulesCaller implements Callable<GuardRulesConfig>{

    private LanvaRenClient fcClient;

    public GuardRulesCaller(LanvaRenClient fcClient) {
        this.fcClient = fcClient;
    }

    @Override
    public GuardRulesConfig call() throws Exception {
        return new GuardRulesConfig(fcClient.getName(), fcClient.getGuardRules());
    }
}
