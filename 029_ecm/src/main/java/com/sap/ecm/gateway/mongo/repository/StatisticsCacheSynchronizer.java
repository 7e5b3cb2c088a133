/*
 * Keeps a process-wide cache of per-repository, per-tenant database statistics and refreshes it on
 * each run of the inherited loop. Each run reads the repository configuration, the basic
 * statistics for all configured entries and the stored statCache collection, then fills in the
 * size figures. On the main server it also reads the last-write markers, recomputes and stores
 * each outdated statCache entry, and deletes statCache and marker records for tenants no longer
 * configured. On other servers it only copies the stored sizes. The finished list and its
 * per-account grouping are published in static fields for the getters, after which the main server
 * may post metering data. Step durations are measured in static fields and copied to the "last"
 * fields shown in the status text.
 */
package com.sap.ecm.gateway.mongo.repository;

import com.mongodb.Mongo;
import com.sap.ecm.gateway.commons.api.TenantInfo;
import com.sap.ecm.gateway.commons.mongo.InternalConfigEntry;
import com.sap.ecm.gateway.commons.mongo.LastWriteMarkerMongo;
import com.sap.ecm.gateway.commons.mongo.MongoDbInternalConfigHelper;
import com.sap.ecm.gateway.commons.mongo.MongoDbLastWriteMarkerHelper;
import com.sap.ecm.gateway.commons.mongo.MongoDbStatCacheHelper;
import com.sap.ecm.gateway.commons.mongo.StatCacheEntryMongo;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbReader;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.StorageInfo;
import com.sap.ecm.gateway.commons.util.Synchronizer;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.content.ContentDispatcher;
import com.sap.ecm.gateway.data.api.DbStatistic;
import com.sap.ecm.gateway.data.repositorydata.CacheInfo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;
import com.sap.ecm.gateway.data.util.StatPair;
import com.sap.ecm.gateway.mongo.accessors.MainServerSynchronizer;
import com.sap.ecm.server.internal.EcmMetering;
import com.sap.ecm.server.internal.impl.EcmMeteringImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.log4j.Logger;

public class StatisticsCacheSynchronizer extends Synchronizer {

    /**
     * Shared by every Tracer call in this class.
     */
    private static Logger logger = Logger.getLogger(StatisticsCacheSynchronizer.class);

    /**
     * 12*60*60*1000 = 43,200,000 ms, which fits in an int; the no-argument updateStatisticsCache
     * passes it as randomAddDelay.
     */
    private static final int TWELVE_HOURS = 12 * 60 * 60 * 1000;  // milliseconds

    /**
     * 24*60*60*1000 = 86,400,000 ms; the product is computed in int and widened, and it fits
     * without overflow; passed as longDelay.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000;  // milliseconds

    /**
     * Replaced by a new list in each successful updateStatisticsCache run, not filled in place, so
     * getStatisticFromCache hands out a list built by a single run; static, so all instances share
     * it.
     */
    private static List<DbStatistic> STAT_DATA = new ArrayList<DbStatistic>();

    /**
     * Holds only the statistics whose repository id matched the argument of the most recent
     * getStatisticFromCacheForTenants call.
     */
    private static List<DbStatistic> STAT_DATA_BY_REPO = new ArrayList<DbStatistic>();

    /**
     * Account to statistics map built from STAT_DATA by toAccountStatList and replaced right after
     * STAT_DATA in the same run.
     */
    private static HashMap<String, List<DbStatistic>> STAT_DATA_BY_ACC = new HashMap<String, List<DbStatistic>>();

    /**
     * Tenant grouping for the repository last asked for in getStatisticFromCacheForTenants;
     * returned unchanged by that method when STAT_DATA is null.
     */
    private static HashMap<String, List<DbStatistic>> STAT_DATA_BY_TEN = new HashMap<String, List<DbStatistic>>();

    /**
     * Static and shared by all instances: only the one-argument constructor sets it, yet runOnce,
     * both cleanup methods and updateStatCacheEntry call it. An instance built with the
     * no-argument constructor therefore depends on a value set through another instance.
     */
    private static MainServerSynchronizer mainServerSynchonizer = null;

