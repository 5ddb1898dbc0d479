/*
 * Holds one edge string, read and written through a plain getter and setter.
 */
package org.lanvaren.console.web.controllers;

public class CacheOtherForm {

    private String edge;

    public String getEdge() {
        return edge;
    }

    public void setEdge(String edge) {
        this.edge = edge;
    }
}
