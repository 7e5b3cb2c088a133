/*
 * Runs a cleanup task in a loop with a one hour sleep duration, and keeps run counts, last start
 * times and durations per server role for the status text. On the main server it walks the tenant
 * repositories named by the last write markers. It keeps a cursor in internal config so that an
 * interrupted walk resumes. For each repository it removes empty content store folders in fixed
 * time windows ending two weeks before now, saving the last finished time after each window. On
 * other servers, once the shared block is obtained, it compares the system's accounts with the
 * account info and keeps persisted records of accounts that could not be found.
 */
package com.sap.ecm.gateway.mongo.accessors;

import com.sap.ecm.gateway.commons.mongo.InternalConfigEntry;
import com.sap.ecm.gateway.commons.mongo.LastWriteMarkerMongo;
import com.sap.ecm.gateway.commons.mongo.MongoDbInternalConfigHelper;
import com.sap.ecm.gateway.commons.mongo.MongoDbLastWriteMarkerHelper;
import com.sap.ecm.gateway.commons.mongo.MongoDbTenantRepoConfigHelper;
import com.sap.ecm.gateway.commons.mongo.OneServerActiveWhenBlockWriting;
import com.sap.ecm.gateway.commons.mongobasic.ConstDbsAndCollections;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmPair;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Synchronizer;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.repositorydata.CacheInfo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;
import com.sap.ecm.gateway.mongo.db.MainServerInfoContext;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;
import com.sap.ecm.gateway.mongo.repository.SystemDao;
import com.sap.ecm.server.internal.AbstractTracer;
import com.sap.ecm.server.internal.AccountInfo;
import com.sap.ecm.server.internal.EcmInternalException;
import com.sap.ecm.server.internal.impl.AccountInfoImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.log4j.Logger;

/**
 * Runs the general cleanup: empty folder removal on the main server and the check for invalid accounts on the
 * other servers.
 */
public class GeneralCleanupSynchronizer extends Synchronizer {
    private static Logger logger = Logger.getLogger(GeneralCleanupSynchronizer.class);

    /**
     * Account lookup used by the account checks; getAccountInfoImpl fills it lazily and
     * setAccountInfoImplForTesting can replace it.
     */
    private static AccountInfo accountInfoImpl = null;

    /**
     * Static so that the static cleanup methods can check the server role; each constructor call
     * sets it, so removeEmptyFoldersInContentStore needs an instance to have been built first.
     */
    private static MainServerSynchronizer mainServerSynchonizer = null;

    /**
     * Figures for the main server path, written by executeOnMainServer and reported by
     * getStatusOfSubclass.
     */
    private int numRunsAsMaster = 0;
    private long lastRunAsMaster = 0;
    private long durationRunAsMaster = 0;

    /**
     * Same figures for the other-server path; they change only when the block was obtained.
     */
    private int numRunsAsOther = 0;
    private long lastRunAsOther = 0;
    private long durationRunAsOther = 0;

    public GeneralCleanupSynchronizer(MainServerSynchronizer mainServerSynchonizer) {
        super("EcmGeneralCleanupSynchronizer");
        GeneralCleanupSynchronizer.mainServerSynchonizer = mainServerSynchonizer;
    }

    @Override
    public void run() {
        String method = "EcmGeneralCleanupSynchronizer.run()";
        long sleepDuration = Const.HOUR; // 1 hour
        boolean sleepBeforeFirstRun = false;

        // Hands the one hour sleep and the start without an initial delay to the base class loop.
        runLoop(method, sleepDuration, sleepBeforeFirstRun);
    }

    @Override
    public long runOnce() {
        try {
            boolean failed = false;
            setStartTime();

            // Local and Cloud Foundry runtimes skip both tasks but are still recorded as
            // successful runs. A main server whose config check fails also does nothing, because
            // the last branch matches only non-main servers.
            if (EcmConfig.runsLocal() || ConstDbsAndCollections.isCloudFoundryRuntime()) {
                // NOOP
            }
            else if (mainServerSynchonizer.isMainServer()
                    && EcmConfig.containsNotGeneralString("generalCleanupStop:enabled")) {
                executeOnMainServer();
            }
            else if (!mainServerSynchonizer.isMainServer()) {
                failed = executeOtherServer();
            }

            // The main server path returns no flag, so there only a RuntimeException, handled
            // below, counts as a failure.
            adaptStatData(failed);
            // Always -1 on normal completion.
            return -1;

        }
        catch (RuntimeException e) {
            // Records the failure before rethrowing, so the statistics stay current even when the
            // run aborts.
            adaptStatData(true);
            throw e;
        }
    }

