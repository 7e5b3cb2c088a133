/*
 * Holds per-server MongoDB time probes and folds them into summary flags. Each MongoDbServerTime
 * judges one server in its constructor: a probe is ok when it took at most 10 s and returned a
 * date, and its maxDiff bounds the clock offset, which is flagged above 45 s. The collection
 * constructor folds its list once into allOk, timeShiftTooLarge and the largest maxDiff with its
 * server, and records creationTime. The setters later replace values without recomputing the
 * derived flags.
 */
package com.sap.ecm.gateway.mongo.repository;

import java.util.Date;
import java.util.LinkedList;

public class MongoDbServerTimeCollection {

    private static final long MAX_REQUEST_TIME = 10000l; // 10s
    private static final long MAX_ALLOWED_DIFF = 45000l; // 45s

    
    public static class MongoDbServerTime {

        private String server;
        private long startTime;
        private long duration;
        private Date serverDate;
        /**
         * Stays -1 when the probe is not ok.
         */
        private long maxDiff = -1;
        private boolean timeShiftTooLarge = false;
        private boolean requestOk = false;
        
        public MongoDbServerTime(String server, long startTime, long duration,
                Date serverDate) {
            super();
            this.server = server;
            this.startTime = startTime;
            this.duration = duration;
            this.serverDate = serverDate;
            
            // A duration of exactly 10000 ms still counts as ok; a null date never does.
            this.requestOk = duration  <= MAX_REQUEST_TIME && serverDate != null;

            if (this.requestOk) {
                // Adds one second plus the round trip to the offset: a date 20000 ms after start
                // with a 3000 ms duration gives 24000, which is under 45000; an offset of 42000
                // gives 46000, which is too large.
                this.maxDiff = Math.abs(serverDate.getTime() - startTime) + 1000l + duration;
                if (this.maxDiff > MAX_ALLOWED_DIFF) {
                    this.timeShiftTooLarge = true;
                }
            }
            
        }
        
        public String getServer() {
            return server;
        }
        
        public long getStartTime() {
            return startTime;
        }
        
        public long getDuration() {
            return duration;
        }
        
        public Date getServerDate() {
            return serverDate;
        }
        
        public long getMaxDiff() {
            return maxDiff;
        }
        
        public boolean isRequestOk() {
            return requestOk;
        }
        
        public boolean isTimeShiftTooLarge() {
            return timeShiftTooLarge;
        }

        @Override
        public String toString() {
            return "MongoDbServerTime [server=" + server + ", startTime="
                    + new Date(startTime) + ", duration=" + duration
                    + ", serverDate=" + serverDate + ", maxDiff=" + maxDiff + ", timeShiftTooLarge="+timeShiftTooLarge+", requestOk="+requestOk+"]";
        }
    }
    
    
    private LinkedList<MongoDbServerTime> serverTimeList;
    private boolean allOk = true;
    private boolean timeShiftTooLarge = false;
    private long maxDiff = -1l;
    private String maxDiffServer = null;
    /**
     * Set at construction; logForAlerting treats a collection older than 300000 ms as stale.
     */
    private long creationTime = System.currentTimeMillis();
    
    
    public MongoDbServerTimeCollection(
            LinkedList<MongoDbServerTime> serverTimeList) {
        super();
        this.serverTimeList = serverTimeList;
        
        // A failed probe only clears allOk and is skipped for the shift and maximum checks. An
        // empty list leaves allOk true, maxDiff -1 and maxDiffServer null.
        for (MongoDbServerTime nextServerTime : serverTimeList) {
            if (!nextServerTime.isRequestOk()) {
                this.allOk = false;
            } else if (nextServerTime.isTimeShiftTooLarge()) {
                this.timeShiftTooLarge = true;
            }
            // Strict comparison, so on equal maxDiff the earlier server in the list is kept.
            if (nextServerTime.isRequestOk() && nextServerTime.getMaxDiff() > this.maxDiff) {
                this.maxDiff = nextServerTime.getMaxDiff();
                this.maxDiffServer = nextServerTime.getServer();
            }
        }
    }

    public LinkedList<MongoDbServerTime> getServerTimeList() {
        return serverTimeList;
    }

    /**
     * Replaces the list without recomputing allOk, timeShiftTooLarge or maxDiff.
     */
    public void setServerTimeList(LinkedList<MongoDbServerTime> serverTimeList) {
        this.serverTimeList = serverTimeList;
    }

    public boolean isAllOk() {
        return allOk;
    }

    /**
     * Overrides the derived flag, which isAllOk and logForAlerting then report.
     */
    public void setAllOk(boolean allOk) {
        this.allOk = allOk;
    }
    
    public boolean isTimeShiftTooLarge() {
        return timeShiftTooLarge;
    }
    
    public long getMaxDiff() {
        return maxDiff;
    }




    public String getMaxDiffServer() {
        return maxDiffServer;
    }


    public long getCreationTime() {
        return creationTime;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer("MongoDbServerTimeCollection: allOk="+allOk+", timeShiftTooLarge="+timeShiftTooLarge+", maxDiff="+maxDiff+", maxDiffServer="+maxDiffServer+", creationTime="+new Date(creationTime));
        buffer.append("\nServerTimeList: ");
        // Guards against a null list set through setServerTimeList; the constructor itself would
        // fail on one.
        if (this.serverTimeList != null) {
            for (MongoDbServerTime mongoDbServerTime : this.serverTimeList) {
                buffer.append("\n"+mongoDbServerTime.toString());
            }
        }
        return buffer.toString();
    }
}
