/*
 * Holds per-process settings for main-server coordination: a server identifier fixed at
 * construction and three time buffers in milliseconds. One eagerly created instance is shared
 * through getInstance. The clock and the majority time are also read through it, so a subclass can
 * replace them.
 */
package com.sap.ecm.gateway.mongo.db;

import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbWriteAnalyzer;
import com.sap.ecm.gateway.commons.util.EcmUtilsCommands;
import com.sap.ecm.gateway.commons.util.Tracer;

import java.util.List;

import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

public class MainServerInfoContext {
    private static Logger logger = Logger.getLogger(MainServerInfoContext.class);

    private static MainServerInfoContext instance = new MainServerInfoContext();

    public static MainServerInfoContext getInstance() {
        return instance;
    }

    private String serverIdentifier = null;

    /**
     * 30 * 60 * 1000 = 1,800,000 ms, that is 30 minutes; the two buffers below work out to 5 and
     * 15 minutes.
     */
    private long blockTimeoutDuration = 30 * 60 * 1000;

    private long bufferReplicated = 60 * 5 * 1000;

    private long bufferStillValid = 60 * 15 * 1000;

    /**
     * Outside local runs, the first line of the hostname command, trimmed and prefixed with
     * "serverId-", becomes the identifier. If the run is local, the output is empty or the command
     * throws, a new ObjectId string is used instead, and that string differs on every start.
     */
    protected MainServerInfoContext() {
        // get server identifier
        try {
            if (!EcmConfig.runsLocal()) {
                List<String> result = EcmUtilsCommands.executeCommand("hostname");
                if (result.isEmpty() || result.get(0).trim().isEmpty()) {
                    Tracer.logError(logger, "server identifier result is empty", null, null, null);
                } else {
                    serverIdentifier = "serverId-" + result.get(0).trim();
                }
            }
        } catch (Exception e) {
            Tracer.logError(logger, "server identifier failure: " + e.getMessage(), e, null, null);
        }
        if (serverIdentifier == null) {
            serverIdentifier = ObjectId.get().toString();
        }
    }

    public long getBufferReplicated() {
        return bufferReplicated;
    }

    public long getBlockTimeoutDuration() {
        return blockTimeoutDuration;
    }

    public long getBufferStillValid() {
        return bufferStillValid;
    }

    public String getServerIdentifier() {
        return serverIdentifier;
    }

    public long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public Long getTimeOfLatestServerInMajority() {
        return MongoDbWriteAnalyzer.getTimeOfLatestServerInMajority();
    }
}
