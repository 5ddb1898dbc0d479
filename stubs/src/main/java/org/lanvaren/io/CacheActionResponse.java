/*
 * Stand-in for the LanvaRen edge library (no registry serves it): the answer of a purge or an
 * index backup.
 */
package org.lanvaren.io;

/** A purge or an index backup: how many entries it touched and, for a backup, the file written. */
public class CacheActionResponse extends ActionResponse {

    private long entries;
    private String file;

    public CacheActionResponse() {
    }

    public CacheActionResponse(String action, long entries, String file) {
        super(action);
        this.entries = entries;
        this.file = file;
    }

    public long getEntries() {
        return entries;
    }

    public String getFile() {
        return file;
    }
}
