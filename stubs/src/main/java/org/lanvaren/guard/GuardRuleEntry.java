/*
 * Stand-in for the LanvaRen edge library (no registry serves it): one guard rule an edge has in
 * force.
 */
package org.lanvaren.guard;

import java.util.ArrayList;
import java.util.List;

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

    /**
     * Parses a guard rules file: one rule a line, {@code <allow|block|throttle> <path pattern>};
     * blank lines and lines starting with {@code #} are skipped.
     *
     * @throws IllegalArgumentException on a line that is not a rule
     */
    public static List<GuardRuleEntry> parse(String text) {
        List<GuardRuleEntry> rules = new ArrayList<>();
        int number = 0;
        for (String line : text.split("\n")) {
            number++;
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            String[] parts = trimmed.split("\\s+");
            if (2 != parts.length || !List.of("allow", "block", "throttle").contains(parts[0])) {
                throw new IllegalArgumentException("line " + number + " is not '<allow|block|throttle> <pattern>': " + trimmed);
            }
            rules.add(new GuardRuleEntry(parts[0], parts[1]));
        }
        return rules;
    }

    public String getAction() {
        return action;
    }

    public String getPattern() {
        return pattern;
    }
}
