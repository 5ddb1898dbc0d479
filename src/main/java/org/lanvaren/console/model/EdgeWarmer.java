package org.lanvaren.console.model;

import org.lanvaren.io.WarmerRunActionResponse;

/**
 * <p>One configured LanvaRen Edge's warm run, as that edge reports it.
 *
 * <p>`run` is null, and `available` false, when the edge could not be reached.
 */
public class EdgeWarmer {

    private final String name;
    private final String url;
    private final WarmerRunActionResponse run;

    public EdgeWarmer(String name, String url, WarmerRunActionResponse run) {
        this.name = name;
        this.url = url;
        this.run = run;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public boolean isAvailable() {
        return null != run;
    }

    public WarmerRunActionResponse getRun() {
        return run;
    }
}