    // durations of the individual update steps, reported in the status:

    private static long lastDurationGetRepConfig = 0;

    /**
     * Each duration field first holds a start time and is then overwritten with the elapsed
     * milliseconds. The lastDuration copies are taken only at the end of a completed
     * updateStatisticsCache, so a run that throws leaves the status showing the previous run.
     */
    private static long durationGetRepConfig = 0;

    private static long lastDurationFetchLastWriteMarker = 0;

    private static long durationFetchLastWriteMarker = 0;

    private static long lastDurationFetchStatCache = 0;

    private static long durationFetchStatCache = 0;

    private static long lastDurationGetStatNoStorageInfo = 0;

    private static long durationGetStatNoStorageInfo = 0;

    private static long lastDurationUpdateCache = 0;

    private static long durationUpdateCache = 0;

    private static long lastDurationGetRepinfo = 0;

    /**
     * durationGetRepinfo, durationInsertStat, durationMetaDataStat and durationContentStat are
     * sums over all entries of one run. They are reset to zero in updateStatCacheAndStatistics and
     * added to in updateStatCacheEntry.
     */
    private static long durationGetRepinfo = 0;

    private static long lastDurationInsertStat = 0;

    private static long durationInsertStat = 0;

    private static long lastDurationMetaDataStat = 0;

    private static long durationMetaDataStat = 0;

    private static long lastDurationContentStat = 0;

    private static long durationContentStat = 0;

    /**
     * Leaves mainServerSynchonizer as it is; see the field comment.
     */
    public StatisticsCacheSynchronizer() {
        super("EcmStatisticsCacheSynchronizer");
    }

    /**
     * Assigns the static field, so it also changes what every other instance uses.
     */
    public StatisticsCacheSynchronizer(MainServerSynchronizer mainServerSynchonizer) {
        super("EcmStatisticsCacheSynchronizer");
        StatisticsCacheSynchronizer.mainServerSynchonizer = mainServerSynchonizer;
    }

    @Override
    public void run() {
        final String method = "StatisticsCacheSynchronizer.run()";
        // The statistics refresh time from configuration is handed to the inherited runLoop
        // together with the false first-run flag.
        final long sleepDuration = EcmConfig.getStatisticsRefreshTime();
        final boolean sleepBeforeFirstRun = false;
        runLoop(method, sleepDuration, sleepBeforeFirstRun);
    }

    /**
     * Calls the update method and records the outcome via adaptStatData.
     */
    @Override
    public long runOnce() {
        // The start time is set before the update. The outcome is reported through adaptStatData:
        // false after success, true after a RuntimeException, which is rethrown so the caller
        // still sees the failure. The method always returns -1.
        try {
            setStartTime();
            // The main-server role is read once here and passed down; the write steps further down
            // check it again through throwExceptionIfNoMainServer right before writing.
            update(mainServerSynchonizer.isMainServer());
            adaptStatData(false);
        } catch (final RuntimeException e) {
            adaptStatData(true);
            throw e;
        }
        return -1;
    }

    private static List<DbStatistic> update(final boolean isMainServer) {
        // The cache is refreshed first because postMeteringData reads STAT_DATA, so metering gets
        // the figures of this run.
        final List<DbStatistic> result = updateStatisticsCache(isMainServer);
        postMeteringDataFromSynchronizer(isMainServer);
        return result;
    }

    public static List<DbStatistic> updateStatisticsCache(final boolean isMainServer) {
        // Fixed values for the periodic path: 600000 ms as lastWriteMarkerDelay, then ONE_DAY and
        // TWELVE_HOURS.
        final List<DbStatistic> result = updateStatisticsCache(isMainServer, 600000L,
            StatisticsCacheSynchronizer.ONE_DAY, StatisticsCacheSynchronizer.TWELVE_HOURS);
        return result;
    }

