/*
 * Every five minutes, after an initial wait, refreshes the block held for each cached repository
 * sync entry. When this server is main, it also deletes sync entries older than five days and
 * long-timed-out task blocks, at most about once a day. A failure on one entry is logged and marks
 * the run failed, but the loop continues. runOnce reports the combined result through
 * adaptStatData. Whether this server is main comes from the MainServerSynchronizer passed to the
 * constructor.
 */
package com.sap.ecm.gateway.mongo.accessors;

import com.sap.ecm.gateway.commons.mongo.MongoDbRepositorySyncHelper;
import com.sap.ecm.gateway.commons.mongo.MongoDbTaskBlockingManager;
import com.sap.ecm.gateway.commons.mongo.RepositorySyncEntryMongo;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Synchronizer;
import com.sap.ecm.server.internal.AbstractTracer;

import java.util.List;

import org.apache.log4j.Logger;

public class RepositoriesSyncEntriesSynchronizer extends Synchronizer {

    /**
     * 24 * 3600000 = 86,400,000 ms, which still fits in int arithmetic before widening to long.
     * FIVE_DAYS = 432,000,000 ms.
     */
    private static final long ONE_DAY = 24 * 3600000;
    private static final long FIVE_DAYS = 5 * ONE_DAY;
    private static Logger logger = Logger.getLogger(RepositoriesSyncEntriesSynchronizer.class);
    private static final long FIVE_MINUTES = 5 * 60 * 1000;

    /**
     * Static, so each constructor call overwrites it and every instance uses the most recently
     * passed synchronizer.
     */
    private static MainServerSynchronizer mainServerSynchonizer;
    /**
     * Starting at zero makes the first run on the main server always clean up, because the current
     * time minus zero exceeds one day.
     */
    private long lastTimeOldEntriesRemoved = 0;

    public RepositoriesSyncEntriesSynchronizer(MainServerSynchronizer mainServerSynchonizer) {
        super("RepositoriesSyncEntriesSynchronizer");
        RepositoriesSyncEntriesSynchronizer.mainServerSynchonizer = mainServerSynchonizer;
    }

    @Override
    public void run() {
        String method = "RepositoriesSyncEntriesSynchronizer.run()";
        long sleepDuration = FIVE_MINUTES;
        boolean sleepBeforeFirstRun = true;
        runLoop(method, sleepDuration, sleepBeforeFirstRun);
    }

    @Override
    public long runOnce() {
        try {
            setStartTime();
            // Cutoff for removeOld: entries older than now minus five days are deleted.
            long beforeTimeStamp = System.currentTimeMillis() - FIVE_DAYS;
            boolean success = true;
            success = udateRepositorySyncEntries(beforeTimeStamp);
            adaptStatData(!success);
            return -1;
        } catch (RuntimeException e) {
            adaptStatData(true);
            throw e;
        }
    }

    private boolean udateRepositorySyncEntries(long beforeTimeStamp) {
        boolean success = true;
        List<RepositorySyncEntryMongo> syncEntries = MongoDbRepositorySyncHelper.getCacheEntries();
        EcmContext context = null;
        for (RepositorySyncEntryMongo nextSyncEntry: syncEntries) {
            // The context is built from each entry's own tenant, so the refresh and any error log
            // use that tenant.
            context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(nextSyncEntry.getTenant());
            try {
                MongoDbRepositorySyncHelper.refreshBlockForSyncEntry(nextSyncEntry, context);
            } catch (Exception e) {
                success=false;
                AbstractTracer.logError(logger,"RepositoriesSyncEntriesSynchronizer.udateRepositorySyncEntries", e, nextSyncEntry.getRepositoryId(), context);
            }
        }
        // The cleanup runs only when this server is main and more than a day has passed.
        // throwExceptionIfNoMainServer checks again just before deleting; outside test mode its
        // exception leaves runOnce as a failure. lastTimeOldEntriesRemoved is updated only after
        // both removals return, so a failure retries on the next five-minute run.
        if (mainServerSynchonizer.isMainServer() && System.currentTimeMillis()- lastTimeOldEntriesRemoved > ONE_DAY) {
            EcmContext adminContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
            mainServerSynchonizer.throwExceptionIfNoMainServer();
            MongoDbRepositorySyncHelper.removeOld(beforeTimeStamp, adminContext);
            MongoDbTaskBlockingManager.removeLongTimedOutBlocks(adminContext);
            lastTimeOldEntriesRemoved = System.currentTimeMillis();
        }
        return success;
    }

}