    private boolean executeOtherServer() {
        boolean failed = false;
        // The block lasts up to one day and is renewed after 20 hours; both products stay within
        // int range, e.g. 24 h is 86,400,000 ms.
        long blockTimeOut = 60 * 60 * 1000 * 24; // 1D
        long reblockTime = 60 * 60 * 1000 * 20; // 20h
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        // The account check runs only when block returns true for this server's identifier and the
        // shared key; otherwise nothing is counted and false is returned.
        if (OneServerActiveWhenBlockWriting.block(MainServerInfoContext.getInstance().getServerIdentifier(),
                "k_one_server_block_invalid_accounts", blockTimeOut, reblockTime, context)) {
            numRunsAsOther++;
            lastRunAsOther = System.currentTimeMillis();
            long startTime = System.currentTimeMillis();
            try {
                Tracer.logWarning(logger, "Identify not existing accounts started", null);
                List<InvalidAccountEntry> failedAccounts = new LinkedList<InvalidAccountEntry>();
                // Entries checked within reblockTime minus one minute (71,940,000 ms) are not
                // looked up again, so a run about 20 h later rechecks them.
                failed = findNotExistingAccounts(reblockTime - 60 * 1000, failedAccounts, context);
                Tracer.logWarning(logger, "Identify not existing accounts finished - number of invalid accounts: "
                        + failedAccounts.size(), null);
                // Accounts found invalid more than five times are only logged; nothing is removed
                // here.
                int numOfChecks = 5;
                for (InvalidAccountEntry invalidAccountEntry : failedAccounts) {
                    if (invalidAccountEntry.getNumberOfChecks() > numOfChecks) {
                        Tracer.logWarning(logger, "Invalid account checked more than " + numOfChecks + " times: "
                                + invalidAccountEntry, null);
                    }

                }
            }
            finally {
                // Recorded in finally, so a check that throws still updates the duration.
                durationRunAsOther = System.currentTimeMillis() - startTime;
            }

        }
        return failed;

    }

    private void executeOnMainServer() {

        numRunsAsMaster++;
        lastRunAsMaster = System.currentTimeMillis();
        long startTime = System.currentTimeMillis();
        try {
            // Waits 5 s between tenant repositories and does not collect them, so the returned
            // list is null and is ignored.
            removeEmptyFoldersInContentStore(5000, false);
        }
        finally {
            durationRunAsMaster = System.currentTimeMillis() - startTime;
        }

    }

    /**
     * Identifies accounts of the system that are unknown to the account info and removes stored invalid account
     * entries of accounts that no longer exist in the system.
     */
    public static boolean findNotExistingAccounts(long updateInterval,
            Collection<InvalidAccountEntry> failedAccounts, EcmContext context) {
        // Returns true if any account check or removal threw; each failure is logged and the
        // remaining accounts are still processed.
        boolean failed = false;

        Set<String> accounts = SystemDao.getInstance().getAccounts(context);

        // Stored entries keyed by account; each system account is taken out of this map as it is
        // handled, so what remains belongs to accounts no longer in the system.
        HashMap<String, InvalidAccountEntry> invalidAccountEntries = InvalidAccountEntryHelper
                .getInvalidAccountEntries(context);

        AccountInfo domainDbClient = getAccountInfoImpl();

        for (String account : accounts) {
            // Null when the account has no stored entry, which makes handleStatisticsAccount look
            // it up.
            InvalidAccountEntry invalidAccountEntry = invalidAccountEntries.remove(account);
            try {
                handleStatisticsAccount(account, invalidAccountEntry, domainDbClient, updateInterval, failedAccounts,
                        context);
            }
            catch (Exception e) {
                Tracer.logError(logger, "account check failed for account " + account + ": " + e.getMessage(), e,
                        null, null);
                failed = true;
            }
        }

        // Example: stored entries for a, b and c with system accounts a and b leave only c here,
        // and its record is deleted.
        for (InvalidAccountEntry invalidAccountEntry : invalidAccountEntries.values()) {
            try {
                InvalidAccountEntryHelper.remove(invalidAccountEntry, context);
            }
            catch (Exception e) {
                Tracer.logError(logger,
                        "removal of invalid account failed " + invalidAccountEntry.getAccount() + ": " + e.getMessage(),
                        e, null, null);
                failed = true;
            }
        }

        return failed;
    }

    /**
     * Reads the field once into a local, so the null check and the return use the same value.
     */
    private static AccountInfo getAccountInfoImpl() {
        AccountInfo tmp = accountInfoImpl;
        if (tmp == null) {
            tmp = AccountInfoImpl.getInstance();
            // possibly repeated assignment is o.k. 
            accountInfoImpl = tmp;
        }
        return tmp;
    }