    private static void postMeteringDataFromSynchronizer(boolean isMainServer) {
        // Metering is posted only from the main server, only when the configuration does not
        // report a local run, and only when the configuration check below holds.
        if (isMainServer && !EcmConfig.runsLocal()) {
            if (EcmConfig.containsNotGeneralString("statCacheSynchronizerDisable:enabled")) {
                final EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
                final List<InternalConfigEntry> entries = MongoDbInternalConfigHelper.getEntries(
                    "n_stat_cache", "k_stat_cache", null, context);
                // The stored value is read as epoch milliseconds; with no stored entry it stays 0.
                // A value that cannot be parsed raises NumberFormatException, which runOnce
                // records as a failure and rethrows.
                long lastUpdateTime = 0;
                if (!entries.isEmpty()) {
                    lastUpdateTime = Long.parseLong(entries.get(0).getValue());
                }
                final long currentTime = System.currentTimeMillis();
                // StatisticsCacheDateModule decides whether metering is due; a null result skips
                // both storing the time and posting.
                final Long updateTime = StatisticsCacheDateModule.getUpdateTime(currentTime, lastUpdateTime);
                if (updateTime != null) {
                    // The stored value is the current time, not updateTime; the entry is inserted
                    // on first use and updated after that. It is written before posting, so if
                    // postMeteringData throws, the new time is already stored.
                    final InternalConfigEntry newEntry = new InternalConfigEntry(
                        "n_stat_cache", "k_stat_cache",
                        (new Long(currentTime)).toString());
                    if (entries.isEmpty()) {
                        MongoDbInternalConfigHelper.insert(newEntry, context);
                    } else {
                        MongoDbInternalConfigHelper.update(newEntry, context);
                    }
                    // post metering data for the computed update time
                    postMeteringData(new Date(updateTime));
                }
            }
        }
    }


    /**
     * Calculates the statistics data from MongoDB,
     * builds up the STAT_DATA list
     * and the map of STAT_DATA per account.
     * @return list with DbStatistic
     */
    public static List<DbStatistic> updateStatisticsCache(final boolean isMainServer, final long lastWriteMarkerDelay,
            final long longDelay, final int randomAddDelay) {
        // One admin context is used for every read and write of this run.
        final EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();

        // get the configuration entries
        durationGetRepConfig = System.currentTimeMillis();
        final HashMap<String, RepositoryConfigEntryMongo> configEntryMap = SystemDao.getInstance()
                .findAllRepositoryConfigEntriesAsMap(context);
        // Runs inside the configuration timing, so its cost is part of lastDurationGetRepConfig.
        adaptNumberOfMixedDbs(isMainServer, context, configEntryMap);
        durationGetRepConfig = System.currentTimeMillis() - durationGetRepConfig;

        // Returns repository id mapped to tenant mapped to StatPair, with sizes already filled in
        // from the statCache entries.
        final HashMap<String, HashMap<String, StatPair>> statPairMap = updateStatisticsCache(configEntryMap, isMainServer,
            lastWriteMarkerDelay, longDelay, randomAddDelay, context);

        // The nested map is flattened into one list, then grouped by account.
        final List<DbStatistic> result = StatPair.toStatList(statPairMap);
        final HashMap<String, List<DbStatistic>> accountStatMap = toAccountStatList(result);

        // Publishing happens only after all steps have finished, so a failure earlier leaves the
        // previous list and map in place.
        STAT_DATA = result;
        STAT_DATA_BY_ACC = accountStatMap;

        // On a non-main server durationFetchLastWriteMarker is not measured again, so the value
        // from an earlier main-server run is copied.
        lastDurationGetRepConfig = durationGetRepConfig;
        lastDurationFetchLastWriteMarker = durationFetchLastWriteMarker;
        lastDurationFetchStatCache = durationFetchStatCache;
        lastDurationGetStatNoStorageInfo = durationGetStatNoStorageInfo;
        lastDurationUpdateCache = durationUpdateCache;
        lastDurationGetRepinfo = durationGetRepinfo;
        lastDurationInsertStat = durationInsertStat;
        lastDurationMetaDataStat = durationMetaDataStat;
        lastDurationContentStat = durationContentStat;

        return result;
    }

