/*
 * Periodically checks each tenant repository that uses HANA full text search for indexing errors,
 * entries left unindexed and a stale full text sync date, and can clear entries whose error codes
 * allow it. runOnce runs only when HANA is configured, this server is the main server and the
 * general system info contains "ftProblemsMon:enabled". It calls the static monitorAll, which
 * walks the full-text config entries and their tenants and hands each HANA full text tenant to
 * monitorTenantRepo, which runs the queries, reports and may call removeErrorDocuments. Counters
 * and timings gather in a RuntimeInfo; the last one is kept for the status text. The static
 * MainServerSynchronizer must be set through the one-argument constructor before runOnce or
 * monitorAll run, since both call it.
 */
package com.sap.ecm.gateway.mongo.fulltext;

import com.sap.ecm.gateway.cmis.services.MongoService;
import com.sap.ecm.gateway.commons.api.CommandPrinter;
import com.sap.ecm.gateway.commons.api.TenantInfo;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Synchronizer;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.api.RepositoryConfigEntry;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;
import com.sap.ecm.gateway.fulltext.PersistenceUtils;
import com.sap.ecm.gateway.hana.FullTextErrorEntry;
import com.sap.ecm.gateway.hana.FullTextErrors;
import com.sap.ecm.gateway.hana.FullTextQueueStates;
import com.sap.ecm.gateway.hana.HanaPersistenceMonitor;
import com.sap.ecm.gateway.mongo.accessors.MainServerSynchronizer;
import com.sap.ecm.gateway.mongo.db.MongoDbMetaDataIndexer;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;
import com.sap.ecm.gateway.mongo.repository.SystemDao;
import com.sap.ecm.server.internal.AbstractTracer;

import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.log4j.Logger;

/**
 * this synchronizer is to check for problems with HANA full text indexing
 * 
 */
public class HanaProblemSynchronizer extends Synchronizer {

    /**
     * Collects counters and summed durations in milliseconds for one monitoring pass; runOnce
     * creates a new one for each pass, so nothing carries over between runs.
     */
    public static class RuntimeInfo {
        private int counterFullTextRepos = 0;
        private int counterRepos = 0;
        private int counterTenantRepos = 0;
        private long getConfigEntriesTime = 0;
        private long fullTextErrorsTime = 0;
        private long notIndexedTime = 0;
        private int errors = 0;
        /**
         * Set by removeErrorDocuments as soon as a batch of removable error entries is found, even
         * if none of them is updated; runOnce uses it to choose a short sleep.
         */
        private boolean errorsRemoved = false;

        /**
         * Adds counts in batches: monitorAll keeps local counters and flushes them here for each
         * progress line and once at the end.
         */
        public void add(int tmpCounterRepos, int tmpCounterTenantRepos, int tmpCounterFullText) {
            counterRepos += tmpCounterRepos;
            counterTenantRepos += tmpCounterTenantRepos;
            counterFullTextRepos += tmpCounterFullText;
        }

        public int getCounterFullTextRepos() {
            return counterFullTextRepos;
        }

        public int getCounterRepos() {
            return counterRepos;
        }

        public int getCounterTenantRepos() {
            return counterTenantRepos;
        }

        public void addGetConfigEntriesTime(long duration) {
            getConfigEntriesTime += duration;
        }

        public void addFullTextErrorsTime(long duration) {
            fullTextErrorsTime += duration;
        }

        public void addNotIndexedTime(long duration) {
            notIndexedTime += duration;
        }

        public long getGetConfigEntriesTime() {

            return getConfigEntriesTime;
        }

        public long getFullTextErrorsTime() {

            return fullTextErrorsTime;
        }

        public long getNotIndexedTime() {

            return notIndexedTime;
        }

        public void addError() {
            errors++;
        }

        public int getErrors() {

            return errors;
        }

        /**
         * @return the errorsRemoved
         */
        public boolean isErrorsRemoved() {

            return errorsRemoved;
        }

        /**
         * @param errorsRemoved the errorsRemoved to set
         */
        public void setErrorsRemoved(boolean errorsRemoved) {

            this.errorsRemoved = errorsRemoved;
        }
    }

    /**
     * 5 * 3600 * 1000 = 18,000,000 ms; the product fits in int before widening to long.
     * monitorTenantRepo reports a tenant repository when its full text sync date is older than
     * this.
     */
    private static final long MAX_SYNC_DELAY = 5 * 3600 * 1000; // 5
                                                                // hours

