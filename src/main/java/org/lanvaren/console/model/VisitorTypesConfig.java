package org.lanvaren.console.model;

import java.util.List;
import java.util.Set;

import org.lanvaren.bots.BotRuleEntry;

/**
 * <p>Visitor-type (i.e. bot) configuration fetched from one LanvaRen Edge:
 * a keyword set and a rules list.
 */
public class VisitorTypesConfig {

    private String name;
    private Set<String> config;
    private List<BotRuleEntry> rules;

    public VisitorTypesConfig(String name, Set<String> config, List<BotRuleEntry> rules) {
        this.name = name;
        this.config = config;
        this.rules = rules;
    }

    public String getName() {
        return name;
    }

    public Set<String> getConfig() {
        return config;
    }

    public List<BotRuleEntry> getRules() {
        return rules;
    }
}
