/*
 * Stand-in for the LanvaRen edge library (no registry serves it): the answer of a config save.
 */
package org.lanvaren.io;

/** A config save: whether the edge wrote the file, and whether it put it in force. */
public class SetConfigActionResponse extends ActionResponse {

    private boolean written;
    private boolean applied;

    public SetConfigActionResponse() {
        super("set-config");
    }

    public SetConfigActionResponse(boolean written, boolean applied) {
        this();
        this.written = written;
        this.applied = applied;
    }

    public boolean isWritten() {
        return written;
    }

    public boolean isApplied() {
        return applied;
    }
}
