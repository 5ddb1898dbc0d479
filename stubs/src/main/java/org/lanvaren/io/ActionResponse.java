/*
 * Stand-in for the LanvaRen edge library (no registry serves it): the base answer of every edge
 * action, carried as JSON both on the edge's wire and in the console's own JSON answers.
 */
package org.lanvaren.io;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The answer of one edge action: the action's name, {@code OK} or {@code ERROR}, and why.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ActionResponse {

    public static final String OK = "OK";
    public static final String ERROR = "ERROR";

    private String action;
    private String responseStatus = OK;
    private String errorDescription;

    public ActionResponse() {
    }

    public ActionResponse(String action) {
        this.action = action;
    }

    /** Marks this answer refused, with the reason. */
    @SuppressWarnings("unchecked")
    public <T extends ActionResponse> T refuse(String reason) {
        this.responseStatus = ERROR;
        this.errorDescription = reason;
        return (T) this;
    }

    public String getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(String responseStatus) {
        this.responseStatus = responseStatus;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }
}
