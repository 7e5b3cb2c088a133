/*
 * Exposes through JMX the Mongo read and write rates taken from MongoDbStatistics, the byte
 * throughput of a Catalina GlobalRequestProcessor mbean, and two clock differences. Each rate
 * getter first calls update(), which recomputes every cached figure at most once per 45 seconds,
 * so rapid polling sees the same values. getCatalinaName() looks the Catalina mbean name up lazily
 * and keeps it once found. The time-difference getters skip update() and read the synchronizers
 * directly.
 */
package com.sap.ecm.gateway.monitoring;

import com.sap.ecm.gateway.commons.mongobasic.MongoDbStatistics;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbStatistics.Info;
import com.sap.ecm.gateway.mongo.repository.EcmMongoDbSynchronizer;
import com.sap.ecm.gateway.mongo.repository.EcmServerTimeSynchronizer;

import java.lang.management.ManagementFactory;
import java.util.LinkedList;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

public class Statistics implements StatisticsMBean {
    private static Logger logger = Logger.getLogger(Statistics.class);

    /**
     * Minimum gap between two recomputations; calls inside it return the cached figures.
     */
    private static final long UPDATE_THRESHOLD_MS = 45 * 1000;

    private long lastUpdateTime = 0;

    /**
     * Last computed rates; they stay 0 until two statistics entries are available, and they keep
     * their old value when fewer than two are.
     */
    private long readsPerMinuteOnMaster;
    private long readsPerMinuteOnSlave;
    private long writesPerMinuteOnMaster;

    private MBeanServer mbs = null;
    private ObjectName catalinaNameCached;// kept once found
    private int catalinaDoNothingCount = 10;// starts at the limit so the first call looks the name up right away
    /**
     * Cumulative Catalina byte counters from the previous run, subtracted from the current totals
     * to get the bytes of one interval.
     */
    private long lastBytesSent = 0;
    private long lastBytesReceived = 0;
    /**
     * -1 means no throughput could be read yet or the last read failed.
     */
    private long mbitsReceivedPerMinute = -1;
    private long mbitsSentPerMinute = -1;

    public Statistics() {

        mbs = ManagementFactory.getPlatformMBeanServer();

    }

    /**
     * Returns the cached name, or else queries for it; after a failed lookup the next ten calls
     * return null without querying, and the call after that queries again.
     */
    private ObjectName getCatalinaName() {

        if(catalinaNameCached != null) return catalinaNameCached;

        if(catalinaDoNothingCount < 10){
            catalinaDoNothingCount++;
            return null;
        }else {
            catalinaDoNothingCount = 0;
        }

        try {
            Set<ObjectName> names = mbs.queryNames(ObjectName.getInstance("Catalina:type=GlobalRequestProcessor,name=\"http-?io-*\""),null);
            if(names == null || names.size() == 0) {
                logger.error("Did not find a Catalina GlobalRequestProcessor named http-?io-*, won't be able to retrieve Catalina metrics.");
                return null;
            }else{
                if(names.size() != 1)
                    logger.error("More than one Catalina GlobalRequestProcessor named http-?io-* found, will use the first one. (" + names + ")");
                catalinaNameCached = names.iterator().next();
                return catalinaNameCached;
            }
        }catch (Exception e) {
            logger.error("Error during referencing catalina mbeans",e);// the lookup is retried after ten further calls.
            return null;
        }
    }

    @Override
    public long getReadsPerMinuteOnMaster() {
        update();
        return readsPerMinuteOnMaster;
    }

    @Override
    public long getReadsPerMinuteOnSlave() {
        update();
        return readsPerMinuteOnSlave;
    }

    @Override
    public long getWritesPerMinuteOnMaster() {
        update();
        return writesPerMinuteOnMaster;
    }

    @Override
    public long getMBitSentPerMinute() {
        update();
        return mbitsSentPerMinute;
    }

    @Override
    public long getMBitReceivedPerMinute() {
        update();
        return mbitsReceivedPerMinute;
    }

    @Override
    public long getMBitSentPerSecond() {
        // Integer division by 60: rates under 60 Mbit per minute give 0, and the -1 marker also
        // gives 0, not -1.
        update();
        return mbitsSentPerMinute / 60;
    }

    @Override
    public long getMBitReceivedPerSecond() {
        update();
        return mbitsReceivedPerMinute / 60;
    }

    /**
     * Reads the synchronizer directly and does not go through update(), so it is not throttled.
     */
    @Override
    public long getEcmServerTimeDiffSeconds() {
        long lastTimeDiff = EcmServerTimeSynchronizer.getLastTimeDiffInSeconds();
        return lastTimeDiff;
    }

    @Override
    public long getMongoDbTimeDiffSeconds() {
        long lastTimeDiff = EcmMongoDbSynchronizer.getLastTimeDiffInSeconds();
        return lastTimeDiff;
    }

