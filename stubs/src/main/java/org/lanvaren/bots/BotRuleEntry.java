/*
 * Stand-in for the LanvaRen edge library (no registry serves it): one bot rule an edge has in
 * force.
 */
package org.lanvaren.bots;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/** One bot rule: the visitor type given to a request whose user agent matches the pattern. */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BotRuleEntry {

    private String visitorType;
    private String pattern;

    BotRuleEntry() {
    }

    public BotRuleEntry(String visitorType, String pattern) {
        this.visitorType = visitorType;
        this.pattern = pattern;
    }

    public String getVisitorType() {
        return visitorType;
    }

    public String getPattern() {
        return pattern;
    }
}
