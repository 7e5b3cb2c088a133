/*
 * Runs a periodic job, with a one-hour sleep duration handed to runLoop, that first turns on
 * outdated-retention removal for repositories queued in a shared static list and then, on the main
 * server only, deletes documents whose retention destruction date has passed and that carry no
 * hold. runOnce does nothing while the retention feature is disabled; otherwise it calls execute,
 * which always drains the queue before cleanup. Cleanup walks every repository configured for
 * retention removal and each of its tenants, and checks main-server status again before each
 * tenant and each document. Failures are logged rather than thrown and clear a success flag that
 * feeds the run statistics. Other code adds repository ids to the queue through the static
 * methods.
 */
package com.sap.ecm.gateway.cmis.services;

import com.sap.ecm.gateway.api.wrapper.MongoServiceCommandWrapper;
import com.sap.ecm.gateway.commons.api.ChangeRepoSettings;
import com.sap.ecm.gateway.commons.api.TenantInfo;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Synchronizer;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.api.RepositoryConfigEntry;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.logging.AuditLog;
import com.sap.ecm.gateway.mongo.accessors.MainServerSynchronizer;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;
import com.sap.ecm.gateway.mongo.repository.RetentionsAndHoldsHelper;
import com.sap.ecm.gateway.mongo.repository.SystemDao;
import com.sap.ecm.server.internal.AbstractTracer;

import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;

/*
 * this class collects manage all the repos and tenants for which retentionFeature is
 * enable and look for documents with outdated retention and delete them
 */

public class RemoveOutdatedRetentionsSynchronizer extends Synchronizer {

    private static Logger logger = Logger.getLogger(RemoveOutdatedRetentionsSynchronizer.class);

    /**
     * Static, so all instances share one queue; every access synchronizes on the list itself, and
     * the add method keeps ids unique.
     */
    private static final LinkedList<String> markForAutomaticRemoval = new LinkedList<String>();

    /**
     * 60 minutes * 60 seconds * 1000 ms = 3600000.
     */
    private static final long ONE_HOUR = 3600000L;

    /**
     * The no-argument constructor leaves this null, so such an instance can only be driven through
     * execute(false).
     */
    private MainServerSynchronizer mainServerSynchonizer;

    public RemoveOutdatedRetentionsSynchronizer(MainServerSynchronizer mainServerSynchonizer) {
        super("EcmRemoveOutdatedRetentionsSynchronizer");
        this.mainServerSynchonizer = mainServerSynchonizer;
    }

    public RemoveOutdatedRetentionsSynchronizer() {
        super("EcmRemoveOutdatedRetentionsSynchronizer");
    }

    @Override
    public void run() {
    	String method ="RemoveOutdatedRetentionsSynchronizer.run()";
    	long sleepDuration = ONE_HOUR;
    	boolean sleepBeforeFirstRun = false;
        runLoop(method, sleepDuration, sleepBeforeFirstRun);
    }

    @Override
    public long runOnce() {
        // With the feature off, the run returns early and adaptStatData is not called.
        if (!RetentionsAndHoldsHelper.isEnable()) {
            return -1;
        }

        try
        {
	        setStartTime();
	        boolean success = true;
	        success = execute(mainServerSynchonizer.isMainServer());

	        // adaptStatData takes a failure flag, so a false success is passed as true.
	        adaptStatData(!success);
	        return -1;
        } catch (RuntimeException e) {
        	// A thrown RuntimeException still counts as a failed run before it propagates.
        	adaptStatData(true);
        	throw e;
        } 
    }
    
    public boolean execute(boolean isMainServer) {
        boolean success = true;
    	// The queue is processed on every server, but deletion happens only on the main server.
    	updateRetentionRepoList();
    	if (isMainServer) {
    		success = cleanAll();
    	}
        return success;
    }

    private void updateRetentionRepoList() {
        try {
            // Iterating a copy lets entries be removed inside the loop, and the lock is not held
            // during the setForRepository calls.
            List<String> repoIds = getRepoIdsForAutomaticRetentionRemoval();
            
            for (String repoId : repoIds) {
            	String repositoryUniqueName = null;
            	Boolean enableVirusScanner = null;
            	Boolean virusScannerAllowFailure = null;
            	Boolean enableChangeLog = null;
            	long changeLogTimeout = 0;
            	Boolean removeOutdateRetentions = true;
            	ChangeRepoSettings changeRepoSettings = null;
            	Integer versioningStrategy = null;
            	Integer maxNumOfVersions = null;
            	
                try {
                	MongoServiceCommandWrapper.setForRepository(repoId, null, repositoryUniqueName, enableVirusScanner, 
                			virusScannerAllowFailure, enableChangeLog, changeLogTimeout, 
                			removeOutdateRetentions, changeRepoSettings, versioningStrategy, maxNumOfVersions);
                	// The id leaves the queue only after the update succeeds; any other
                	// CmisRuntimeException leaves it queued, so the next pass retries it.
                	removeRepoIdForAutomaticRetentionRemoval(repoId);
                } catch (CmisRuntimeException e) {
                	// A repository that no longer exists is dropped from the queue so it is not
                	// retried on every pass.
                	if (e.getMessage() != null &&
                		e.getMessage().contains("Repository does not exist!")) {
                		removeRepoIdForAutomaticRetentionRemoval(repoId);
                	} else {
                		Tracer.logError(logger, "updateRetentionRepoList update repo failed", e, repoId, null);
                	}
                }
            }

        } catch (RuntimeException e) {
            // Covers failures outside the per-repository handling, so one bad pass does not end
            // the caller's loop.
            AbstractTracer.logError(logger, "RemoveOutdatedRetentionsSynchronizer.updateRetentionRepoList", e, null, null);
        }
    }