    /**
     * Synchronized so concurrent getters neither recompute the same interval twice nor interleave
     * the counter bookkeeping.
     */
    private synchronized void update() {

        long now = System.currentTimeMillis();
        long timePassed = now - lastUpdateTime;

        if(timePassed < UPDATE_THRESHOLD_MS) {
            return;
        } else {
            // Set before the work below, so a failure later in this run still waits out the full
            // threshold before the next attempt.
            lastUpdateTime = now;
        }

        // Takes the two newest entries from the end of the list; the rate spans from the older
        // one's start to the newer one's stop.
        LinkedList<Info> infos = MongoDbStatistics.getReadInfos();
        Info info = null;
        if (infos.size() > 0)
            info = infos.removeLast();
        Info infoB = null;
        if (infos.size() > 0)
            infoB = infos.removeLast();

        if (info != null && infoB != null) {

            long start = infoB.getStartTime();
            long stop = info.getStopTime();

            // Example: counts of 30 and 20 between a start and stop 60000 ms apart give (50 /
            // 60000) * 60000 = 50 reads per minute.
            readsPerMinuteOnMaster = Math.round((((double) info.getCounterMaster() + infoB.getCounterMaster()) / (stop - start)) * 60000);
            readsPerMinuteOnSlave = Math.round((((double) info.getCounterSlave() + infoB.getCounterSlave())
                    / (stop - start))
                    * 60000);
        }

        // Same two-entry calculation for writes, which only count master operations.
        infos = MongoDbStatistics.getWriteInfos();
        info = null;
        infoB = null;
        if (infos.size() > 0)
            info = infos.removeLast();
        if (infos.size() > 0)
            infoB = infos.removeLast();

        if (info != null && infoB != null) {

            long start = infoB.getStartTime();
            long stop = info.getStopTime();

            writesPerMinuteOnMaster = Math.round((((double) info.getCounterMaster() + infoB.getCounterMaster()) / (stop - start)) * 60000);
        }

        try {
            // If no name is found this is null, the attribute reads fail, and the catch below sets
            // both figures to -1.
            ObjectName catalinaName = getCatalinaName();
            long bytesReceivedAllTime = (Long)mbs.getAttribute(catalinaName, "bytesReceived");
            long bytesSentAllTime = (Long)mbs.getAttribute(catalinaName, "bytesSent");
            // Previous totals are kept for the log messages because the fields are overwritten
            // before those messages are built.
            long bytesReceivedAllTimeLastRun = lastBytesReceived;
            long bytesReceived = bytesReceivedAllTime - lastBytesReceived;
            long bytesSentAllTimeLastRun = lastBytesSent;
            long bytesSent = bytesSentAllTime - lastBytesSent;
            lastBytesReceived = bytesReceivedAllTime;
            lastBytesSent = bytesSentAllTime;
            // Scaled to one minute by the real interval: 15,728,640 bytes over 60000 ms stays
            // 15,728,640, and times 8 divided by 1024 twice gives 120 Mbit.
            long bytesReceivedPerMinute = (bytesReceived * 60000)/timePassed;
            long bytesSentPerMinute = (bytesSent * 60000)/timePassed;
            mbitsReceivedPerMinute = ((bytesReceivedPerMinute * 8) / 1024) / 1024;
            mbitsSentPerMinute = ((bytesSentPerMinute * 8) / 1024) / 1024;

            // A total lower than the previous one makes the delta and the rate negative; it is
            // logged but still published.
            if(mbitsReceivedPerMinute < 0)
                logger.error("Negative value found: mbitsReceivedPerMinute=" + mbitsReceivedPerMinute
                        + " bytesReceivedAllTime=" + bytesReceivedAllTime
                        + " bytesReceivedAllTimeLastRun=" + bytesReceivedAllTimeLastRun
                        + " bytesReceived=" + bytesReceived
                        + " lastBytesReceived=" + lastBytesReceived
                        + " bytesReceivedPerMinute=" + bytesReceivedPerMinute
                        + " now=" + now
                        + " timePassed=" + timePassed);

            if(mbitsSentPerMinute < 0)
                logger.error("Negative value found: mbitsSentPerMinute=" + mbitsSentPerMinute
                        + " bytesSentAllTime=" + bytesSentAllTime
                        + " bytesSentAllTimeLastRun=" + bytesSentAllTimeLastRun
                        + " bytesSent=" + bytesSent
                        + " lastBytesSent=" + lastBytesSent
                        + " bytesSentPerMinute=" + bytesSentPerMinute
                        + " now=" + now
                        + " timePassed=" + timePassed);

        }catch (Exception e) {
            logger.error("Could not read catalina bytesReceived/bytesSent attributes", e);
            mbitsReceivedPerMinute = -1;
            mbitsSentPerMinute = -1;
        }
    }
}
