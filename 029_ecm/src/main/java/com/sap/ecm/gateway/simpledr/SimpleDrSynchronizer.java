/*
 * Periodically replicates tenant repositories to configured disaster-recovery targets. The work is
 * driven by persisted jobs, one for each combination of account configuration, repository, tenant
 * and content database. A run does work only when running locally, or when simple DR is active and
 * this node is the main server. It first removes jobs whose configuration or tenant repository is
 * gone, then creates jobs for new combinations, then replays objects for every valid job twice: a
 * replication pass up to one minute before now, and a control pass up to the job's active creation
 * date. Both passes share one interval routine that walks objects by creation date and reports
 * each one to a Progressor.
 */
package com.sap.ecm.gateway.simpledr;

import com.sap.ecm.gateway.cmis.services.MongoService;
import com.sap.ecm.gateway.commons.api.TenantInfo;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Synchronizer;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.mongo.accessors.MainServerSynchronizer;
import com.sap.ecm.gateway.mongo.repository.SystemDao;

import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.log4j.Logger;

public class SimpleDrSynchronizer extends Synchronizer {
    /**
     * Used twice: as the loop's sleep duration and as the lag subtracted from now to close a
     * replication interval, so objects created within the last minute wait for a later run.
     */
    private static final long REPLICATION_DELAY = 60000L;
    private static Logger logger = Logger.getLogger(SimpleDrSynchronizer.class);
    /**
     * Static and reassigned by every constructor call, so all instances use the synchronizer
     * passed to, or created by, the most recent constructor.
     */
    private static MainServerSynchronizer mainServerSynchonizer = null;

    public SimpleDrSynchronizer(MainServerSynchronizer mainServerSynchonizerP) {
        super("SimpleDrSynchronizer");

        if (mainServerSynchonizerP == null) {
            mainServerSynchonizer = new MainServerSynchronizer();
        } else {
            mainServerSynchonizer = mainServerSynchonizerP;
        }
    }

    @Override
    public void run() {
        String method = "SimpleDrSynchronizer.run()";

        long sleepDuration = REPLICATION_DELAY;
        boolean sleepBeforeFirstRun = false;
        runLoop(method, sleepDuration, sleepBeforeFirstRun);
    }

    @Override
    public long runOnce() {
        try {
            boolean failed = false; // {used for diagnostics + alerting - see
                                     // adaptStatData}

            setStartTime();

            // Local runs skip both checks. Otherwise work is done only when simple DR is active
            // and this node is the main server, and a skipped run still records statistics as not
            // failed.
            if (EcmConfig.runsLocal() || (SimpleDrManager.isActive() && mainServerSynchonizer.isMainServer())) {
                failed = execute();
            }

            adaptStatData(failed);
            // The same value is returned whether or not any work was done.
            return -1;
        } catch (RuntimeException ex) {
            // Any runtime exception, including one from a main-server check inside execute, is
            // recorded as a failure in the statistics and then rethrown.
            adaptStatData(true);
            throw ex;
        }
    }

    /**
     * Runs the four steps in this order, and each one reads the job list anew, so jobs generated
     * here are replicated and controlled in the same run. Errors in removal and in single jobs are
     * logged inside each step, but an exception from job generation or from a main-server check
     * ends the run.
     */
    public boolean execute() {
        boolean failed = false; // {used for diagnostics + alerting - see
                                 // adaptStatData}

        removeInvalidJobs();
        generateMissingJobs();
        replicateTenantRepositories();
        controlTenantRepositories();

        return failed;
    }

    private void removeInvalidJobs() {
        // Each step repeats the main-server check, so a node that loses that role mid-run stops
        // before touching more jobs.
        mainServerSynchonizer.throwExceptionIfNoMainServer();

        try {
            EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
            List<SimpleDrTenantRepoJob> jobs = MongoDbSimpleDrTenantRepoJobHelper.getEntries(context);
            for (SimpleDrTenantRepoJob job : jobs) {
                // Removal happens while iterating the list read once above; a failure skips the
                // remaining removals for this run, and the catch below logs it.
                if (isJobInvalid(job, context)) {
                    MongoDbSimpleDrTenantRepoJobHelper.remove(job, context);
                }
            }
        } catch (RuntimeException ex) {
            Tracer.logError(logger, "removeInvalidJobs", ex, null, null);
        }
    }