    private boolean cleanAll() {
    	EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        boolean success = true;

        List<RepositoryConfigEntry> configEntries = SystemDao.getInstance().getAllConfigEntriesWithRetentionRemoval(context);

        for (RepositoryConfigEntry repositoryConfigEntry : configEntries) {
            List<TenantInfo> tenantInfos = repositoryConfigEntry.getTenantInfos();
            if (tenantInfos != null) {
                for (TenantInfo tenantInfo : tenantInfos) {
                    // Checked before each tenant, so losing main-server status stops the pass
                    // instead of deleting on a non-main server.
                    mainServerSynchonizer.throwExceptionIfNoMainServer();
                    boolean tmpSuccess = cleanTenantRepo(repositoryConfigEntry.getRepositoryId(), tenantInfo);
                    // A failed tenant clears the overall result but does not stop the remaining
                    // tenants.
                    if (!tmpSuccess) {
                    	success = false;
                    }
                }
            }
        }
        return success;
    }

    private boolean cleanTenantRepo(String repositoryId, TenantInfo tenantInfo) {
    	boolean success = true;

    	EcmContext tenantContext = null;
        try {
	    	tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenantInfo.getTenantId());
            RepositoryDao repositoryDao = RepositoryDao.getRepositoryDao(tenantContext, repositoryId);
            // These documents came from a query, so the loop below re-validates each one before
            // deleting it.
            List<ObjectDataMongo> docsToDelete = repositoryDao.getOutdatedDocsToDelete();

            MongoService mongoService = new MongoService(tenantContext);
            for (ObjectDataMongo objectData : docsToDelete) {
            	String id = objectData.getId();
                String name = (String) objectData.getFirstValueOrNull("cmis:name");
                GregorianCalendar destructionDate = (GregorianCalendar) objectData.getFirstValueOrNullIncludeOriginalData("cmis:rm_destructionDate");
                String holdId = (String) objectData.getFirstValueOrNullIncludeOriginalData("cmis:rm_holdIds");

                // Checked again before every single deletion, since a long list may outlast
                // main-server status.
                mainServerSynchonizer.throwExceptionIfNoMainServer();

                // check conditions once again to make sure the data has not changed
                if (destructionDate != null &&  
                	destructionDate.getTimeInMillis() <= System.currentTimeMillis() &&
                	holdId == null) {
	            	// Deletion needs a past-or-present destruction date and no hold: a date one
	            	// minute ago with holdIds null is deleted and audited, while a future date or
	            	// any hold id goes to the else branch.
	            	try {
	            		mongoService.deleteObject(repositoryId, id, true, null);
	            		// The audit entry is written only after deleteObject returns without an
	            		// exception.
	            		AuditLog.oudatedRetentionDocDeleted(repositoryId, tenantContext.getTenant(), repositoryId, name, destructionDate.toString());
	            		
	            	} catch (RuntimeException e) {
	            		// One failed delete marks the result as failed, but the loop goes on with
	            		// the remaining documents.
	            		success = false;
	            		AbstractTracer.logError(logger, "RemoveOutdatedRetentionsSynchronizer.cleanTenantRepo - failed to delete: " + id + " - error: " + e.getMessage(), e, repositoryId, tenantContext);
	            	}
                } else {
                	// A document that no longer qualifies is skipped and logged, and it still
                	// counts as a failure.
                	success = false;
            		AbstractTracer.logError(logger, "RemoveOutdatedRetentionsSynchronizer.cleanTenantRepo - invalid doc to delete: " + id + 
            						" - destructionDate: " + destructionDate + " - holdIds: " + holdId, null, repositoryId, tenantContext);
                }
            }     
        } catch (RuntimeException e) {
        	// Failing to build the tenant context, look up the DAO or run the query fails only
        	// this tenant and repository pair.
        	success = false;
        	AbstractTracer.logError(logger, "RemoveOutdatedRetentionsSynchronizer.cleanTenantRepo", e, repositoryId, tenantContext);
        }
        
        return success;
    }

    /**
     * Adding an id that is already queued does nothing.
     */
    public static final void addRepoIdForAutomaticRetentionRemoval(String repositoryId) {
        synchronized (markForAutomaticRemoval) {
            if (!markForAutomaticRemoval.contains(repositoryId)) {
                markForAutomaticRemoval.add(repositoryId);
            }
        }
    }

    /**
     * LinkedList.remove(Object) returns false for an id that is not in the queue, so removing an
     * absent id leaves the list unchanged.
     */
    public static void removeRepoIdForAutomaticRetentionRemoval(String repositoryId) throws NoSuchElementException {
        synchronized (markForAutomaticRemoval) {
            markForAutomaticRemoval.remove(repositoryId);
        }
    }

    public static boolean containsRepoIdForAutomaticRetentionRemoval(String repositoryId) {
        synchronized (markForAutomaticRemoval) {
            // The answer is a snapshot and can change as soon as the lock is released.
            return markForAutomaticRemoval.contains(repositoryId);
        }
    }

    public static List<String> getRepoIdsForAutomaticRetentionRemoval() {
        synchronized (markForAutomaticRemoval) {
            // Returns a copy, so callers can iterate it without the lock, and later queue changes
            // do not show up in it.
            return new LinkedList<String>(markForAutomaticRemoval);
        }
    }

}