    private static void adaptNumberOfMixedDbs(final boolean isMainServer, final EcmContext context,
            final HashMap<String, RepositoryConfigEntryMongo> configEntryMap) {
        // Errors are logged and swallowed so that a failure here does not stop the statistics
        // refresh.
        try {
            if (isMainServer) {
                final int numOfTenantRepos = countTenantRepos(configEntryMap);
                final SystemDao systemDao = SystemDao.getInstance();
                systemDao.adaptNumberOfMixedDbs(numOfTenantRepos, context);
            }
        } catch (RuntimeException e) {
            Tracer.logError(logger, "Error adopting number of mixed dbs", e, null, context);
        }
    }

    /**
     * Adds up the tenant list sizes of all config entries, and null maps, entries or lists count
     * as zero. Example: entries with 3 tenants, a null list, and 2 tenants give 5.
     */
    private static int countTenantRepos(final HashMap<String, RepositoryConfigEntryMongo> configEntryMap) {
        int result = 0;
        if (configEntryMap != null) {
            final Collection<RepositoryConfigEntryMongo> values = configEntryMap.values();
            if (values != null) {
                for (final RepositoryConfigEntryMongo repositoryConfigEntryMongo : values) {
                    if (repositoryConfigEntryMongo != null) {
                        final List<TenantInfo> tenantInfos = repositoryConfigEntryMongo.getTenantInfos();
                        if (tenantInfos != null) {
                            result += tenantInfos.size();
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Statistics with a null account are dropped, and each account list keeps the input order.
     * Example: [a1/acc1, a2/acc2, a3/acc1] gives acc1 to [a1, a3] and acc2 to [a2].
     */
    private static HashMap<String, List<DbStatistic>> toAccountStatList(final List<DbStatistic> statistics) {
        final HashMap<String, List<DbStatistic>> result = new HashMap<String, List<DbStatistic>>();
        for (final DbStatistic nextStatistic : statistics) {
            final String account = nextStatistic.getAccount();
            if (account != null) {
                List<DbStatistic> accountList = result.get(account);
                if (accountList == null) {
                    accountList = new ArrayList<DbStatistic>();
                    result.put(account, accountList);
                }
                accountList.add(nextStatistic);
            }
        }

        return result;
    }

    private static HashMap<String, HashMap<String, StatPair>> updateStatisticsCache(
            final HashMap<String, RepositoryConfigEntryMongo> configEntryMap,
            final boolean isMainServer, final long lastWriteMarkerDelay, final long longDelay, final int randomAddDelay,
            final EcmContext context) {

        // The statCache collection is read on every server, while the last-write markers are read
        // only on the main server.
        durationFetchStatCache = System.currentTimeMillis();
        final HashMap<String, HashMap<String, StatCacheEntryMongo>> statCacheEntriesMongo = MongoDbStatCacheHelper
                .fetchAllAsMap(context);
        durationFetchStatCache = System.currentTimeMillis() - durationFetchStatCache;

        final HashMap<String, HashMap<String, StatPair>> result;

        if (isMainServer) {
            durationFetchLastWriteMarker = System.currentTimeMillis();
            final HashMap<String, HashMap<String, LastWriteMarkerMongo>> markerMap = MongoDbLastWriteMarkerHelper
                    .fetchAllAsMap(context);
            durationFetchLastWriteMarker = System.currentTimeMillis() - durationFetchLastWriteMarker;

            // With the marker map, outdated entries are recomputed and written; passing null on
            // other servers turns this into a read-only copy of stored sizes.
            result = updateStatCacheAndStatistics(configEntryMap, statCacheEntriesMongo, markerMap, lastWriteMarkerDelay,
                longDelay, randomAddDelay, context);

            final HashMap<String, Set<String>> repTenantsMap = RepositoryConfigEntryMongo
                    .extractRepositoryTenantsMap(configEntryMap, context);

            // Cleanup runs after the update and uses the configured repository-to-tenants map, so
            // only records of tenants absent from the configuration are deleted.
            cleanupStatCache(statCacheEntriesMongo, repTenantsMap, context);
            cleanupLastWriteMarkerCollection(repTenantsMap, markerMap, context);
        } else {
            result = updateStatCacheAndStatistics(configEntryMap, statCacheEntriesMongo, null, lastWriteMarkerDelay, longDelay,
                randomAddDelay, context);
        }

        return result;
    }

    /**
     * Iterates over the in-memory snapshot and deletes only in the database, so the map is not
     * changed while it is being iterated. The main-server role is checked before each delete.
     */
    private static void cleanupStatCache(
            final HashMap<String, HashMap<String, StatCacheEntryMongo>> statCacheEntriesMongo,
            final HashMap<String, Set<String>> repTenantsMap, final EcmContext context) {

        // remove old statCache entries from the statCache collection:
        for (final String repositoryId : statCacheEntriesMongo.keySet()) {
            final HashMap<String, StatCacheEntryMongo> tenantMap = statCacheEntriesMongo.get(repositoryId);
            for (final String tenant : tenantMap.keySet()) {
                boolean isInConfig = false;
                final Set<String> tenants = repTenantsMap.get(repositoryId);
                if (tenants != null && tenants.contains(tenant)) {
                    isInConfig = true;
                }
                if (!isInConfig) {
                    mainServerSynchonizer.throwExceptionIfNoMainServer();
                    MongoDbStatCacheHelper.delete(repositoryId, tenant, context);
                }
            }
        }
    }

    private static HashMap<String, HashMap<String, StatPair>> updateStatCacheAndStatistics(
            final HashMap<String, RepositoryConfigEntryMongo> configEntryMap,
            final HashMap<String, HashMap<String, StatCacheEntryMongo>> statCacheEntriesMongo,
            final HashMap<String, HashMap<String, LastWriteMarkerMongo>> markerMap,
            final long lastWriteMarkerDelay,  final long longDelay, final int randomAddDelay,
            final EcmContext context) {

        durationGetStatNoStorageInfo = System.currentTimeMillis();
        // Storage sizes are not computed here; they come from the statCache entries in the loop
        // below.
        final boolean addStorageSizeInfo = false;
        final List<DbStatistic> statWithoutStorageInfo = SystemDao.getInstance().getStatisticsForConfigEntries(
            configEntryMap.values(), addStorageSizeInfo, context);
        final HashMap<String, HashMap<String, StatPair>> statPairMap = StatPair.buildStatPairMap(statWithoutStorageInfo);
        durationGetStatNoStorageInfo = System.currentTimeMillis() - durationGetStatNoStorageInfo;

        durationUpdateCache = System.currentTimeMillis();
        // Resets the per-run sums before updateStatCacheEntry adds to them.
        durationGetRepinfo = 0;
        durationInsertStat = 0;
        durationMetaDataStat = 0;
        durationContentStat = 0;

        for (final String repositoryId : statPairMap.keySet()) {
            final HashMap<String, StatPair> tenantStatPairMap = statPairMap.get(repositoryId);
            for (final String tenant : tenantStatPairMap.keySet()) {
                final StatPair statPair = tenantStatPairMap.get(tenant);
                StatCacheEntryMongo statCacheEntry = null;
                // get the current statCache entry from the database:
                final HashMap<String, StatCacheEntryMongo> tenantStatCacheEntries = statCacheEntriesMongo.get(repositoryId);
                // A missing cached entry is replaced by a new one carrying only repository id and
                // tenant. It reaches the database only if updateStatCacheEntry stores it.
                if (tenantStatCacheEntries != null && tenantStatCacheEntries.get(tenant) != null) {
                    statCacheEntry = tenantStatCacheEntries.get(tenant);
                } else {
                    statCacheEntry = new StatCacheEntryMongo();
                    statCacheEntry.setRepositoryId(repositoryId);
                    statCacheEntry.setTenant(tenant);
                }
                // set size in statistics object:
                final DbStatistic metaDataStat = statPair.getMetaDataStat();
                final DbStatistic contentStat = statPair.getContentStat();

                // Runs only on the main server, where markerMap is not null.
                if (markerMap != null) {
                    updateStatCacheEntry(markerMap, statCacheEntry, metaDataStat, contentStat, lastWriteMarkerDelay,
                            longDelay, randomAddDelay, context);
                }

                // Amounts are copied after the possible recompute, so freshly stored sizes are
                // used; a statistic without metadata or content part is left as it is.
                if (metaDataStat != null) {
                    metaDataStat.setAmount(statCacheEntry.getMetaDataSize(), statCacheEntry.getNumOfMetaObjects());
                }
                if (contentStat != null) {
                    contentStat.setAmount(statCacheEntry.getContentSize());
                }
            }
        }
        durationUpdateCache = System.currentTimeMillis() - durationUpdateCache;

        return statPairMap;
    }

    /**
     * Refreshes a single statCache entry (metadata size and content size) if it is outdated
     * and stores it in the database.
     */
    public static void updateStatCacheEntry(
            final HashMap<String, HashMap<String, LastWriteMarkerMongo>> markerMap,
            final StatCacheEntryMongo statCacheEntry, final DbStatistic metaDataStat, final DbStatistic contentStat,
            final long lastWriteMarkerDelay, final long longDelay, final int randomAddDelay, final EcmContext context) {

        // Repository id and tenant of the entry are the lookup key in the marker map.
        final String repositoryId = statCacheEntry.getRepositoryId();
        final String tenant = statCacheEntry.getTenant();

        // Checked before the marker insert below, which is the first write this method can make.
        mainServerSynchonizer.throwExceptionIfNoMainServer();

        LastWriteMarkerMongo lastWriteMarker = null;

        // A missing marker is inserted into the database for this repository and tenant, and an
        // in-memory marker with the same keys is used for the check.
        final HashMap<String, LastWriteMarkerMongo> tenantMarkerMap = markerMap.get(repositoryId);
        if (tenantMarkerMap != null && tenantMarkerMap.get(tenant) != null) {
            lastWriteMarker = tenantMarkerMap.get(tenant);
        } else {
            lastWriteMarker = new LastWriteMarkerMongo();
            lastWriteMarker.setRepositoryId(repositoryId);
            lastWriteMarker.setTenant(tenant);
            MongoDbLastWriteMarkerHelper.insert(repositoryId, tenant, context);
        }

        // Entry is updated if it has never been computed or if the last recorded write operation happened less
        // than 1200000 milliseconds before the last statCache update (or after it).
        final boolean outdated = statCacheEntry.getTimestamp() == 0
                || (statCacheEntry.getTimestamp() - lastWriteMarker.getTimestamp()) < 1200000L;

        // Worked example: entry timestamp 10,000,000 and marker 9,000,000 differ by 1,000,000,
        // which is under 1,200,000, so the entry is recomputed; with a marker of 8,000,000 the
        // difference is 2,000,000 and the stored sizes are kept.
        if (outdated) {
            // Without a metadata statistic no sizes are computed, but the entry still gets a new
            // timestamp and is stored.
            if (metaDataStat != null) {
                // The tenant context is derived from the admin context by copying its master
                // counter, and the repository DAO is opened with it.
                final EcmContext tenantContext = EcmConfigForMongoDbMaster
                        .getAdminContextWithCopiedMasterCounter(statCacheEntry.getTenant(), context);
                final RepositoryDao repDao = RepositoryDao.getRepositoryDao(
                    tenantContext, statCacheEntry.getRepositoryId());

                CacheInfo cacheInfo = null;
                // On these two exceptions a warning is logged and the method returns without
                // storing, so the entry keeps its old timestamp and stays outdated for the next
                // run.
                try {
                    cacheInfo = repDao.getCacheInfo();
                } catch (CmisObjectNotFoundException e) {
                    Tracer.logWarning(logger, new StringBuilder("updateStatCacheEntry failed:").append(e.getMessage()).toString(),
                        e, repDao.getRepositoryId(), repDao.getContext());
                    return;
                } catch (CmisInvalidArgumentException e) {
                    Tracer.logWarning(logger, new StringBuilder("updateStatCacheEntry failed:").append(e.getMessage()).toString(),
                        e, repDao.getRepositoryId(), repDao.getContext());
                    return;
                }
                final TenantInfoMongo tenantInfo = cacheInfo.getTenantInfo();

                long startTime = System.currentTimeMillis();
                // Metadata sizes are read from the master connection only.
                final Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);

                // Gives the data size and object count stored for this tenant.
                StorageInfo stats = MongoDbReader.getStats(mongoMaster, tenantInfo, true, context);
                durationMetaDataStat += (System.currentTimeMillis() - startTime);
                statCacheEntry.setMetaDataSize(stats.getDataSize());
                statCacheEntry.setNumOfMetaObjects(stats.getNumOfObjects());
                // fetch content statistics:
                if (contentStat != null) {
                    // The Boolean has three states, and only null is resolved from the repository
                    // info as the inverse of its content-store flag; that lookup is timed as
                    // durationGetRepinfo.
                    Boolean storedInMongoDb = contentStat.isStoredInMongoDb();
                    if (storedInMongoDb == null) {  // if not set so far, derive it from the repository info
                        startTime = System.currentTimeMillis();
                        final RepositoryInfoMongo repositoryInfo = cacheInfo.getRepInfo();
                        durationGetRepinfo += (System.currentTimeMillis() - startTime);
                        storedInMongoDb = !repositoryInfo.getUseContentStore();
                    }

                    startTime = System.currentTimeMillis();
                    // The negated flag tells the dispatcher to read from the content store instead
                    // of the database; only the data size is kept.
                    stats = ContentDispatcher.getStats(tenantInfo, !storedInMongoDb, context);
                    durationContentStat += (System.currentTimeMillis() - startTime);
                    statCacheEntry.setContentSize(stats.getDataSize());
                }
            }

            // store updated statCache entry in the database:
            statCacheEntry.setTimestamp(System.currentTimeMillis());

            // The role is checked again because the size reads above can take long, and only then
            // is the entry written.
            mainServerSynchonizer.throwExceptionIfNoMainServer();
            final long startTime = System.currentTimeMillis();
            // Each write is timed and added to durationInsertStat.
            MongoDbStatCacheHelper.insert(statCacheEntry, context);
            durationInsertStat += (System.currentTimeMillis() - startTime);
        }
    }

    /**
     * Same rule as cleanupStatCache, applied to markers: a marker whose repository and tenant pair
     * is absent from the configuration is deleted, with the role checked before each delete.
     */
    private static void cleanupLastWriteMarkerCollection(final HashMap<String, Set<String>> repTenantsMap,
            final HashMap<String, HashMap<String, LastWriteMarkerMongo>> markerMap, final EcmContext context) {
        // remove old lastWriteMarker entries from the lastWriteMarker collection:
        for (final HashMap<String, LastWriteMarkerMongo> nextTenantMap : markerMap.values()) {
            for (final LastWriteMarkerMongo lastWriteMarkerMongo : nextTenantMap.values()) {
                boolean isInConfig = false;
                final Set<String> tenants = repTenantsMap.get(lastWriteMarkerMongo.getRepositoryId());
                if (tenants != null && tenants.contains(lastWriteMarkerMongo.getTenant())) {
                    isInConfig = true;
                }
                if (!isInConfig) {
                    mainServerSynchonizer.throwExceptionIfNoMainServer();
                    MongoDbLastWriteMarkerHelper.delete(lastWriteMarkerMongo.getRepositoryId(), lastWriteMarkerMongo.getTenant(),
                        context);
                }
            }
        }
    }

    /**
     * Records a write for the context's tenant. On the next main-server run, a marker newer than
     * the entry timestamp minus 1,200,000 ms makes that entry be recomputed.
     */
    public static void storeLastWriteMarker(final String repositoryId, final EcmContext context) {
        storeLastWriteMarker(repositoryId, context.getTenant(), context);
    }

    private static void storeLastWriteMarker(final String repositoryId, final String tenant, final EcmContext context) {
        MongoDbLastWriteMarkerHelper.insert(repositoryId, tenant, context);
    }

    /**
     * Returns the last updated STATISTICS list of all Accounts
     * @return the STAT_DATA is a List of DbStatistic
     */
    public static List<DbStatistic> getStatisticFromCache() {
        return STAT_DATA;
    }

    /**
     * Returns the statistics by a given account from the cached data
     * @param account
     * @return the list of Statistics (DbStatistics) by account
     */
    public static List<DbStatistic> getStatisticFromCache(final String account) {
        // Returns null for an account without statistics; otherwise the list held in the current
        // map.
        return STAT_DATA_BY_ACC.get(account);
    }

    /**
     * Refreshes the cache and returns the statistics by given repository as a Map per tenant.
     *
     * @param repositoryId
     * @return tenant statistics from the cached data for a given repository ID
     */
    public HashMap<String, List<DbStatistic>> getStatisticFromCacheForTenants(final String repositoryId) {

        // Runs a complete update in the caller's thread before reading STAT_DATA, and any
        // RuntimeException from runOnce reaches the caller.
        this.runOnce();

        // Each call builds its own list and map, so calls running at the same time do not mix
        // each other's results.
        final List<DbStatistic> statData = STAT_DATA;
        HashMap<String, List<DbStatistic>> result = STAT_DATA_BY_TEN;
        if (statData != null) {
            final List<DbStatistic> statDataByRepo = new ArrayList<DbStatistic>();
            for (final DbStatistic dbStat : statData) {
                // Compares through each statistic's repository id, so a null repositoryId argument
                // matches nothing.
                if (dbStat.getRepositoryId().equals(repositoryId)) {
                    statDataByRepo.add(dbStat);
                }
            }
            STAT_DATA_BY_REPO = statDataByRepo;
            result = toTenantStatList(statDataByRepo);
            STAT_DATA_BY_TEN = result;
        }
        return result;
    }

    /**
     * Same grouping as toAccountStatList but keyed by tenant, and statistics with a null tenant
     * are dropped.
     */
    private static HashMap<String, List<DbStatistic>> toTenantStatList(final List<DbStatistic> statistics) {
        final HashMap<String, List<DbStatistic>> result = new HashMap<String, List<DbStatistic>>();
        for (final DbStatistic nextStatistic : statistics) {
            final String tenant = nextStatistic.getTenant();
            if (tenant != null) {
                List<DbStatistic> tenantList = result.get(tenant);
                if (tenantList == null) {
                    tenantList = new ArrayList<DbStatistic>();
                    result.put(tenant, tenantList);
                }
                tenantList.add(nextStatistic);
            }
        }

        return result;
    }

    public static Set<String> getAccountsInCache() {
        // Reads the field once, and the returned key set belongs to that map, so a later update
        // that replaces the map does not change it.
        final HashMap<String, List<DbStatistic>> tmp = STAT_DATA_BY_ACC;
        if (tmp != null) {
            return tmp.keySet();
        }
        return null;
    }

    @Override
    protected String getStatusOfSubclass() {

        // Only the lastDuration values are shown, in milliseconds, split into two lines by
        // RETURN_L1.
        return new StringBuilder(String.valueOf(RETURN_L1))
                .append("Durations: lastDurationGetRepConfig: ")
                    .append(lastDurationGetRepConfig)
                .append(" - lastDurationFetchStatCache: ")
                    .append(lastDurationFetchStatCache)
                .append(" - lastDurationFetchLastWriteMarker: ")
                    .append(lastDurationFetchLastWriteMarker)
                .append(" - lastDurationGetStatNoStorageInfo: ")
                    .append(lastDurationGetStatNoStorageInfo)
                .append(" - lastDurationUpdateCache: ")
                    .append(lastDurationUpdateCache)
                .append(RETURN_L1)
                .append("Durations Update Cache: lastDurationGetRepinfo: ")
                    .append(lastDurationGetRepinfo)
                .append(" - lastDurationMetaDataStat: ")
                    .append(lastDurationMetaDataStat)
                .append(" - lastDurationContentStat: ")
                    .append(lastDurationContentStat)
                .append(" - lastDurationInsertStat: ")
                    .append(lastDurationInsertStat)
                .toString();
    }

    /**
     * Posts the currently published STAT_DATA under the given timestamp, so it must run after the
     * cache has been refreshed.
     */
    private static void postMeteringData(Date timestamp) {
        EcmMetering metering = EcmMeteringImpl.getInstance();
        final List<DbStatistic> statisticFromCache = StatisticsCacheSynchronizer.getStatisticFromCache();
        metering.postStatisticsData(timestamp, statisticFromCache, false);
    }

}
