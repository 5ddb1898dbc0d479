/*
 * Stand-in for the LanvaRen edge library (no registry serves it): the answer of a key dump.
 */
package org.lanvaren.io;

/** A key dump: the warmer list the edge wrote its keys into, and how many. */
public class DumpKeysActionResponse extends ActionResponse {

    private String listName;
    private long count;

    public DumpKeysActionResponse() {
        super("dump-keys");
    }

    public DumpKeysActionResponse(String listName, long count) {
        this();
        this.listName = listName;
        this.count = count;
    }

    public String getListName() {
        return listName;
    }

    public long getCount() {
        return count;
    }
}
