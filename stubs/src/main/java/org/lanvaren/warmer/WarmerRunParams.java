/*
 * Stand-in for the LanvaRen edge library (no registry serves it): the parameters of a warm run.
 */
package org.lanvaren.warmer;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A warm run: the warmer list to walk, the mode and client type it reports, the key base each
 * line is appended to, the delay between entries, the concurrency and the line to resume from.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class WarmerRunParams {

    private String list;
    private String mode;
    private String keyBase;
    private String clientType;
    private long delayMs;
    private int concurrency = 1;
    private long resumeFromLine;

    public String getList() {
        return list;
    }

    public void setList(String list) {
        this.list = list;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getKeyBase() {
        return keyBase;
    }

    public void setKeyBase(String keyBase) {
        this.keyBase = keyBase;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public long getDelayMs() {
        return delayMs;
    }

    public void setDelayMs(long delayMs) {
        this.delayMs = delayMs;
    }

    public int getConcurrency() {
        return concurrency;
    }

    public void setConcurrency(int concurrency) {
        this.concurrency = concurrency;
    }

    public long getResumeFromLine() {
        return resumeFromLine;
    }

    public void setResumeFromLine(long resumeFromLine) {
        this.resumeFromLine = resumeFromLine;
    }
}