    /**
     * Replaces the lookup used by later checks; passing null makes the next getAccountInfoImpl
     * fall back to AccountInfoImpl.getInstance().
     */
    public static void setAccountInfoImplForTesting(AccountInfo accountInfoImpl) {
        GeneralCleanupSynchronizer.accountInfoImpl = accountInfoImpl;
    }

    /** Checks an account if necessary and stores, updates or removes its invalid account entry.
     * 
     * @param account
     * @param invalidAccountEntry
     * @param domainDbClient
     * @param updateInterval
     * @param failedAccounts 
     * @param context  
     * @throws EcmInternalException
     */
    private static void handleStatisticsAccount(String account, InvalidAccountEntry invalidAccountEntry,
            AccountInfo domainDbClient, long updateInterval, Collection<InvalidAccountEntry> failedAccounts,
            EcmContext context) throws EcmInternalException {
        // Null or blank account names are skipped without a lookup or any change to an entry.
        if (account == null || account.trim().isEmpty()) {
            return;
        }

        // Looks up the account only if it has no entry yet or its last check is older than
        // updateInterval; with a 20 h interval, an entry checked 10 h ago is left unchanged and is
        // not added to failedAccounts.
        if (invalidAccountEntry == null
                || System.currentTimeMillis() - invalidAccountEntry.getLastCheckTime() > updateInterval) {
            AccountInfo.Account accountInfo = domainDbClient.getAccountInfo(account);
            // An account that is found again has its invalid record deleted.
            if (accountInfo != null) {
                if (invalidAccountEntry != null) {
                    InvalidAccountEntryHelper.remove(invalidAccountEntry, context);
                }
            }
            else {
                // A missing account gets a new record with one check, or its record is replaced by
                // one with a raised count and a last check time of now; either way it is reported
                // through failedAccounts.
                if (invalidAccountEntry == null) {
                    invalidAccountEntry = new InvalidAccountEntry(account);
                    InvalidAccountEntryHelper.insert(invalidAccountEntry, context);
                    failedAccounts.add(invalidAccountEntry);
                }
                else {
                    invalidAccountEntry = InvalidAccountEntry.getUpdatedEntry(invalidAccountEntry);
                    InvalidAccountEntryHelper.update(invalidAccountEntry, context);
                    failedAccounts.add(invalidAccountEntry);
                }
            }

        }
    }

    /**
     * main methode of the empty folder cleanup with repositories following in a list
     * @param delayBetweenTenantRepos
     * @param collectTenantRepos
     */
    public static List<EcmPair<String, String>> removeEmptyFoldersInContentStore(long delayBetweenTenantRepos,
            boolean collectTenantRepos) {
        // Stays null unless collectTenantRepos is set.
        List<EcmPair<String, String>> result = null;

        if (collectTenantRepos) {
            result = new LinkedList<EcmPair<String, String>>();
        }

        // Resumes from the stored cursor if an earlier walk did not finish.
        InternalConfigEntry workingTenantRepo = fetchAndSetInitialWorkingTenantRepo();

        while (workingTenantRepo != null) {
            // The role check runs before a repository is cleaned and again before the stored
            // cursor is advanced.
            mainServerSynchonizer.throwExceptionIfNoMainServer();
            // The values are repository id, tenant id and marker object id, in the order the fetch
            // methods build them.
            String repId = workingTenantRepo.getValues().get(0); // repository id
            String tenantId = workingTenantRepo.getValues().get(1); // tenant id
            if (collectTenantRepos) {
                EcmPair<String, String> entry = new EcmPair<String, String>(repId, tenantId);
                result.add(entry);

            }

            // Failures inside the repository cleanup are logged there and do not stop the walk.
            cleanTenantRepo(repId, tenantId);

            mainServerSynchonizer.throwExceptionIfNoMainServer();
            // Returns null after the last marker, which deletes the cursor and ends the loop.
            workingTenantRepo = fetchAndSetNextWorkingTenantRepo(workingTenantRepo);
            // The sleep also follows the last repository.
            EcmUtils.sleep(delayBetweenTenantRepos);
        }
        return result;
    }

