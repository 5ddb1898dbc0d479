/*
 * Builds the console's edge scope from configuration: each configured edge URL is paired with the
 * one configured API key, and the keyed edges are appended after them. Every principal gets that
 * same scope, and edge editing is always allowed.
 */
package org.lanvaren.console.service;

import java.util.ArrayList;
import java.util.List;

import org.lanvaren.console.auth.ConsoleEdgeScope;
import org.lanvaren.console.auth.ConsolePrincipal;
import org.lanvaren.console.auth.EdgeScope;

/**
 * The {@link ConsoleEdgeScope} built from configuration: every configured edge URL
 * plus the keyed-edge list, for all principals alike.
 *
 * <p>Plain edge URLs share one API key - see
 * {@link LanvarenService#configuredApiKey()}.
 */
public final class ConfiguredEdgeScope implements ConsoleEdgeScope {

    public static final String ID = "console";

    private final LanvarenService lanvarenService;

    public ConfiguredEdgeScope(LanvarenService lanvarenService) {
        this.lanvarenService = lanvarenService;
    }

    @Override
    public EdgeScope scopeFor(ConsolePrincipal who) {
        // The principal is ignored, so every caller, signed in or not, is scoped to all configured
        // edges.
        return everyEdge();
    }

    @Override
    public EdgeScope everyEdge() {
        String apiKey = lanvarenService.configuredApiKey();
        List<EdgeScope.Edge> edges = new ArrayList<>();
        for (String url : lanvarenService.configuredEdgeURLs()) {
            // Null URLs are skipped; the keyed edges that follow are appended as returned, with no
            // such check.
            if (null != url) {
                edges.add(new EdgeScope.Edge(url, apiKey));
            }
        }
        edges.addAll(lanvarenService.configuredKeyedEdges());
        return EdgeScope.of(ID, edges);
    }

    @Override
    public boolean edgeEditing() {
        return true;
    }
}