    private static final long MAX_SLEEP_TIME = 5 * 60 * 1000; 
    
    
    private static Logger logger = Logger.getLogger(HanaProblemSynchronizer.class);

    /**
     * Replaced after each completed monitoring pass and read only by getStatusOfSubclass.
     */
    private RuntimeInfo lastRuntimeInfo = new RuntimeInfo();

    /**
     * Value returned by runOnce: 100 after errors were removed, then doubled on later runs, and -1
     * once doubling would reach MAX_SLEEP_TIME. If the gating condition in runOnce fails, the
     * previous value is returned unchanged.
     */
    private long sleepTimeToReturn = -1;
    
    /**
     * Static, so the last constructed instance that passed one decides it for all instances and
     * for the static monitorAll.
     */
    private static MainServerSynchronizer mainServerSynchonizer;

    public HanaProblemSynchronizer() {
        super("HanaProblemSynchronizer");
    }

    public HanaProblemSynchronizer(MainServerSynchronizer mainServerSynchonizer) {
        super("HanaProblemSynchronizer");
        HanaProblemSynchronizer.mainServerSynchonizer = mainServerSynchonizer;
    }

    /**
     * Passes runLoop the five-minute MAX_SLEEP_TIME as sleep duration and asks it to sleep before
     * the first run.
     */
    @Override
    public void run() {
        String method = "HanaProblemSynchronizer.run()";
        long sleepDuration = MAX_SLEEP_TIME; // in milli seconds
        boolean sleepBeforeFirstRun = true;
        runLoop(method, sleepDuration, sleepBeforeFirstRun);
    }

    /**
     * Records statistics around one pass; a RuntimeException is counted as a failure and rethrown
     * so the caller still sees it.
     */
    @Override
    public long runOnce() {
        try {
            // start stat measurement
            setStartTime();
            boolean success = true;
            // All three conditions must hold; otherwise nothing is monitored and success stays
            // true.
            if (PersistenceUtils.isHanaConfigured() && mainServerSynchonizer.isMainServer()
                    && EcmConfig.getGeneralSystemInfoFromCache().containsGeneralString("ftProblemsMon:enabled")) {
                // Null bounds are passed straight to the HANA queries, so errors and the start of
                // the not-indexed range are left open; only the not-indexed end is fixed, at three
                // hours before now.
                Long startTimeErrors = null;
                Long endTimeErrors = null;
                Long startTimeNotIndexed = null;
                // subtract 3 hours from current time:
                Long endTimeNotIndexed = System.currentTimeMillis() - 3 * 3600 * 1000;
                // A null printer selects the automated mode: results go to the log, the main
                // server is rechecked per tenant, and removable errors may be cleared.
                CommandPrinter ecmCommandPrinter = null;
                RuntimeInfo runtimeInfo = new RuntimeInfo();
                success = monitorAll(startTimeErrors, endTimeErrors, startTimeNotIndexed, endTimeNotIndexed, ecmCommandPrinter,
                        runtimeInfo);
                this.lastRuntimeInfo = runtimeInfo;
                // Backoff example: after a removal the sleep is 100 ms, then 200, 400 up to
                // 204,800 ms; the next doubling gives 409,600, which is not below 300,000, so -1
                // is returned.
                if(lastRuntimeInfo.isErrorsRemoved()) {
                    // short waiting time if errors have been removed
                    sleepTimeToReturn = 100;
                } else {
                    // calculate new sleep time by increasing last sleep time
                    if(sleepTimeToReturn > 0 && ((2*sleepTimeToReturn) < MAX_SLEEP_TIME)) {
                        sleepTimeToReturn = 2*sleepTimeToReturn;
                    } else {
                        sleepTimeToReturn = -1;
                    }
                }
            }

            // adaptStatData takes a failure flag, hence the negation.
            adaptStatData(!success);
            return sleepTimeToReturn;
        } catch (RuntimeException e) {
            adaptStatData(true);
            throw e;
        }
    }

