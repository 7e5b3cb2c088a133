/*
 * Keeps stored transfer jobs in line with transfer requests and repository configurations.
 * generateMissingJobs walks every request, resolves either all repositories of the account or one
 * named repository, and for each tenant inserts a job with its modification indexes when no
 * matching job exists. removeInvalidJobs walks every job and removes it, together with its
 * modification collection, when no matching request or tenant with the same content DB remains.
 * Both reuse a single admin context whose account is switched before each request's or job's
 * lookups, so that switch must precede the DAO calls. A RuntimeException is logged and ends the
 * whole pass.
 */
package com.sap.ecm.gateway.transfer;

import com.sap.ecm.gateway.commons.api.TenantInfo;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.mongo.repository.SystemDao;

import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.log4j.Logger;

public class TransferJobManager {

    private static Logger logger = Logger.getLogger(TransferJobManager.class);

    /**
     * Any RuntimeException from one request stops processing of all later requests in this pass.
     */
    static void generateMissingJobs() {
        try {
            EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
            List<TransferRequest> transferRequests = MongoDbTransferRequestHelper.getEntries(null, null, null, null,
                    null, context);

            for (TransferRequest transferRequest : transferRequests) {
                generateMissingJobsForTransferRequest(context, transferRequest);
            }
        } catch (RuntimeException re) {
            Tracer.logError(logger, "generateMissingJobs", re, null, null);
        }
    }

    private static void generateMissingJobsForTransferRequest(EcmContext context, TransferRequest transferRequest) {
        // The admin context is shared across requests, so its account must be set here before the
        // repository lookups for this request.
        context.setAccount(transferRequest.getAccount());
        if (transferRequest.isForAllRepositories()) {
            List<RepositoryConfigEntryMongo> repositoryConfigList = SystemDao.getInstance()
                    .getAllConfigEntriesOfAccount(context);
            for (RepositoryConfigEntryMongo repositoryConfig : repositoryConfigList) {
                generateMissingJobsForRepository(transferRequest, repositoryConfig, context);
            }
        } else {
            // Get info for selected repository
            String repositoryId = transferRequest.getRepositoryId();
            // A request naming a repository that no longer exists throws
            // CmisObjectNotFoundException, which is swallowed so the other requests still get
            // their jobs.
            try {
                RepositoryConfigEntryMongo repositoryConfig = SystemDao.getInstance().getConfigEntry(repositoryId,
                        context);
                generateMissingJobsForRepository(transferRequest, repositoryConfig, context);
            } catch (CmisObjectNotFoundException e) {
                // repository not found; nothing to generate
            }
        }
    }

    private static void generateMissingJobsForRepository(TransferRequest transferRequest,
            RepositoryConfigEntryMongo repositoryConfig, EcmContext accountContext) {
        String repositoryId = repositoryConfig.getRepositoryId();
        List<TenantInfo> tenantInfos = repositoryConfig.getTenantInfos();
        for (TenantInfo tenantInfo : tenantInfos) {
            generateMissingJobForTenant(transferRequest, repositoryId, tenantInfo, accountContext);
        }
    }

    private static void generateMissingJobForTenant(TransferRequest transferRequest, String repositoryId,
            TenantInfo tenantInfo, EcmContext context) {
        // check if generated and only create it if not yet done

        String sourceTenant = tenantInfo.getTenantId();
        // The target tenant is the request's mapping of this source tenant, and it is part of the
        // job lookup key below.
        String targetTenant = transferRequest.getTargetTenant(sourceTenant);
        TransferJob job = MongoDbTransferJobHelper.getEntry(transferRequest.getAccount(), repositoryId, sourceTenant,
                tenantInfo.getContentDbName(), transferRequest.getSourceUrl(), transferRequest.getTargetUrl(),
                transferRequest.getTargetAccount(), targetTenant, context);
        // A job is inserted only when getEntry returns null for all eight key values, so repeated
        // passes rely on getEntry finding the job created earlier.
        if (job == null) {
            // A new job starts with no progress, no replicated model, no error, no change token
            // and the current time as creation date.
            job = new TransferJob(transferRequest.getAccount(), repositoryId, sourceTenant,
                    tenantInfo.getContentDbName(), transferRequest.getSourceUrl(), transferRequest.getTargetUrl(),
                    transferRequest.getTargetAccount(), targetTenant, 0L, false, 0L, null, null, null, null, now());
            // create indexes
            MongoDbTransferModificationHelper.ensureIndexes(repositoryId, (TenantInfoMongo) tenantInfo, context);
            // store in job collection
            MongoDbTransferJobHelper.insert(job, context);
        }
    }

