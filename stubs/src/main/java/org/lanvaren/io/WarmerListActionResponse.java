/*
 * Stand-in for the LanvaRen edge library (no registry serves it): the answer of a warmer list
 * action.
 */
package org.lanvaren.io;

import java.util.List;
import java.util.Map;

/**
 * A warmer list action: the lists an edge keeps (name to line count), or one list with its
 * sha256, line count and (grep-filtered) lines.
 */
public class WarmerListActionResponse extends ActionResponse {

    private Map<String, Long> lists;
    private String name;
    private String sha256;
    private long lineCount;
    private List<String> lines;

    public WarmerListActionResponse() {
    }

    public WarmerListActionResponse(String action) {
        super(action);
    }

    public WarmerListActionResponse lists(Map<String, Long> lists) {
        this.lists = lists;
        return this;
    }

    public WarmerListActionResponse list(String name, String sha256, long lineCount, List<String> lines) {
        this.name = name;
        this.sha256 = sha256;
        this.lineCount = lineCount;
        this.lines = lines;
        return this;
    }

    public Map<String, Long> getLists() {
        return lists;
    }

    public String getSha256() {
        return sha256;
    }

    public List<String> getLines() {
        return lines;
    }
}