    /**
     * Returns false if any tenant repository failed with a RuntimeException; other tenants are
     * still checked. A null runtimeInfo is replaced by a local one whose results the caller cannot
     * see. With a printer, progress and the results are printed and the main-server check and
     * error removal are skipped.
     */
    public static boolean monitorAll(Long startTimeErrors, Long endTimeErrors, Long startTimeNotIndexed, Long endTimeNotIndexed,
            CommandPrinter ecmCommandPrinter, RuntimeInfo runtimeInfo) {
        boolean success = true;

        if (runtimeInfo == null) {
            runtimeInfo = new RuntimeInfo();
        }
        // Timed separately so getStatusOfSubclass can show how long loading the config entries
        // took.
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        long startTime = System.currentTimeMillis();
        List<RepositoryConfigEntryMongo> allConfigEntries = SystemDao.getSystemDao().getAllConfigEntriesByFullText(context);
        runtimeInfo.addGetConfigEntriesTime(System.currentTimeMillis() - startTime);
        int tmpCounterFullText = 0;
        int tmpCounterRepos = 0;
        int tmpCounterTenantRepos = 0;
        // Holders let monitorTenantRepo keep the SQL of the first monitored tenant repository,
        // which is printed once at the end.
        Holder<String> errorStatement = new Holder<>();
        Holder<String> notIndexedStatement = new Holder<>();
        for (RepositoryConfigEntry repositoryConfigEntry : allConfigEntries) {
            // Counted before the null check, so a config entry without tenant infos still counts
            // as a repository.
            tmpCounterRepos++;
            String repositoryId = repositoryConfigEntry.getRepositoryId();
            List<TenantInfo> tenantInfos = repositoryConfigEntry.getTenantInfos();
            if (tenantInfos == null) {
                continue;
            }
            for (TenantInfo tenantInfo : tenantInfos) {
                tmpCounterTenantRepos++;
                // throw exception if other server is master:
                if (ecmCommandPrinter == null) {
                    // only check master if no command printer is used
                    mainServerSynchonizer.throwExceptionIfNoMainServer();
                }
                // Declared outside the try so the catch block can log it; it stays null if
                // creating the context itself fails.
                EcmContext tenantContext = null;
                try {
                    tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenantInfo.getTenantId());
                    // The casts assume Mongo tenant infos; a ClassCastException is a
                    // RuntimeException and lands in the catch block below like any other failure.
                    Long fullTextIndexedStartTime = ((TenantInfoMongo) tenantInfo).getFullTextIndexed();
                    Set<String> fullTextOptions = ((TenantInfoMongo) tenantInfo).getFullTextOptions();

                    // non HANA full text and unconfigured tenants are skipped without exception
                    if (PersistenceUtils.isHanaFullTextSearch(fullTextIndexedStartTime, fullTextOptions)) {
                        tmpCounterFullText++;
                        monitorTenantRepo(repositoryId, (TenantInfoMongo) tenantInfo, startTimeErrors, endTimeErrors, startTimeNotIndexed,
                                endTimeNotIndexed, ecmCommandPrinter, errorStatement, notIndexedStatement, runtimeInfo,
                                tenantContext);
                    }
                } catch (RuntimeException e) {
                    // Both branches log the error; with a printer the extra false argument is
                    // passed and the failure is also printed for the admin.
                    if (ecmCommandPrinter == null) {
                        AbstractTracer.logError(logger, "HanaProblemSynchronizer.monitorAll", e, repositoryId, tenantContext);
                    } else {
                        AbstractTracer.logError(logger, "HanaProblemSynchronizer.monitorAll", e, repositoryId, false, tenantContext);
                        ecmCommandPrinter.println(getErrorText(repositoryId, tenantInfo.getTenantId(), "failed to analyse: "
                                + e.getMessage()));
                    }
                    success = false;
                }
                // Flushes local counters when their sum exceeds 20, e.g. one repository with 20
                // tenants gives 1 + 20 = 21 and prints a progress line, after which counting
                // restarts from zero.
                if (ecmCommandPrinter != null) {
                    // print out eventually.
                    if (tmpCounterRepos + tmpCounterTenantRepos + tmpCounterFullText > 20) {
                        runtimeInfo.add(tmpCounterRepos, tmpCounterTenantRepos, tmpCounterFullText);
                        tmpCounterRepos = 0;
                        tmpCounterTenantRepos = 0;
                        tmpCounterFullText = 0;
                        ecmCommandPrinter.println("Investigated - Repos: " + runtimeInfo.getCounterRepos() + " - TenantRepos: "
                                + runtimeInfo.getCounterTenantRepos() + " - FullTextTenantRepos: "
                                + runtimeInfo.getCounterFullTextRepos());
                    }
                }

            }
        }
        // Final flush of counts not yet added, so the totals cover every repository and tenant.
        runtimeInfo.add(tmpCounterRepos, tmpCounterTenantRepos, tmpCounterFullText);
        if (ecmCommandPrinter != null) {
            ecmCommandPrinter.println("\nNumber of Tenant Repositories with Errors: " + runtimeInfo.getErrors());
            ecmCommandPrinter.println("\nInvestigated - Repos: " + runtimeInfo.getCounterRepos() + " - TenantRepos: "
                    + runtimeInfo.getCounterTenantRepos() + " - FullTextTenantRepos: " + runtimeInfo.getCounterFullTextRepos());
            // Prints "null" when no HANA full text tenant repository was monitored, because the
            // holders are then never filled.
            ecmCommandPrinter.println("\n\nErrorStatement: " + errorStatement.getValue());
            ecmCommandPrinter.println("\n\nNotIndexedStatement: " + notIndexedStatement.getValue());
        }
        return success;
    }

    /**
     * Throws a CMIS runtime exception if the repository info does not show HANA full text search
     * like the tenant info did; monitorAll catches it and marks the pass failed. Both queries use
     * limit 1, since only whether any entry exists matters.
     */
    private static void monitorTenantRepo(String repositoryId, TenantInfoMongo tenantInfo, Long startTimeErrors, Long endTimeErrors,
            Long startTimeNotIndexed, Long endTimeNotIndexed, CommandPrinter ecmCommandPrinter, Holder<String> errorStatement,
            Holder<String> notIndexedStatement, RuntimeInfo runtimeInfo, EcmContext tenantContext) {
        RepositoryDao repDao = RepositoryDao.getRepositoryDao(tenantContext, repositoryId);
        RepositoryInfoMongo repInfo = repDao.getRepositoryInfo();
        if (!PersistenceUtils.isHanaFullTextSearch(repInfo.getFullTextIndexed(), repInfo.getFullTextOptions())) {
            String message = "full text flag in rep info differs from tenant info";
            throw Tracer.createCmisRuntimeException(message, repositoryId, tenantContext, null, logger);
        }
        // ensure indexes for meta data:
        MongoDbMetaDataIndexer.ensureIndexesMetaData(repositoryId, tenantInfo, repInfo, tenantContext);

        long startTime = System.currentTimeMillis();
        // Sync delay is now minus the repository's full text sync date.
        Long syncDate = repDao.getfullTextSyncDate();
        long syncDelay = System.currentTimeMillis() - syncDate;
        // The configured codes to ignore are passed only to the error query, not to the
        // not-indexed query.
        Set<String> ignoreErrorCodes = HanaPersistenceMonitor.getErrorCodesToIgnore();
        FullTextErrors fullTextErrors = HanaPersistenceMonitor.getFullTextErrors(repDao, null, null, null, null, ignoreErrorCodes, 1L,
                null, startTimeErrors, endTimeErrors, FullTextQueueStates.ERROR, false);
        runtimeInfo.addFullTextErrorsTime(System.currentTimeMillis() - startTime);
        startTime = System.currentTimeMillis();
        // entries not indexed within the given time range:
        FullTextErrors notIndexed = HanaPersistenceMonitor.getFullTextErrors(repDao, null, null, null, null, null, 1L, null,
                startTimeNotIndexed, endTimeNotIndexed, FullTextQueueStates.NOERROR, false);
        runtimeInfo.addNotIndexedTime(System.currentTimeMillis() - startTime);
        // Only the first tenant repository sets each statement; later ones leave it as is.
        if (errorStatement.getValue() == null) {
            errorStatement.setValue(fullTextErrors.getSqlStatement());
        }
        if (notIndexedStatement.getValue() == null) {
            notIndexedStatement.setValue(notIndexed.getSqlStatement());
        }
        // Any of three findings counts the tenant repository once as erroneous. Example: a sync
        // date six hours old gives 21,600,000 > 18,000,000, so the message is "Errors:
        // syncDelayInMilliSec:21600000".
        if (!fullTextErrors.getEntries().isEmpty() || !notIndexed.getEntries().isEmpty() || syncDelay > MAX_SYNC_DELAY) {
            // errors found
            runtimeInfo.addError();
            String errors = "Errors:";
            if (!fullTextErrors.getEntries().isEmpty()) {
                errors += " fullTextIndexErrors";
            }
            if (!notIndexed.getEntries().isEmpty()) {
                errors += " notTextIndexedProblems";
            }
            if (syncDelay > MAX_SYNC_DELAY) {
                errors += " syncDelayInMilliSec:" + syncDelay;
            }
            if (ecmCommandPrinter == null) {
                AbstractTracer.logError(logger, "HanaProblemSynchronizer - " + getErrorText(repositoryId, tenantInfo.getTenantId(), errors), null, repositoryId, tenantContext);
            } else {
                ecmCommandPrinter.println(getErrorText(repositoryId, tenantInfo.getTenantId(), errors));
            }
        }
        // Removal also needs "ftRemError:enabled" in the general system info, and it runs whether
        // or not errors were found above.
        if (ecmCommandPrinter == null) {
            // only remove errors if not printer is used (print means manual admin tool call)
            if (EcmConfig.getGeneralSystemInfoFromCache().containsGeneralString("ftRemError:enabled")) {
                removeErrorDocuments(repDao, runtimeInfo);
            }
        }
    }

    /**
     * Pages through ERROR entries whose codes are in the remove-content set, 10 per query, and
     * marks each entry's content as not to be full text indexed. The offset grows only for entries
     * that were not updated, so they are skipped by the next query while updated ones are not
     * counted; the loop ends when a query returns no entries. Example: 7 of 10 entries updated and
     * 3 not gives offset 3 for the next query.
     */
    private static void removeErrorDocuments(RepositoryDao repDao, RuntimeInfo runtimeInfo) {
        MongoService mongoService = new MongoService(repDao.getContext());

        // mark content of entries with removable error codes as not to be full text indexed
        long limit = 10L;
        long offset = 0L;
        Set<String> errorCodesToRemoveContent = HanaPersistenceMonitor.getErrorCodesToRemoveContent();
        FullTextErrors errorsToRemove = HanaPersistenceMonitor.getFullTextErrors(repDao, null, null, null, errorCodesToRemoveContent,
                null, limit, offset, null, null, FullTextQueueStates.ERROR, true);
        while (errorsToRemove.getEntries().size() > 0) {
            runtimeInfo.setErrorsRemoved(true);
            List<FullTextErrorEntry> entriesToRemove = errorsToRemove.getEntries();
            for (FullTextErrorEntry fullTextErrorEntry : entriesToRemove) {
                boolean updated = false;
                String contentStreamId = fullTextErrorEntry.getContentStreamId();
                // An entry without content stream id is never updated and so only moves the offset
                // on.
                if (contentStreamId != null) {
                    // False is passed as the permanent flag, together with the entry's error code
                    // as text.
                    Boolean permanentSet = false;
                    updated = mongoService.updateNoFullTextProperty(repDao.getRepositoryId(), fullTextErrorEntry.getObjectId(),
                            permanentSet, String.valueOf(fullTextErrorEntry.getErrorCode()), contentStreamId, false);
                }
                if (!updated) {
                    offset++;
                }
            }
            errorsToRemove = HanaPersistenceMonitor.getFullTextErrors(repDao, null, null, null, errorCodesToRemoveContent, null,
                    limit, offset, null, null, FullTextQueueStates.ERROR, false);
        }
    }

    /**
     * Shared message format for the log and the printer, e.g. "Repository ID: R - Tenant: T -
     * Message: Errors: fullTextIndexErrors".
     */
    private static String getErrorText(String repositoryId, String tenantId, String message) {
        return "Repository ID: " + repositoryId + " - Tenant: " + tenantId + " - Message: " + message;
    }

    /**
     * Reads lastRuntimeInfo, so before the first completed pass all values are zero; times are
     * milliseconds summed over all tenant repositories of that pass.
     */
    @Override
    protected String getStatusOfSubclass() {
        return RETURN_L1 + "Base Numbers: " + "CounterRepos: " + lastRuntimeInfo.getCounterRepos() + " - CounterTenantRepos: "
                + lastRuntimeInfo.getCounterTenantRepos() + " - CounterFullTextRepos: " + lastRuntimeInfo.getCounterFullTextRepos()
                + " - CounterErrorTenantRepos: " + lastRuntimeInfo.getErrors() + RETURN_L1  + "GetConfigEntriesTime: "
                + lastRuntimeInfo.getGetConfigEntriesTime() + " - FullTextErrorsTime: " + lastRuntimeInfo.getFullTextErrorsTime()
                + " - NotIndexedTime: " + lastRuntimeInfo.getNotIndexedTime();

    }

    /**
     * Returns false for the base class's logRun hook.
     */
    protected boolean logRun() {
        return false;
    }

    

}
