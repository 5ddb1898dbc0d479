/*
 * Stand-in for the LanvaRen edge library (no registry serves it): a replication's state as the
 * source edge reports it.
 */
package org.lanvaren.replication;

import org.lanvaren.io.ActionResponse;

/**
 * A replication from a source edge to a target edge: its state ({@code IDLE}, {@code RUNNING},
 * {@code DONE}, {@code CANCELLED}, {@code FAILED}), the two edges, and how many of the source's
 * entries were copied of how many.
 */
public class ReplicationResult extends ActionResponse {

    public static final String IDLE = "IDLE";
    public static final String RUNNING = "RUNNING";

    private String state = IDLE;
    private String source;
    private String target;
    private long copied;
    private long total;

    public ReplicationResult() {
        super("replication");
    }

    public ReplicationResult(String state, String source, String target, long copied, long total) {
        this();
        this.state = state;
        this.source = source;
        this.target = target;
        this.copied = copied;
        this.total = total;
    }

    public String getState() {
        return state;
    }

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }

    public long getCopied() {
        return copied;
    }

    public long getTotal() {
        return total;
    }
}
