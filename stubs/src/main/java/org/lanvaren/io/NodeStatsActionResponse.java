/*
 * Stand-in for the LanvaRen edge library (no registry serves it): an edge's node statistics.
 */
package org.lanvaren.io;

/** The node statistics of one edge. */
public class NodeStatsActionResponse extends ActionResponse {

    private String name;
    private long cachedAmount;

    public NodeStatsActionResponse() {
        super("node-stats");
    }

    public NodeStatsActionResponse(String name, long cachedAmount) {
        this();
        this.name = name;
        this.cachedAmount = cachedAmount;
    }

    /** The number of entries in the edge's cache. */
    public long getCachedAmount() {
        return cachedAmount;
    }
}