    /**
     * Returns the stored working tenant repository or, if none is stored, creates and stores it from the first
     * last write marker.
     * The values of the entry are repository id, tenant id and object id of the next last write marker.
     */
    private static InternalConfigEntry fetchAndSetInitialWorkingTenantRepo() {
        EcmContext adminContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        InternalConfigEntry workingTenantRepo = null;
        // If several entries match, only the first one is used.
        List<InternalConfigEntry> entries = MongoDbInternalConfigHelper.getEntries(
                "n_empty_folder", "k_working_tenant_repo", null,
                adminContext);

        if (entries != null && !entries.isEmpty()) {

            workingTenantRepo = entries.get(0);
        }
        else {
            Holder<String> nextObjectIdHolder = new Holder<String>();
            // A null object id asks for the first marker; the holder receives the object id kept
            // at index 2 for the next fetch.
            LastWriteMarkerMongo fetchNextById = MongoDbLastWriteMarkerHelper.fetchNextById(null, nextObjectIdHolder,
                    adminContext);
            // With no marker at all the result stays null, so the walk does nothing and nothing is
            // stored.
            if (fetchNextById != null) {
                List<String> values = new ArrayList<String>();
                values.add(fetchNextById.getRepositoryId());// index 0
                values.add(fetchNextById.getTenant());// index 1
                values.add(nextObjectIdHolder.getValue());// fixed index = 2;
                workingTenantRepo = new InternalConfigEntry("n_empty_folder",
                        "k_working_tenant_repo", values);
                MongoDbInternalConfigHelper.insert(workingTenantRepo, adminContext);
            }
        }

        return workingTenantRepo;
    }

    /**
     * gets next tenant repo record of last write markers based on last record object Id and set it if found
     * @param workingTenantRepo 
     */
    private static InternalConfigEntry fetchAndSetNextWorkingTenantRepo(InternalConfigEntry workingTenantRepo) {
        EcmContext adminContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        Holder<String> nextObjectIdHolder = new Holder<String>();
        String objectId = workingTenantRepo.getValues().get(2);// fixed index = 2;
        // The stored object id is the starting point for fetching the following marker.
        LastWriteMarkerMongo fetchNextById = MongoDbLastWriteMarkerHelper.fetchNextById(objectId, nextObjectIdHolder,
                adminContext);
        if (fetchNextById != null) {
            List<String> values = new ArrayList<String>();
            values.add(fetchNextById.getRepositoryId());// index 0
            values.add(fetchNextById.getTenant());// index 1
            values.add(nextObjectIdHolder.getValue());// fixed index = 2;
            workingTenantRepo = new InternalConfigEntry("n_empty_folder",
                    "k_working_tenant_repo", values);
            // The cursor is saved before that repository is cleaned, so a restart continues with
            // it.
            MongoDbInternalConfigHelper.update(workingTenantRepo, adminContext);
        }
        else {
            // After the last marker the cursor is deleted, so the next walk starts again at the
            // first marker.
            MongoDbInternalConfigHelper.remove(workingTenantRepo, adminContext);
            workingTenantRepo = null;
        }
        return workingTenantRepo;
    }