    /**
     * A job is invalid when no account configuration matches its account, source, target and
     * target account, when its repository config no longer exists, or when the tenant is missing
     * from that repository or now uses a different content database.
     */
    private boolean isJobInvalid(SimpleDrTenantRepoJob job, EcmContext context) {
        List<SimpleDrAccountConfig> entries = MongoDbSimpleDrAccountConfigHelper.getEntries(job.getAccount(),
                job.getSourceUrl(), job.getTargetUrl(), job.getTargetAccount(), context);

        if (entries.isEmpty()) {
            return true;
        }

        RepositoryConfigEntryMongo configEntry = null;
        try {
            configEntry = SystemDao.getInstance().getConfigEntry(job.getRepositoryId(), context);
        } catch (CmisObjectNotFoundException ex) {
            return true;
        }

        TenantInfoMongo tenantInfo = configEntry.getTenantRepositoryInfo(job.getTenantId());
        // For example, a job stored with content database db1 whose tenant now reports db2 is
        // invalid, and generateMissingJobs creates a new job for db2.
        if (tenantInfo == null || tenantInfo.getContentDbName().equals(job.getContentDbName()) == false) {
            // tenant repository does not exist any more or has been recreated
            return true;
        }

        return false;
    }

    private void generateMissingJobs() {
        mainServerSynchonizer.throwExceptionIfNoMainServer();

        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();

        // Null filters fetch every account configuration.
        List<SimpleDrAccountConfig> accountEntries = MongoDbSimpleDrAccountConfigHelper.getEntries(null, null, null,
                null, context);
        for (SimpleDrAccountConfig accountEntry : accountEntries) {
            generateMissingJobsForAccount(context, accountEntry);
        }
    }

    private void generateMissingJobsForAccount(EcmContext context, SimpleDrAccountConfig accountEntry) {
        // The one admin context is shared across accounts; setting its account selects which
        // repositories the next call returns, and each iteration overwrites it.
        context.setAccount(accountEntry.getAccount());
        List<RepositoryConfigEntryMongo> repositoryEntries = SystemDao.getInstance()
                .getAllConfigEntriesOfAccount(context);
        for (RepositoryConfigEntryMongo repositoryEntry : repositoryEntries) {
            String repositoryId = repositoryEntry.getRepositoryId();
            List<TenantInfo> tenantInfos = repositoryEntry.getTenantInfos();
            for (TenantInfo tenantInfo : tenantInfos) {
                // A job is looked up by all seven values, so a change in any of them, such as a
                // new content database, produces a new job rather than an update.
                SimpleDrTenantRepoJob job = MongoDbSimpleDrTenantRepoJobHelper.getEntry(accountEntry.getAccount(),
                        repositoryId, tenantInfo.getTenantId(), tenantInfo.getContentDbName(),
                        accountEntry.getSourceUrl(), accountEntry.getTargetUrl(), accountEntry.getTargetAccount(),
                        context);
                if (job == null) {
                    // there is no job for this combination, create one
                    long jobCreationDate = System.currentTimeMillis();
                    // Both progress values start at 0, so the first replication and control
                    // intervals begin at timestamp 0 and cover every object created before their
                    // end dates.
                    job = new SimpleDrTenantRepoJob(accountEntry.getAccount(), repositoryId, tenantInfo.getTenantId(),
                            tenantInfo.getContentDbName(), accountEntry.getSourceUrl(), accountEntry.getTargetUrl(), 0L,
                            accountEntry.getTargetAccount(), 0L, 0L, 0L, 0L, 0L, null, jobCreationDate);
                    MongoDbSimpleDrTenantRepoJobHelper.insert(job, context);
                }
            }
        }
    }