    static void removeInvalidJobs() {
        try {
            EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
            List<TransferJob> jobs = MongoDbTransferJobHelper.getEntries(null, null, null, context);
            for (TransferJob job : jobs) {
                // The account is switched per job before isJobInvalid, since its request and
                // repository lookups use this context.
                context.setAccount(job.getAccount());
                if (isJobInvalid(job, context)) {
                    removeJob(job, context);
                }
            }
        } catch (RuntimeException re) {
            Tracer.logError(logger, "removeInvalidJobs", re, null, null);
        }
    }

    /**
     * The job record is removed first; its modification collection is dropped only when the tenant
     * info still resolves, because dropCollection needs it.
     */
    private static void removeJob(TransferJob job, EcmContext context) {
        // remove the job itself
        MongoDbTransferJobHelper.remove(job, context);
        // remove the collection with the modifications of this job
        TenantInfoMongo tenantInfo = getTenantInfoForJob(job, context);
        if (tenantInfo != null) {
            MongoDbTransferModificationHelper.dropCollection(job.getRepositoryId(), tenantInfo, context);
        }
    }

    static boolean isJobInvalid(TransferJob job, EcmContext context) {
        if (getTransferRequestForJob(job, context) == null || getTenantInfoForJob(job, context) == null)
            return true; // job invalid

        return false; // job valid
    }

    /**
     * Exact negation of isJobInvalid, built from the same two lookups.
     */
    static boolean isJobValid(TransferJob job, EcmContext context) {
        if (getTransferRequestForJob(job, context) == null || getTenantInfoForJob(job, context) == null)
            return false; // job invalid

        return true; // job valid
    }

    /**
     * A request for the job's own repository takes precedence; otherwise a request stored with
     * repository id "*" for all repositories of the account is accepted.
     */
    private static TransferRequest getTransferRequestForJob(TransferJob job, EcmContext context) {
        // try with repository id of job
        TransferRequest repositorySpecificRequest = getRequestForJobAndRepositoryId(job, job.getRepositoryId(),
                context);
        if (repositorySpecificRequest != null)
            return repositorySpecificRequest;

        // try with all repositories
        TransferRequest accountSpecificRequest = getRequestForJobAndRepositoryId(job, "*", context);
        if (accountSpecificRequest != null)
            return accountSpecificRequest;

        return null;
    }

    private static TransferRequest getRequestForJobAndRepositoryId(TransferJob job, String repositoryId,
            EcmContext context) {
        List<TransferRequest> requests = MongoDbTransferRequestHelper.getEntries(job.getAccount(), repositoryId,
                job.getSourceUrl(), job.getTargetUrl(), job.getTargetAccount(), context);
        if (!requests.isEmpty()) {
            // Only the first matching request is checked. Its tenant mapping must give the job's
            // target tenant, for example a job for tenant t1 with target t2 matches a request
            // mapping t1 to t2, while a job whose target tenant is null never matches.
            TransferRequest request = requests.get(0);
            String targetTenantOfJob = job.getTargetTenant();
            String targetTenantOfRequest = request.getTargetTenant(job.getTenantId());
            if (targetTenantOfJob != null && targetTenantOfJob.equals(targetTenantOfRequest)) {
                return request;
            }
        }
        return null;
    }

    /**
     * Returns null when the repository is gone, the tenant is no longer configured, or the tenant
     * now uses a different content DB than the one recorded in the job.
     */
    private static TenantInfoMongo getTenantInfoForJob(TransferJob job, EcmContext context) {
        RepositoryConfigEntryMongo configEntry = null;
        try {
            configEntry = SystemDao.getInstance().getConfigEntry(job.getRepositoryId(), context);
        } catch (CmisObjectNotFoundException e) {
            return null;
        }

        TenantInfoMongo tenantInfo = configEntry.getTenantRepositoryInfo(job.getTenantId());
        if (tenantInfo != null && tenantInfo.getContentDbName().equals(job.getContentDbName())) {
            return tenantInfo;
        }
        return null;
    }

    private static long now() {
        return System.currentTimeMillis();
    }
}
