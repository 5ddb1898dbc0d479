/*
 * Stand-in for the LanvaRen edge library (no registry serves it): a warm run's state as the edge
 * reports it.
 */
package org.lanvaren.io;

/**
 * A warm run as the edge reports it: its state ({@code IDLE}, {@code RUNNING}, {@code PAUSED},
 * {@code STOPPED}, {@code DONE}), the list, the next line, the list's line count, the entries
 * warmed so far, and the pacing.
 */
public class WarmerRunActionResponse extends ActionResponse {

    private String state;
    private String list;
    private long position;
    private long totalLines;
    private long warmed;
    private long delayMs;
    private int concurrency;

    public WarmerRunActionResponse() {
    }

    public WarmerRunActionResponse(String action, String state, String list, long position,
                                   long totalLines, long warmed, long delayMs, int concurrency) {
        super(action);
        this.state = state;
        this.list = list;
        this.position = position;
        this.totalLines = totalLines;
        this.warmed = warmed;
        this.delayMs = delayMs;
        this.concurrency = concurrency;
    }

    public String getState() {
        return state;
    }

    public long getWarmed() {
        return warmed;
    }

    public long getDelayMs() {
        return delayMs;
    }
}
