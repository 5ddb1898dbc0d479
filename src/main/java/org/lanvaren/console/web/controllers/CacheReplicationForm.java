/*
 * Holds a source edge and a target edge string, each with a plain getter and setter.
 */
package org.lanvaren.console.web.controllers;

public class CacheReplicationForm {

    /**
     * Setters accept any value, including null or two equal edges.
     */
    private String sourceEdge;
    private String targetEdge;

    public String getSourceEdge() {
        return sourceEdge;
    }

    public void setSourceEdge(String sourceEdge) {
        this.sourceEdge = sourceEdge;
    }

    public String getTargetEdge() {
        return targetEdge;
    }

    public void setTargetEdge(String targetEdge) {
        this.targetEdge = targetEdge;
    }
}
