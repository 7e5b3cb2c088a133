/*
 * Caches each account's stored-data amount to answer quota questions. getFreeStorageForAccount
 * returns the configured maximum minus that amount, and getDataPerAccount returns the amount
 * itself. getAmount serves a cached StatisticsCacheAccount and recomputes it once it is older than
 * MAX_AMOUNT_DELAY. It locks on a per-account object so concurrent callers for one account compute
 * only once. Recomputation walks the account's repository config entries and each of their
 * tenants, adding a metadata and content statistics pair per tenant. Both delays are static and
 * changed through setters for every instance.
 */
package com.sap.ecm.gateway.mongo.accessors;

import com.mongodb.Mongo;
import com.sap.ecm.gateway.commons.api.TenantInfo;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbReader;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.StorageInfo;
import com.sap.ecm.gateway.content.ContentDispatcher;
import com.sap.ecm.gateway.data.api.DbStatistic;
import com.sap.ecm.gateway.data.api.RepositoryConfigEntry;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;
import com.sap.ecm.gateway.data.util.StatPair;
import com.sap.ecm.gateway.data.util.StatisticsCacheAccount;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class StatisticsCacheForQuota {


    /**
     * 5 * 60 * 1000 = 300,000 ms. Static and not final, so setMaxDbAndConfigDelay changes it for
     * all instances.
     */
    private static long MAX_DB_AND_CONFIG_DELAY = 5 * 60 * 1000 ; /// 5 minutes

    private static long MAX_AMOUNT_DELAY = 5 * 60 * 1000 ; /// 5 minutes


    /**
     * Keyed by account. Entries are replaced when stale but never removed.
     */
    private ConcurrentHashMap<String, StatisticsCacheAccount> statistics = new ConcurrentHashMap<String, StatisticsCacheAccount>();
    /**
     * Holds one lock object per account, created on first use and never removed.
     */
    private ConcurrentHashMap<String, Object> syncMap = new ConcurrentHashMap<String, Object>();



    private long getAmount(String account, EcmContext context) {
        // Double-checked creation under the syncMap lock guarantees a single lock object per
        // account. Without it, two threads could lock different objects and both recompute.
        Object syncObject = syncMap.get(account);
        if (syncObject == null) {
            synchronized (syncMap) {
                syncObject = syncMap.get(account);
                if (syncObject == null) {
                    syncObject = new Object();
                    syncMap.put(account, syncObject);
                }
            }
        }

        StatisticsCacheAccount accountStat = statistics.get(account);
        // Staleness cutoff. For example, with now = 1,000,000 and a delay of 300,000, an entry
        // created before 700,000 is recomputed.
        long statNewer = System.currentTimeMillis()-MAX_AMOUNT_DELAY;

        long dbsAndConfigNewer = System.currentTimeMillis()-MAX_DB_AND_CONFIG_DELAY;
        if ((accountStat == null) ||
                (accountStat.getCreationTime() < statNewer)) {
            synchronized(syncObject) {
                // Re-read under the lock: a thread that waited finds the fresh entry another
                // thread just stored and skips recomputing.
                accountStat = statistics.get(account);
                if ((accountStat == null) ||
                        (accountStat.getCreationTime() < statNewer) ) {
                    accountStat = computeAccountSpecificData(statNewer, dbsAndConfigNewer, account, context);
                    statistics.put(account, accountStat);
                }
            }
        }
        // If computeAccountSpecificData throws, nothing is stored and the exception reaches the
        // caller.
        return accountStat.getAmount();
    }

    public Long getFreeStorageForAccount(EcmContext context) {
        // Returns null rather than a number for a missing or blank account, or for an account in
        // the disabled-quota list. The list is null-checked before contains is called.
        if ((context.getAccount() == null) ||
                (context.getAccount().trim().isEmpty()) ||
                (EcmConfig.getAccountsWithDisabledQuota() != null && // NULL safe!!!
                 EcmConfig.getAccountsWithDisabledQuota().contains(context.getAccount())) ) {
            return null;
        }


        // A null maximum also yields null. Otherwise the result can be negative: with max 1000 and
        // amount 1200, it returns -200.
        Long maxData = EcmConfig.getMaxDataPerAccountInByte();
        if (maxData == null) {
            return null;
        }

        long amount = getAmount(context.getAccount(), context);

        return maxData-amount;


    }

    /**
     * Same account check as above, but with no disabled-quota or maximum check. It returns the
     * cached amount directly.
     */
    public Long getDataPerAccount(EcmContext context) {
        if ((context.getAccount() == null) || (context.getAccount().trim().isEmpty())) {
            return null;
        }

        return getAmount(context.getAccount(), context);

    }



    private static StatisticsCacheAccount computeAccountSpecificData(long statNewer, long dbsAndConfigNewer, String account, EcmContext context) {
        StatisticsCacheAccount result = new StatisticsCacheAccount();

        // Config entries are fetched through ConfigEntriesCache with the dbsAndConfigNewer cutoff.
        // Entries with null tenant infos, and tenants whose pair comes back null, add nothing to
        // the total.
        HashMap<String, RepositoryConfigEntry> configEntriesForAccount = ConfigEntriesCache.getConfigEntriesForAccount(dbsAndConfigNewer , account, context);
        for (RepositoryConfigEntry configEntry : configEntriesForAccount.values()) {
            if ((configEntry.getTenantInfos() != null)) {
                List<TenantInfo> tenantInfos = configEntry.getTenantInfos();
                for (TenantInfo tenantInfo : tenantInfos) {
                    StatPair nextStatPair = computeStatPair(configEntry, tenantInfo, context);
                    if (nextStatPair != null) {
                        result.add(nextStatPair);
                    }
                }
            }
        }
        return result;


    }

    private static StatPair computeStatPair(RepositoryConfigEntry configEntry, TenantInfo tenantInfo, EcmContext context) {
        // Builds a per-tenant admin context that uses the caller's user name and copies the master
        // counter from the caller's context.
        EcmContext tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithCopiedMasterCounter(tenantInfo.getTenantId(), context.getUsername(), context);
        RepositoryInfoMongo repositoryInfo = DbAndConfigAccessor.getRepositoryInfo(configEntry.getRepositoryId(), tenantContext);
        // Without repository info for this tenant, the tenant contributes no statistics.
        if (repositoryInfo == null) {
            return null;
        }

        String metaDataDbName=tenantInfo.getMetaDataDbName();

        // The casts here and below require Mongo-backed tenant info and config entries. Any other
        // implementation throws ClassCastException.
        String uuidForCollections = ((TenantInfoMongo)tenantInfo).getCollectionUuid();
        boolean repInfoTriedToLoad=false;

        Mongo mongoMaster=  EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);

        // Metadata statistics are read through the metadata master connection.
        StorageInfo stat = MongoDbReader.getStats(mongoMaster, (TenantInfoMongo)tenantInfo, true, context) ;
        boolean isMetaData = true;
        boolean storedInMongoDb = true;


        DbStatistic metaStatistic = DbStatistic.createDbStatistics(
                configEntry.getRepositoryId(), (RepositoryConfigEntryMongo)configEntry, null,
                metaDataDbName, uuidForCollections, stat, -1,
                isMetaData, storedInMongoDb, repInfoTriedToLoad);



        String contentDbName = tenantInfo.getContentDbName();
        DbStatistic contentStatistic = null;

        // Content statistics come from ContentDispatcher. storedInMongoDb is true only when the
        // repository does not use the content store.
        stat = ContentDispatcher.getStats((TenantInfoMongo)tenantInfo, repositoryInfo.getUseContentStore(), context) ;
        isMetaData = false;
        storedInMongoDb = !repositoryInfo.getUseContentStore();


        contentStatistic = DbStatistic.createDbStatistics(
                configEntry.getRepositoryId(), (RepositoryConfigEntryMongo)configEntry, null,
                contentDbName, null, stat, -1,
                isMetaData, storedInMongoDb, repInfoTriedToLoad);

        // Pairs the metadata and content statistics for one repository and tenant. The caller adds
        // the pair to the account total.
        StatPair nextStatPair = new StatPair(metaStatistic, contentStatistic);
        return nextStatPair;


    }


    /**
     * Static: the new delay applies to all instances from the next recomputation on.
     */
    public static void setMaxDbAndConfigDelay(long maxDbAndConfigDelay) {
        MAX_DB_AND_CONFIG_DELAY = maxDbAndConfigDelay;
    }


    public static void setMaxAmountDelay(long maxAmountDelay) {
        MAX_AMOUNT_DELAY = maxAmountDelay;
    }
}