    /**
     * called from the tenants in the repository loop, cleans with the default interval and time border and logs
     * failures
     * @param repositoryId
     * @param tenantId
     */
    private static void cleanTenantRepo(String repositoryId, String tenantId) {
        try {
            // Both constants fit in int: 21,600,000 ms and 1,209,600,000 ms.
            long cleanupInterval = 6 * 60 * 60 * 1000; // 6 hours
            long securityTimeBorder = 2 * 7 * 24 * 60 * 60 * 1000; // 2 weeks
            long currentTime = System.currentTimeMillis();
            // Only time earlier than now minus two weeks is cleaned.
            long until = currentTime - securityTimeBorder;
            cleanTenantRepo(repositoryId, tenantId, cleanupInterval, until, false);
        }
        catch (RuntimeException e) {
            // A RuntimeException is logged with the repository and tenant and then swallowed, so
            // the walk goes on to the next repository.
            EcmContext tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenantId);
            AbstractTracer.logError(logger, "cleaning empty folders failed", e, repositoryId, tenantContext);
        }
    }

    /**
     * Removes empty folders in the content store for a given repository and tenant.
     * Stores the latest cleaned date, starts from last finished date.
     * Searches on interval basis.
     * @param repositoryId
     * @param tenantId
     * @param cleanupInterval time interval (in milliseconds) for one cleanup run used for searching.
     * @param until time stamp (in milliseconds) where to stop searching.
     * @param returnIntervals
     */
    public static List<EcmPair<Long, Long>> cleanTenantRepo(String repositoryId, String tenantId, long cleanupInterval,
            long until, boolean returnIntervals) {
        List<EcmPair<Long, Long>> result = null;

        if (returnIntervals) {
            result = new LinkedList<EcmPair<Long, Long>>();
        }

        EcmContext tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenantId);
        RepositoryDao repDao = RepositoryDao.getRepositoryDao(tenantContext, repositoryId);
        CacheInfo cacheInfo = null;
        try {
            // A repository not configured for the tenant is logged and yields null, even when
            // intervals were requested.
            cacheInfo = repDao.getCacheInfo();
        }
        catch (CmisObjectNotFoundException e) {
            Tracer.logInfo(logger, "GeneralCleanupSynchronizer: tenant repo not configured", e, repositoryId, false,
                    tenantContext);
            return null;
        }
        TenantInfoMongo tenantInfo = cacheInfo.getTenantInfo();
        RepositoryInfoMongo repositoryInfo = cacheInfo.getRepInfo();
        // Repositories that do not use the content store are skipped; the result stays empty, or
        // null.
        if (repositoryInfo.getUseContentStore()) {
            List<InternalConfigEntry> entries = MongoDbTenantRepoConfigHelper.getEntries(repositoryInfo, tenantInfo,
                    "n_empty_folder", "k_finished_time", null,
                    tenantContext);

            InternalConfigEntry lastFinishedTimeEntry = null;
            if (entries != null && !entries.isEmpty()) {
                lastFinishedTimeEntry = entries.get(0);
            }
            else {
                // With no stored finished time, cleaning starts at the repository's first write
                // time; a value of zero or less means nothing is stored or cleaned.
                long firstWriteTimeStamp = repDao.getFirstWriteTimeStamp();
                if (firstWriteTimeStamp > 0) {
                    lastFinishedTimeEntry = new InternalConfigEntry("n_empty_folder",
                            "k_finished_time", new Long(firstWriteTimeStamp).toString());
                    MongoDbTenantRepoConfigHelper.insert(repositoryInfo, tenantInfo, lastFinishedTimeEntry,
                            tenantContext);
                }

            }
            if (lastFinishedTimeEntry != null) {
                Tracer.logInfo(logger,
                        "GeneralCleanupSynchronizer: start cleaning repo " + repositoryId + " with tenant: " + tenantId);

                // The stored value is parsed as milliseconds; non-numeric text throws
                // NumberFormatException.
                long lastFinishedTimeStamp = Long.parseLong(lastFinishedTimeEntry.getValue());
                // Example: finished time T, a 6 h interval and until at T+20h give the windows T
                // to T+6h, T+6h to T+12h and T+12h to T+18h; T+24h is not below until, so the rest
                // waits for a later run.
                while (lastFinishedTimeStamp + cleanupInterval < until) {
                    if (returnIntervals) {
                        result.add(new EcmPair<Long, Long>(lastFinishedTimeStamp, lastFinishedTimeStamp
                                + cleanupInterval));
                    }
                    Date startDate = new Date(lastFinishedTimeStamp);
                    Date untilDate = new Date(lastFinishedTimeStamp + cleanupInterval);
                    repDao.cleanEmptyFoldersInContentStore(startDate, untilDate);
                    Tracer.logInfo(logger, "GeneralCleanupSynchronizer: cleaning repo " + repositoryId
                            + " with tenant: " + tenantId + " in interval from " + startDate + " until " + untilDate
                            + " with success");
                    // The finished time is saved after each window, so a run that fails midway
                    // later restarts at the first window not yet done.
                    lastFinishedTimeStamp += cleanupInterval;

                    lastFinishedTimeEntry = new InternalConfigEntry("n_empty_folder",
                            "k_finished_time", new Long(lastFinishedTimeStamp).toString());
                    MongoDbTenantRepoConfigHelper.update(repositoryInfo, tenantInfo, lastFinishedTimeEntry,
                            tenantContext);
                }
                Tracer.logInfo(logger, "GeneralCleanupSynchronizer: finished cleaning repo " + repositoryId
                        + " with tenant: " + tenantId);
            }
        }
        return result;
    }

    @Override
    protected String getStatusOfSubclass() {
        // Reports both sets of figures; last run times are formatted as dates, and durations are
        // raw milliseconds.
        return RETURN_L1 + "Base Numbers Master: " + "numRunsAsMaster: " + numRunsAsMaster + " - lastRunAsMaster: "
                + EcmUtils.formatDate(lastRunAsMaster) + " - durationRunAsMaster: " + durationRunAsMaster + RETURN_L1
                + "Base Numbers Other: " + "numRunsAsOther: " + numRunsAsOther + " - lastRunAsOther: "
                + EcmUtils.formatDate(lastRunAsOther) + " - durationRunAsOther: " + durationRunAsOther;
    }

}
