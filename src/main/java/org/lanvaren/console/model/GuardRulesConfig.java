package org.lanvaren.console.model;

import java.util.List;

import org.lanvaren.guard.GuardRuleEntry;

/**
 * <p>Guard rules fetched from one LanvaRen Edge, as a list of typed entries.
 */
public class GuardRulesConfig {

    private String name;
    private List<GuardRuleEntry> config;

    public GuardRulesConfig(String name, List<GuardRuleEntry> config) {
        this.name = name;
        this.config = config;
    }

    public String getName() {
        return name;
    }

    public List<GuardRuleEntry> getConfig() {
        return config;
    }
}
