/*
 * Runs the periodic replication of every valid transfer job's tenant repository to its target. run
 * repeats a pass every REPLICATION_DELAY milliseconds. Each pass in runOnce executes only when
 * running locally, or when TransferManager is active and this node is the main server. A pass
 * removes invalid jobs, generates missing ones, then replicates each job, with a main-server check
 * before each step. The replication of one job builds a TransferSource and a connected
 * TransferTarget and hands both to a TransferReplicator. The MainServerSynchronizer is kept in a
 * static field, so all instances share it.
 */
package com.sap.ecm.gateway.transfer;

import com.sap.ecm.gateway.cmis.services.MongoService;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Synchronizer;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.mongo.accessors.MainServerSynchronizer;
import com.sap.ecm.gateway.mongo.repository.SystemDao;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Replicates modifications of source tenant-repositories to their transfer targets.
 * 
 * Runs locally, or on the main server while TransferManager is active.
 */
public class TransferSynchronizer extends Synchronizer
{
    /**
     * Serves both as the loop interval and as a lag. A pass only covers changes older than one
     * minute, so at now = 1,000,000 the window ends at 940,000.
     */
    private static final long REPLICATION_DELAY = 60000;

    private static Logger logger = Logger.getLogger(TransferSynchronizer.class);
    
    /**
     * Static, so each constructor call replaces the instance used by all TransferSynchronizer
     * objects. The constructor substitutes a new one when it is given null.
     */
    private static MainServerSynchronizer mainServerSynchonizer = null;

    public TransferSynchronizer(MainServerSynchronizer mainServerSynchonizer)
    {
        super("TransportSynchronizer");
        if (mainServerSynchonizer == null)
        {
            TransferSynchronizer.mainServerSynchonizer = new MainServerSynchronizer();
        }
        else
        {
            TransferSynchronizer.mainServerSynchonizer = mainServerSynchonizer;
        }
    }

    /**
     * Runs the synchronization loop in this thread.
     */
    @Override
    public void run()
    {
        String method = "TransportSynchronizer.run()";
        long sleepDuration = REPLICATION_DELAY;
        boolean sleepBeforeFirstRun = false;
        // With no initial sleep, the first pass starts right away.
        runLoop(method, sleepDuration, sleepBeforeFirstRun);
    }

    /**
     * Executes one synchronization pass in this thread.
     */
    @Override
    public long runOnce()
    {
        try
        {
            boolean failed = false;
            setStartTime();
            // When neither condition holds, nothing is replicated, but the pass is still recorded
            // as successful.
            if (EcmConfig.runsLocal() || (TransferManager.isActive() && mainServerSynchonizer.isMainServer()))
            {
                failed = execute();
            }

            adaptStatData(failed);
            // Returns -1 whether or not a pass actually ran.
            return -1;
        }
        catch (RuntimeException e)
        {
            // Records the failure in the statistics before rethrowing, so a crashing pass is still
            // counted.
            adaptStatData(true);
            throw e;
        }
    }

    public boolean execute()
    {
        // The main-server check is repeated before each step because the role can change while a
        // long pass is running.
        mainServerSynchonizer.throwExceptionIfNoMainServer();

        TransferJobManager.removeInvalidJobs();

        mainServerSynchonizer.throwExceptionIfNoMainServer();
        TransferJobManager.generateMissingJobs();

        mainServerSynchonizer.throwExceptionIfNoMainServer();
        replicateTenantRepositories();

        // Always reports success. Failures reach runOnce only as exceptions.
        return false;
    }

    private void replicateTenantRepositories()
    {
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        // Null filters fetch all jobs. Each job is checked and replicated on its own, so an
        // exception in one job is logged and the loop moves to the next.
        List<TransferJob> jobs = MongoDbTransferJobHelper.getEntries(null, null, null, context);
        for (TransferJob job : jobs)
        {
            try
            {
                if (TransferJobManager.isJobValid(job, context))
                {
                    replicateTenantRepository(job);
                }
            }
            catch (RuntimeException e)
            {
                Tracer.logError(logger, "Error during transfer of tenant repository. " + job, e, null, null);
            }
        }
    }
    
    private void replicateTenantRepository(TransferJob job)
    {
        mainServerSynchonizer.throwExceptionIfNoMainServer();
        EcmContext tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(job.getTenantId());

        // Skips a job whose transfer request is missing or was interrupted.
        if (TransferRequestCache.notExistingOrInterrupted(job, tenantContext))
        {
            return;
        }

        // The window runs from the progress stored on the job to the current time minus the delay.
        long startDate = job.getReplicationProgress();
        long endDate = System.currentTimeMillis() - REPLICATION_DELAY;

        TransferProgressor progressor = new TransferProgressor(job, tenantContext);

        try
        {
            RepositoryConfigEntryMongo repository = SystemDao.getInstance().getConfigEntry(job.getRepositoryId(), tenantContext);
            TenantInfoMongo tenantInfo = repository.getTenantRepositoryInfo(job.getTenantId());
            MongoService mongoService = new MongoService(tenantContext);

            TransferSource source = new TransferSource(repository, tenantInfo, mongoService, tenantContext);
            TransferTarget client = TransferTarget.getInstanceAndConnect(job, source.getRepository().getRepositoryUniqueName());

            TransferReplicator replicator = new TransferReplicator(job, source, progressor, client, mainServerSynchonizer);
            replicator.replicateModel();
            // The model is replicated before the content, and both use the same target connection.
            replicator.replicateTenantRepository(startDate, endDate);

            replicator.cleanupTemporaryFolders();
            
            // Reached only when the replication did not throw, so pruning depends on the progress
            // of a completed pass.
            source.cleanupModificationsCollection(job);
        }
        catch (RuntimeException e)
        {
            // The error is stored on the job's progressor and not rethrown, so the remaining jobs
            // still run.
            progressor.updateErrorInfo(e);
            Tracer.logError(logger, "Error during replication of tenant repository. " + job, e, null, null);
        }
    }
}
