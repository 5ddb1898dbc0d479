/*
 * Stand-in for the LanvaRen edge library (no registry serves it): the bot keywords and rules an
 * edge has in force.
 */
package org.lanvaren.io;

import java.util.List;
import java.util.Set;

import org.lanvaren.bots.BotRuleEntry;

/** The bot keywords and bot rules one edge has in force. */
public class GetBotsActionResponse extends ActionResponse {

    private Set<String> botKeywords;
    private List<BotRuleEntry> botRules;

    public GetBotsActionResponse() {
        super("get-bots");
    }

    public GetBotsActionResponse(Set<String> botKeywords, List<BotRuleEntry> botRules) {
        this();
        this.botKeywords = botKeywords;
        this.botRules = botRules;
    }

    public Set<String> getBotKeywords() {
        return botKeywords;
    }

    public List<BotRuleEntry> getBotRules() {
        return botRules;
    }
}
