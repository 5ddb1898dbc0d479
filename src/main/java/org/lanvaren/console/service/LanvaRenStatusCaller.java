/*
 * Builds a LanvaRenStatus for one edge from its node stats, marking it available only when the
 * stats call returns non-null without throwing.
 */
package org.lanvaren.console.service;

import java.util.concurrent.Callable;

import org.lanvaren.client.LanvaRenClient;
import org.lanvaren.console.model.LanvaRenStatus;
import org.lanvaren.io.NodeStatsActionResponse;

/**
 * Task that calls a LanvaRen Edge in asynchronous mode.
 */
public class LanvaRenStatusCaller implements Callable<LanvaRenStatus>{

    private LanvaRenClient fcClient;

    public LanvaRenStatusCaller(LanvaRenClient fcClient) {
        this.fcClient = fcClient;
    }

    @Override
    public LanvaRenStatus call() throws Exception {
        LanvaRenStatus fcStatus = new LanvaRenStatus();
        fcStatus.setName(fcClient.getName());
        fcStatus.setUrl(fcClient.getLanvaRenURL());
        // When the stats are null or the call throws before readFrom runs, the status keeps this
        // -1.
        fcStatus.setCachedAmount(-1L);
        boolean available = true;
        try {
            NodeStatsActionResponse stats = fcClient.getNodeStatsActionResponse();
            if(null != stats){
                fcStatus.readFrom(stats);
            } else {
                available = false;
            }
        } catch (Throwable ex){
            available = false;
            ex.printStackTrace();
        }
        fcStatus.setAvailable(available);
        return fcStatus;
    }
}
