/*
 * Decides whether a repository is currently blocked for write changes. Callers use
 * throwExceptionIfRepoBlockedForChanges, which checks two configuration flags and then a cached
 * copy of the single local transport entry. The cached entry and its update time are static state
 * shared by all threads and guarded by cacheSyncObject. When the cache is more than one minute
 * old, isRepoBlockedForChanges reloads it inline, and on the first such reload it starts one
 * background thread. That thread refreshes the cache whenever it is more than 30 seconds old, so
 * callers usually find it fresh. isBlockSettingDurable reports whether more than three minutes
 * have passed since a given start time.
 */
package com.sap.ecm.gateway.clustergrouprepo.transport;

import com.sap.ecm.gateway.clustergrouprepo.RepoBlockedForChangesException;
import com.sap.ecm.gateway.clustergrouprepo.mongo.ClusterGroupRepoLocalContext;
import com.sap.ecm.gateway.clustergrouprepo.mongo.ClusterGroupRepoMongoDb;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Tracer;

import org.apache.log4j.Logger;

// Background thread
public class ClusterGroupRepoTransportBlockControl extends Thread
{
    //-------------------------------------------------------------------------

    private static Logger logger = Logger.getLogger(ClusterGroupRepoTransportBlockControl.class);

    //-------------------------------------------------------------------------

    // 1 minute
    private static final long CACHE_REFRESH_TIME =  60000l;

    //-------------------------------------------------------------------------

    private static ClusterGroupRepoTransportLocalEntriesHelper.ClusterGroupRepoTransportLocalEntry cachedEntry = null;
    /**
     * Zero means the cache has never been loaded. The first check therefore always reloads, since
     * the current time minus 0 is far above 60000.
     */
    private static long cacheUpdateTime = 0;
    /**
     * This lock guards cachedEntry, cacheUpdateTime and updateStarted; each read or write of them
     * in this class happens inside it.
     */
    private static Object cacheSyncObject = new Object();
    /**
     * Checked and set only under the lock, so at most one updater thread is started per process.
     */
    private static boolean updateStarted = false;

    //-------------------------------------------------------------------------

    private ClusterGroupRepoTransportBlockControl()
    {
        // The thread gets a fixed name so that it can be identified in thread dumps and logs.
        super("ClusterGroupRepoTransportBlockControl");
    }

    //-------------------------------------------------------------------------

    public void run()
    {
        // The loop has no exit condition; the thread runs for the life of the process.
        while(true)
        {
            // A RuntimeException is logged and the loop goes on, so one failed refresh does not
            // stop later refreshes.
            try
            {
                // 30 seconds
                EcmUtils.sleep(30000);
                
                updateCacheEntry();
            }
            catch (RuntimeException e)
            {
                Tracer.logError(logger, "ClusterGroupRepoTransportBlockControl.run: " + e.getMessage(), e, null, null);
            }
        }

    }

    //-------------------------------------------------------------------------

    public static boolean isBlockSettingDurable(long startTime)
    {
        // 3 minutes
        if ((System.currentTimeMillis() - startTime) > 180000)
            return true;
        else
            return false;
    }

    //-------------------------------------------------------------------------

    private static void updateCacheEntry()
    {
        // Only the timestamp is read under the lock. The database read that follows runs outside
        // it, so callers are not held up while the query is in progress.
        long tmpCacheUpdateTime = 0;
        synchronized (ClusterGroupRepoTransportBlockControl.cacheSyncObject)
        {
            tmpCacheUpdateTime = cacheUpdateTime;
        }

        // 30 seconds
        long currentTime = System.currentTimeMillis();
        // Example: if the cache was updated at 100000 and it is now 125000, the difference is
        // 25000, which is not above 30000, so nothing is reloaded.
        if ((currentTime - tmpCacheUpdateTime) > 30000)
        {
            ClusterGroupRepoLocalContext localClusterContext = ClusterGroupRepoMongoDb.initAndGetLocalClusterContext();
            ClusterGroupRepoTransportLocalEntriesHelper.ClusterGroupRepoTransportLocalEntry tmpEntry =
                    ClusterGroupRepoTransportLocalEntriesHelper.getEntry(localClusterContext);

            // The entry and its timestamp are written together under the lock so that readers see
            // a consistent pair. A null result from getEntry is cached as well and means nothing
            // is blocked.
            synchronized (ClusterGroupRepoTransportBlockControl.cacheSyncObject)
            {
                ClusterGroupRepoTransportBlockControl.cachedEntry = tmpEntry;
                ClusterGroupRepoTransportBlockControl.cacheUpdateTime = currentTime;
            }
        }
    }

    //-------------------------------------------------------------------------

    public static void throwExceptionIfRepoBlockedForChanges(String repositoryId)
    {
        // Both checks need the enabled flag. A repository-specific configuration flag
        // short-circuits the check, so the cache is then not consulted.
        if (EcmConfig.containsGeneralString("blockWriteRepoEnabled:enabled")
                && (EcmConfig.containsGeneralString("blockWriteRepo:" + repositoryId)
                        || isRepoBlockedForChanges(repositoryId)) )
        {
            throw new RepoBlockedForChangesException("Repository blocked for changes: " + repositoryId);
        }
    }

    //-------------------------------------------------------------------------

    private static boolean isRepoBlockedForChanges(String repositoryId)
    {
        // The whole check runs under the lock, so concurrent callers wait while one of them
        // reloads the entry.
        synchronized (ClusterGroupRepoTransportBlockControl.cacheSyncObject)
        {
            // The loop body normally runs at most once. After a reload, cacheUpdateTime equals the
            // time just read, so the next pass breaks out. If getEntry throws, the exception
            // propagates and the old timestamp is kept.
            while (true)
            {
                long currentTime = System.currentTimeMillis();
                // Example: an update made 50000 ms ago is within 60000, so the cached entry is
                // used; a timestamp of 0 forces a reload.
                if ((currentTime - ClusterGroupRepoTransportBlockControl.cacheUpdateTime) <= ClusterGroupRepoTransportBlockControl.CACHE_REFRESH_TIME) break;

                ClusterGroupRepoLocalContext localClusterContext = ClusterGroupRepoMongoDb.initAndGetLocalClusterContext();
                ClusterGroupRepoTransportBlockControl.cachedEntry = ClusterGroupRepoTransportLocalEntriesHelper.getEntry(localClusterContext);

                ClusterGroupRepoTransportBlockControl.cacheUpdateTime = currentTime;

                // The background updater is started on the first inline reload rather than at
                // class load.
                if (ClusterGroupRepoTransportBlockControl.updateStarted == false)
                {
                    ClusterGroupRepoTransportBlockControl updater = new ClusterGroupRepoTransportBlockControl();
                    updater.start();
                    ClusterGroupRepoTransportBlockControl.updateStarted = true;
                }
            }

            // The repository counts as blocked if its id matches either the source or the target
            // blocked field; a missing entry means not blocked.
            if (ClusterGroupRepoTransportBlockControl.cachedEntry != null)
                return repositoryId.equals(ClusterGroupRepoTransportBlockControl.cachedEntry.getSourceRepoBlockedForAllChanges()) ||
                        repositoryId.equals(ClusterGroupRepoTransportBlockControl.cachedEntry.getTargetRepoBlockedForAllChanges());
            else
                return false;
        }
    }

    //-------------------------------------------------------------------------

}
