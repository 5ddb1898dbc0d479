/*
 * Stand-in for the LanvaRen edge library (no registry serves it): one guard rule an edge has in
 * force.
 */
package org.lanvaren.guard;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * One guard rule: what the edge does ({@code allow}, {@code block} or {@code throttle}) with the
 * requests whose path matches the pattern.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class GuardRuleEntry {

    private String action;
    private String pattern;

    GuardRuleEntry() {
    }

    public GuardRuleEntry(String action, String pattern) {
        this.action = action;
        this.pattern = pattern;
    }

    public String getAction() {
        return action;
    }

    public String getPattern() {
        return pattern;
    }
}
