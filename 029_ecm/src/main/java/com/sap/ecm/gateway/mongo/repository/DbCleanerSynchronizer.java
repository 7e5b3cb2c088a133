/*
 * Periodically deletes unreferenced MongoDB databases and then empties the content store's
 * recycling bin. run waits ten minutes once, then passes a one-hour interval to the inherited
 * runLoop, which calls runOnce. runOnce picks a mode: in a shared dev landscape any server cleans
 * with a one-hour window; otherwise only the main server cleans, using the configured window plus
 * six hours. cleanupDbs prunes the deletion history first, then applies a throttle kept in the
 * static lastCleanupTimeForDb. It then selects candidates from backend statistics, either by
 * deletion history or by markedForDeletion, and removes them with an optional delay between
 * deletions.
 */
package com.sap.ecm.gateway.mongo.repository;

import com.sap.ecm.gateway.commons.mongo.DeletedRepoEntry;
import com.sap.ecm.gateway.commons.mongo.MongoDbDeletedReposHelper;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Synchronizer;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.api.DbStatistic;
import com.sap.ecm.gateway.filecontent.ContentStoreHelper;
import com.sap.ecm.gateway.mongo.accessors.MainServerSynchronizer;
import com.sap.ecm.server.internal.AbstractTracer;
import com.sap.ecm.server.internal.EcmConfigApi;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class DbCleanerSynchronizer extends Synchronizer {

	/**
	 * Static, so all instances share one throttle; it starts at class-load time, so no db cleanup
	 * passes the throttle until more than DB_CLEANUP_INTERVAL after loading.
	 */
	private static long lastCleanupTimeForDb = System.currentTimeMillis();
	/**
	 * Ten minutes in milliseconds (600,000).
	 */
	private static long DB_CLEANUP_INTERVAL = 10 * 60 * 1000;
	/**
	 * Fourteen days in milliseconds: 14*24*3600 = 1,209,600, times 1000L gives 1,209,600,000.
	 */
	private static long DEFAULT_DB_CLEANUP_MARKED_DELETE_DURATION = 14 * 24 * 3600 * 1000L;
	
	private static Logger logger = Logger.getLogger(DbCleanerSynchronizer.class);

	/**
	 * Serves both as the loop interval and as the marked-deletion window in the shared dev
	 * landscape.
	 */
	private static final long INTERVAL = 1 * 60 * 60 * 1000L; // 1h 
	
	@SuppressWarnings("resource")
	private MainServerSynchronizer mainServerSynchonizer = null;
	
	public DbCleanerSynchronizer(MainServerSynchronizer mainServerSynchronizer) {
		super("EcmDbCleanerSynchronizer");
		this.mainServerSynchonizer = mainServerSynchronizer;
	}
	
	public DbCleanerSynchronizer() {
		super("EcmDbCleanerSynchronizer");
		// Without an injected instance, each cleaner gets its own main-server checker.
		this.mainServerSynchonizer = new MainServerSynchronizer();
	}
	
	@Override
	public void run() {
		String longDescription = "EcmDbCleanerSynchronizer.run()";
		long interval = INTERVAL;
		boolean sleepBeforeFirstRun = false;
		
        // This one-time wait happens before the loop, which is why sleepBeforeFirstRun is false.
        EcmUtils.sleep(10 * 60 * 1000); // wait 10 minutes before entering the loop
        
		runLoop(longDescription, interval, sleepBeforeFirstRun);
	}

	@Override
	public long runOnce() {
		try {
			setStartTime();
			boolean isFailure = false;
			// The dev-landscape flag takes precedence over main-server status, so every server
			// cleans there.
			if (EcmConfig.containsGeneralString("ecmSharedDevLandscape:enabled")) {
				//only go into this code in shared MongoDB dev landscape
				logger.error("Warning: Cleaning unreferenced dbs on non main ecm server only allowed in shared MongoDB dev landscapes");
				// With a one-hour window, history pruning in cleanupDbs uses a two-hour cutoff.
				long dbCleanupMarkedDeletionDuration = INTERVAL;
				boolean withSleepDelay = false;
				boolean isGeneralDevLandscape = true;
				isFailure = cleanupDbs(dbCleanupMarkedDeletionDuration, isGeneralDevLandscape, withSleepDelay);
			} else {
				// Non-main servers skip db cleanup but still empty the recycling bin below.
				if (mainServerSynchonizer.isMainServer()) {
					// With the 14-day default: 336 h + 6 h = 342 h = 1,231,200,000 ms.
					long dbCleanupMarkedDeletionDuration = getDbCleanupMarkedDeletedDuration() + 6 * 3600 * 1000L; //add 6h
					boolean withSleepDelay = true;
					boolean isGeneralDevLandscape = false;
					isFailure = cleanupDbs(dbCleanupMarkedDeletionDuration, isGeneralDevLandscape, withSleepDelay);
				}
			}	
			
			//cleanup recycling bin in content store
			Tracer.logWarning(logger, "cleanup recycle bin in content store", null);
			// A recycling-bin failure is only logged and does not set isFailure.
			try {
				EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
				ContentStoreHelper.emptyRecyclingBin(context);
			} catch (RuntimeException e) {
				Tracer.logWarning(logger, "error cleaning recycle bin in content store", e, null);
			}
			
			adaptStatData(isFailure); // stores the failure flag to the internal data structure
		} catch (RuntimeException e) {
			// Records the failure before rethrowing, so the statistics reflect the exception as
			// well.
			adaptStatData(true); // stores the failure flag to the internal data structure
			throw e;
		}
		// -1 asks the base class to use its default sleep time.
		return -1L; // use default value for time to sleep
	}

	/**
	 * Returns true on failure; any RuntimeException is logged and swallowed instead of reaching
	 * runOnce.
	 */
	public boolean cleanupDbs(long dbCleanupMarkedDeletionDuration, boolean isGeneralDevLandscape, boolean withSleepDelay) {
		boolean isFailure = false;
		try {
			long currentTimeMillis = System.currentTimeMillis();
			long dbLastCleanupTime = lastCleanupTimeForDb;
			long dbCleanupInterval = DB_CLEANUP_INTERVAL;
			EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
			// Passes the deletion-history helper a cutoff of twice the window before now; this
			// runs on every call, even when the throttle below skips the cleanup.
			MongoDbDeletedReposHelper.remove(currentTimeMillis - 2 * dbCleanupMarkedDeletionDuration, context);
			cleanupDbs(currentTimeMillis, dbLastCleanupTime, dbCleanupInterval, dbCleanupMarkedDeletionDuration, isGeneralDevLandscape, withSleepDelay);
		} catch (RuntimeException e) {
			AbstractTracer.logError(logger, "error cleaning unreferenced dbs", e, null, null);
			isFailure = true;
		}
		return isFailure;
	}
	
	/**
	 * Returns the larger of the configured content removal delay and 14 days; for example, 20 days
	 * yields 20 days, and 7 days yields 14 days.
	 */
	public static long getDbCleanupMarkedDeletedDuration() {
		long timeBufferForUpdateDeleteCollection = EcmConfig.getContentRemovalDelay();
		//use the larger of the configured content removal delay and the default duration
		if  (timeBufferForUpdateDeleteCollection > DEFAULT_DB_CLEANUP_MARKED_DELETE_DURATION) {
			return timeBufferForUpdateDeleteCollection;
		} else {
			return DEFAULT_DB_CLEANUP_MARKED_DELETE_DURATION;
		}
	}

	public void cleanupDbs(long currentTimeMillis, long dbLastCleanupTime, long dbCleanupInterval, long dbCleanupMarkedDeletionDuration, boolean isGeneralDevLandscape, boolean withSleepDelay) {
		Tracer.logInfo(logger, "DataCleanerSynchronizer - cleanupDbs entered - dbLastCleanupTime: " + dbLastCleanupTime + " - dbCleanupInterval: " + dbCleanupInterval + " - dbCleanupMarkedDeletionDuration: " + dbCleanupMarkedDeletionDuration);
		
		// Strictly greater: with the 10-minute interval, a call exactly 600,000 ms after the last
		// cleanup is skipped.
		if (currentTimeMillis - dbLastCleanupTime > dbCleanupInterval) {
			cleanupDbs(currentTimeMillis, dbCleanupMarkedDeletionDuration, isGeneralDevLandscape, withSleepDelay);
			// Updated only after a normal return, so a thrown exception leaves the old timestamp
			// and the next call tries again.
			lastCleanupTimeForDb = currentTimeMillis;
		}
	}

	@SuppressWarnings("deprecation")
	public void cleanupDbs(long currentTimeMillis, long dbCleanupMarkedDeletionDuration, boolean isGeneralDevLandscape, boolean withSleepDelay) {
		Tracer.logInfo(logger, "DBCleanerSynchronizer - cleanupDbs started");
		
		// The history-based strategy is used only outside the dev landscape and only when the
		// not-general flag is set.
		boolean useNewDeletionMethod = !isGeneralDevLandscape && EcmConfig.containsNotGeneralString("ndd_stop:enabled");
		if (useNewDeletionMethod) {
			Tracer.logWarning(logger, "DBCleanerSynchronizer - new DB cleanup strategy used", null);
		}

		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		// The same flag also changes how the backend collects the statistics.
		boolean fetchDbsFirst = useNewDeletionMethod;
		List<DbStatistic> statistics = SystemDao.getInstance().getStatisticsFromBackend(false, null, fetchDbsFirst, context);
		// Holds unreferenced content dbs that have no deletion mark; they are deleted only in the
		// dev landscape.
		List<DbStatistic> otherUnreferencedDeletionDateNull = new LinkedList<DbStatistic>();
		List<DbStatistic> dbsToRemove = new ArrayList<DbStatistic>();
		
		for (DbStatistic dbStatistic : statistics) {
			// not referenced
			if ("notReferenced".equals(dbStatistic.getDbStatus())) {
				
				logInfo("unreferenced db found in general", dbStatistic);
				
				//decide by the deletion history whether the db should be removed
				boolean shouldBeDeletedByNewStrategy = shouldBeDeleted(dbStatistic, currentTimeMillis, dbCleanupMarkedDeletionDuration, context);
				
				// In the old mode, the history-based decision is used only to cross-check and log
				// disagreements.
				if (useNewDeletionMethod) {
					if (shouldBeDeletedByNewStrategy) {
						dbsToRemove.add(dbStatistic);
					}
			    } else {
					addToRemoveListBasedOnMarkedForDeletion(dbStatistic, currentTimeMillis, dbCleanupMarkedDeletionDuration, isGeneralDevLandscape, otherUnreferencedDeletionDateNull,
							dbsToRemove, shouldBeDeletedByNewStrategy, context);
				}
			}
		}	//end for
		// In the dev landscape, content dbs without any mark are deleted as well.
		if (isGeneralDevLandscape) {
			dbsToRemove.addAll(otherUnreferencedDeletionDateNull);
		}
		if (dbsToRemove.size() > 0) {
			// Re-checks main-server status just before deleting, because it may have changed
			// during the scan; an exception here reaches the catch in cleanupDbs and counts as
			// failure.
			if (!isGeneralDevLandscape) {			
				mainServerSynchonizer.throwExceptionIfNoMainServer();
			}				
			// Without a sleep delay, as in the dev landscape, the dbs are removed back to back.
			long delay = 0L;
			if (withSleepDelay) {
				delay = getSleepDelay();
			}
			SystemDao.getInstance().removeNotReferencedDbsOrColls(dbsToRemove, delay, context);  //delay between DB deletions (10s by default)
		}
	}

	private long getSleepDelay() {
		// The default of 10 seconds stays if the config value is missing or cannot be parsed as a
		// long.
		long configuredDelay = 10000L;
		try {
			String delayString = EcmConfigApi.getGeneralStringFromCache("ndd_deleteDelay:");
			if (delayString != null) {
				configuredDelay = Long.parseLong(delayString);
			}
		} catch (Exception e) {
			AbstractTracer.logError(logger, "error fetching db delete delay", e, null, null);
		}
		return configuredDelay;
	}

	/**
	 * Old strategy: a db is removed only if its mark is older than the window; an error is logged
	 * whenever the history-based decision disagrees.
	 */
	private void addToRemoveListBasedOnMarkedForDeletion(DbStatistic dbStatistic, long currentTimeMillis, long dbCleanupMarkedDeletionDuration, boolean isGeneralDevLandscape, List<DbStatistic> otherUnreferencedDeletionDateNull, List<DbStatistic> dbsToRemove, boolean shouldBeDeletedByNewStrategy, EcmContext context) {
		Long markedForDeletion = dbStatistic.getMarkedForDeletion();
		
		if (markedForDeletion != null) {
			// Example: with a 342 h window and a mark 400 h old, the elapsed time exceeds the
			// window and the db is added.
			if (currentTimeMillis - markedForDeletion > dbCleanupMarkedDeletionDuration) {
				dbsToRemove.add(dbStatistic);
				logWarning("unreferenced db found to delete with markedForDeletion", dbStatistic);
				if (!shouldBeDeletedByNewStrategy) {
					logError("unreferenced db with deletion date should not be deleted by new strategy", dbStatistic);
				}
			} else {
				if (shouldBeDeletedByNewStrategy) {
					logError("unreferenced db with deletion date should only be deleted by new strategy", dbStatistic);
				}
			}
		} else {
			logWarning("unreferenced db found with markedForDeletion is null", dbStatistic);
			// Metadata dbs without a mark are never collected, even in the dev landscape.
			if (!dbStatistic.isMetaData() && isGeneralDevLandscape) {
				otherUnreferencedDeletionDateNull.add(dbStatistic);
				logWarning("unreferenced content db for general dev landscape found", dbStatistic);
			}
		}
	}

	private void logError(String message, DbStatistic dbStatistic) {
		Tracer.logError(logger, getMessage(message, dbStatistic), null, dbStatistic.getRepositoryId(), null);
	}

	private static void logWarning(String message, DbStatistic dbStatistic) {
		Tracer.logWarning(logger, getMessage(message, dbStatistic), null);
	}
	
	private void logInfo(String message, DbStatistic dbStatistic) {
		Tracer.logInfo(logger, getMessage(message, dbStatistic));
	}
	
	/**
	 * Builds one line with the identifying fields; markedForDeletion prints as null when unset.
	 */
	private static String getMessage(String message, DbStatistic dbStatistic) {
		return message + " - dbName: " + dbStatistic.getDbName() + " - UuidForCollections: " + dbStatistic.getUuidForCollections() + " - isMetaData: " + dbStatistic.isMetaData() 
				+ " - isStoredInMongoDb: " + dbStatistic.isStoredInMongoDb()
				+ " - account: " + dbStatistic.getAccount() + " - repositoryId: " + dbStatistic.getRepositoryId() + " - tenant: " + dbStatistic.getTenant() 
				+ " - markedForDeletion: " + dbStatistic.getMarkedForDeletion();
	}

	/**
	 * Static, so it can be used without an instance; anything not marked notReferenced is kept.
	 */
	public static boolean shouldBeDeleted(DbStatistic dbStatistic, long currentTimeMillis, long dbCleanupMarkedDeletionDuration, EcmContext context) {
		if (!"notReferenced".equals(dbStatistic.getDbStatus())) {
			return false;
		}
		
		boolean shouldBeDeleted = false;
		String contentDbName = EcmUtils.getContentDbName(dbStatistic.getRepositoryId(), dbStatistic.getDbName(), dbStatistic.getUuidForCollections());
		List<DeletedRepoEntry> deletionEntries = MongoDbDeletedReposHelper.getEntriesForContentDbName(contentDbName, context);
		// Without any history entry the db is deleted at once, regardless of age.
		if (deletionEntries.size() == 0) {
			//no deletion history: the db should be deleted
			logWarning("unreferenced db found to delete with deletion history (no entries)", dbStatistic);
		    shouldBeDeleted = true;	
		} else {
			//compare against the latest deletion entry
			long lastDeletionTime = deletionEntries.get(deletionEntries.size() - 1).getDeletionDate().getTime();
			// Takes the last entry in the returned list as the latest; for example, with a
			// one-hour window, a deletion 90 minutes ago gives 5,400,000 > 3,600,000, so the db is
			// deleted.
			if  (currentTimeMillis - lastDeletionTime > dbCleanupMarkedDeletionDuration) {
				logWarning("unreferenced db found to delete with deletion history (old entries)", dbStatistic);
				shouldBeDeleted = true;
			}
		}
		return shouldBeDeleted;
	}

	@Override
	protected String getStatusOfSubclass() {
		return RETURN_L1;
	}
	
}