    private void replicateTenantRepositories() {
        mainServerSynchonizer.throwExceptionIfNoMainServer();

        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();

        List<SimpleDrTenantRepoJob> jobs = MongoDbSimpleDrTenantRepoJobHelper.getEntries(context);
        for (SimpleDrTenantRepoJob job : jobs) {
            try {
                // Validity is checked again for each job, since a removal failure leaves invalid
                // jobs in the list.
                if (isJobInvalid(job, context)) {
                    // invalid jobs are removed by removeInvalidJobs
                    continue; // no replication
                }

                replicateTenantRepository(job);
            }
            catch (RuntimeException ex) {
                // Errors are confined to one job, so the remaining jobs are still replicated.
                Tracer.logError(logger, "Error during the replication of tenant repository " + job, ex, null, null);
            }
        }
    }

    private void controlTenantRepositories() {
        mainServerSynchonizer.throwExceptionIfNoMainServer();

        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();

        List<SimpleDrTenantRepoJob> jobs = MongoDbSimpleDrTenantRepoJobHelper.getEntries(context);
        for (SimpleDrTenantRepoJob job : jobs) {
            try {
                if (isJobInvalid(job, context)) {
                    // invalid jobs are removed by removeInvalidJobs
                    continue; // no control
                }

                controlTenantRepository(job);
            }
            catch (RuntimeException ex) {
                Tracer.logError(logger, "Error during control of tenant repository " + job, ex, null, null);
            }
        }
    }

    private void replicateTenantRepository(SimpleDrTenantRepoJob job) {
        long startDate = job.getReplicationProgress();
        // Example: with progress at 1,000,000 and now at 2,000,000, the interval runs from
        // 1,000,000 to 1,940,000.
        long endDate = now() - REPLICATION_DELAY;

        // The context is built for the job's tenant, so repository lookups and the Progressor
        // operate on that tenant.
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(job.getTenantId());
        Progressor progressor = Progressor.getInstanceForReplication(job, context);

        replicateTenantRepositoryInterval(job, startDate, endDate, progressor, context);
    }

    private void controlTenantRepository(SimpleDrTenantRepoJob job) {
        long startDate = job.getControlProgress();
        // The control pass replays from controlProgress up to activeCreationDate instead of up to
        // the current time.
        long endDate = job.getActiveCreationDate();

        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(job.getTenantId());
        Progressor progressor = Progressor.getInstanceForControl(job, context);

        replicateTenantRepositoryInterval(job, startDate, endDate, progressor, context);
    }

    private void replicateTenantRepositoryInterval(SimpleDrTenantRepoJob job, long startDate, long endDate,
            Progressor progressor, EcmContext context) {
        mainServerSynchonizer.throwExceptionIfNoMainServer();

        // The interval is skipped, and progress is left unchanged, when direct replication for the
        // repository does not exist or is interrupted.
        if (SimpleDrDirectReplication.notExistingOrInterrupted(job.getAccount(), job.getRepositoryId(), context)) {
            return;
        }

        RepositoryConfigEntryMongo repositoryConfigEntry = SystemDao.getInstance().getConfigEntry(job.getRepositoryId(),
                context);
        String repositoryUniqueName = repositoryConfigEntry.getRepositoryUniqueName();

        MongoService mongoService = new MongoService(context);
        Replicator replicator = Replicator.getInstance(job, repositoryUniqueName, mongoService, mainServerSynchonizer);
        SimpleDrObjectIterator objectIterator = new SimpleDrObjectIterator(job, startDate, endDate);
        while (objectIterator.hasNext()) {
            ObjectDataMongo objectData = objectIterator.next();
            try {
                // Objects are replicated one by one by id, in the order SimpleDrObjectIterator
                // yields them between startDate and endDate.
                replicator.replicateObject(objectData.getId());
            } catch (RuntimeException ex) {
                String message = "Error during the replication of an object in tenant repository " + job + ", "
                        + objectData;
                Tracer.logError(logger, message, ex, job.getRepositoryId(), context);
                // The first failing object ends this interval; the remaining objects wait for a
                // later run.
                return;
            } finally {
                // The finally block runs for the failing object too, so its creation date is
                // offered to the progressor before the return.
                long replicationProgress = SimpleDrObject.getCreationDateOf(objectData);
                progressor.updateProgressConditionally(replicationProgress);
            }
        }


        // all objects in this interval have been replicated,
        // even if changes occurred during the replication, replication can
        // take place in next replication interval
        progressor.updateProgress(endDate);
    }

    private long now() {
        return System.currentTimeMillis();
    }
}
