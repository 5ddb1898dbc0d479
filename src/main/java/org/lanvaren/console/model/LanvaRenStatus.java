package org.lanvaren.console.model;

import org.lanvaren.io.NodeStatsActionResponse;

/**
 * <p>The status of one LanvaRen Edge as the dashboard and the cache pages show it.
 *
 * <p>`available` is false, and `cachedAmount` -1, when the edge could not be
 * reached.
 */
public class LanvaRenStatus {

    private String name;
    private String url;
    private Long cachedAmount;
    private boolean available;

    /** Takes what the edge's node statistics report. */
    public void readFrom(NodeStatsActionResponse stats) {
        this.cachedAmount = stats.getCachedAmount();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Long getCachedAmount() {
        return cachedAmount;
    }

    public void setCachedAmount(Long cachedAmount) {
        this.cachedAmount = cachedAmount;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }
}
