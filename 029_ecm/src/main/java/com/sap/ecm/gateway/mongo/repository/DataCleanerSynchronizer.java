/*
 * Periodic background job that, only on the main server, removes leftover data from MongoDB-backed
 * repositories. cleanAll fetches the last-write markers newer than a border derived from the
 * stored last run time. For each marker's repository and tenant it does four things in order: it
 * drops change-log collections disabled for over two hours, deletes old versions and PWCs that
 * fell off the version chain, and cleans unreferenced content either in MongoDB or through the
 * content store's delete collection and new-content scan. Per-run durations accumulate in instance
 * fields and are copied into last* fields for getStatusOfSubclass, while the plain counters grow
 * across all runs. The main-server check is repeated before each write, and the stored border only
 * advances when a whole run succeeded.
 */
package com.sap.ecm.gateway.mongo.repository;

import com.sap.ecm.gateway.commons.api.TenantInfo;
import com.sap.ecm.gateway.commons.mongo.DeleteCollectionEntryMongo;
import com.sap.ecm.gateway.commons.mongo.LastWriteMarkerMongo;
import com.sap.ecm.gateway.commons.mongo.MongoDbLastWriteMarkerHelper;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbWriteAnalyzer;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Synchronizer;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.api.RepositoryConfigEntry;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;
import com.sap.ecm.gateway.filecontent.store.PartitionReadOnlyException;
import com.sap.ecm.gateway.mongo.accessors.MainServerSynchronizer;
import com.sap.ecm.gateway.mongo.db.RepConfigFetchInfo;
import com.sap.ecm.gateway.mongo.fulltext.PersistenceWrapper;
import com.sap.ecm.gateway.multidc.MultiDcManager;
import com.sap.ecm.server.internal.AbstractTracer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.enums.ChangeType;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;

public class DataCleanerSynchronizer extends Synchronizer {
	/**
	 * Fields prefixed last hold the values of the most recently finished cleanAll and exist only
	 * for the status text.
	 */
	private long lastNumberOfLastWriteEntries = 0;
	private long lastTimeBorderWithBuffer = 0;
	private long lastLastUpdateTime = 0;
	private long lastNotChangedBorder = 0;
	private long lastDurationFetchAllLastWriteMarker = 0;
	private long lastDurationGetConfigEntry = 0;
	/**
	 * Per-run accumulators, zeroed at the start of cleanAll and summed by the helper methods.
	 */
	private long durationFetchAllLastWriteMarker = 0;
	private long durationGetConfigEntry = 0;
	private long lastDurationGetRepInfo = 0;
	private long lastDurationCleanInvalid = 0;
	private long lastDurationCleanContent = 0;
	private long lastDurationCleanContentMongo = 0;
	private long lastDurationCleanContentFile = 0;
	private long durationGetRepInfo = 0;
	private long durationCleanInvalid = 0;
	private long durationCleanContent = 0;
	private long durationCleanContentMongo = 0;
	private long durationCleanContentFile = 0;
	
	/**
	 * Cumulative counters over the object's lifetime; cleanAll never resets them.
	 */
	private long cleanInvalidVersionCounter = 0;
	private long danglingContentInMongoCounter = 0;
	private long deleteCollCounter = 0;
	private long deleteCollRemoveContentCounter = 0;
	private long lastDeleteCollRemoveContentCounter = 0;
	/**
	 * tmp* fields are zeroed at the start of each run and copied into their last* counterparts at
	 * its end.
	 */
	private long tmpLastDeleteCollRemoveContentCounter = 0;
	private long deleteCollNotRemoveContentCounter = 0;
	private long lastDurationUpdateDeleteColl = 0;
	private long tmpLastDurationUpdateDeleteColl = 0;
	private long lastDurationUpdateNewContent = 0;
	private long tmpLastDurationUpdateNewContent = 0;
	private long lastUpdateNewContentCounter = 0;
	private long tmpLastUpdateNewContentCounter = 0;
	
	/**
	 * Lookback for content whose upload may still be running; checkContentWriteDuration rejects
	 * writes lasting longer than this minus one hour, so content older than this buffer is no
	 * longer being written.
	 */
	public static long TIME_BUFFER_FOR_LONG_CONTENT_CREATION = 1000 * 60 * 60 * 24; // 1 day
	
	private static Logger logger = Logger.getLogger(DataCleanerSynchronizer.class);
	
	private static final long ONE_HOUR = 1000 * 60 * 60;
	private static final long THIRTY_THREE_MINS = 1000 * 60 * 33;
	private static final long FIFTEEN_MINUTES = 1000 * 60 * 15;
	
	/**
	 * Decides whether this node may clean and is queried before each write so a node that lost the
	 * main role stops.
	 */
	private MainServerSynchronizer mainServerSynchonizer;
	
	public DataCleanerSynchronizer(MainServerSynchronizer mainServerSynchonizer) {
		super("EcmDataCleanerSynchronizer");
		this.mainServerSynchonizer = mainServerSynchonizer;
	}

	/**
	 * Creates its own MainServerSynchronizer, whereas the other constructor lets the caller supply
	 * one.
	 */
	public DataCleanerSynchronizer() {
		super("EcmDataCleanerSynchronizer");
		mainServerSynchonizer = new MainServerSynchronizer();
	}

	@Override
	public void run() {
		String method = "DataCleanerSynchronizer.run()";
		long sleepDuration = THIRTY_THREE_MINS; // run every 33 minutes
		boolean sleepBeforeFirstRun = false;
		
		EcmUtils.sleep(FIFTEEN_MINUTES);
		
		runLoop(method, sleepDuration, sleepBeforeFirstRun);
	}

	@Override
	public long runOnce() {
		try {
			setStartTime();
			boolean success = true;
			if(mainServerSynchonizer.isMainServer()) {
				success = cleanAll();
			}
			adaptStatData(!success);
		} catch(RuntimeException e) {
			adaptStatData(true);
			throw e; // error already tracked
		}
		return -1;
	}
	
	/**
	 * Uses the majority server time minus 5 minutes (300000 ms) as the border, so writes still
	 * propagating are not judged, and the configured content removal delay for delete-collection
	 * entries.
	 */
	public boolean cleanAll() {
		Long timeBorder = MongoDbWriteAnalyzer.getTimeOfLatestServerInMajority();
		long timeBorderWithBuffer = timeBorder - 300000L; // 5 minutes buffer
		long timeBufferforUpdateDeleteCollection = EcmConfig.getContentRemovalDelay();
		return cleanAll(timeBorderWithBuffer, timeBufferforUpdateDeleteCollection, TIME_BUFFER_FOR_LONG_CONTENT_CREATION);
	}
	
	/**
	 * Returns true only if every marker was processed without an exception, which is the condition
	 * for persisting the new border.
	 */
	public boolean cleanAll(long timeBorderWithBuffer, long timeBufferForUpdateDeleteColl, 
			long timeBufferForLongContentCreation) {
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		durationFetchAllLastWriteMarker = 0;
		durationGetConfigEntry = 0; 
		durationGetRepInfo = 0;
		durationCleanInvalid = 0;
		durationCleanContent = 0;
		durationCleanContentMongo = 0;
		durationCleanContentFile = 0;
		tmpLastDeleteCollRemoveContentCounter = 0;
		tmpLastDurationUpdateDeleteColl = 0;
		tmpLastDurationUpdateNewContent = 0;
		tmpLastUpdateNewContentCounter = 0;
		
		// determine border for last update time
		long lastUpdateTime = SystemDao.getInstance().getDataCleanerSynchronizerLastUpdate(context);
		// longDuration is the larger of the two buffers, because markers must cover every object
		// either cleaning step may still have to judge.
		long longDuration = timeBufferForUpdateDeleteColl;
		if(timeBufferForLongContentCreation > timeBufferForUpdateDeleteColl) {
			longDuration = timeBufferForLongContentCreation;
		}
		// Example: lastUpdateTime 100,000,000,000, longDuration 86,400,000 (one day) gives
		// 100,000,000,000 - 86,400,000 - 1,200,000 = 99,912,400,000; markers written after that
		// point are fetched.
		long notChangedBorder = lastUpdateTime - longDuration - 1000 * 60 * 20;  // 20 minutes extra buffer
		
		long startTime = System.currentTimeMillis();
		// fetch all last write marker entries
		List<LastWriteMarkerMongo> fetchAllBefore = MongoDbLastWriteMarkerHelper.fetchAllAfter(notChangedBorder, context);
		durationFetchAllLastWriteMarker = System.currentTimeMillis() - startTime;
		// call each lastWriteMarkerEntry for cleaning dangling objects
		HashMap<String, RepositoryConfigEntry> alreadyFoundConfigEntries = new HashMap<String, RepositoryConfigEntry>();
		boolean success = true;
		for(LastWriteMarkerMongo lastWriteMarkerMongo : fetchAllBefore) {
			// Called outside the per-marker try, so an exception from it is not counted as a
			// marker failure but leaves cleanAll entirely.
			mainServerSynchonizer.throwExceptionIfNoMainServer();
			try {
				startTime = System.currentTimeMillis();
				// get repository
				RepositoryConfigEntry repConfigEntry = alreadyFoundConfigEntries.get(lastWriteMarkerMongo.getRepositoryId());
				if(repConfigEntry == null) {
					try {
						// get repository info
						RepConfigFetchInfo toFetch = new RepConfigFetchInfo();
						// Fetching all tenants is needed because cleanRepositoryForTenant searches
						// the entry's tenant list for the marker's tenant.
						toFetch.setFetchAllTenants(true);
						repConfigEntry = SystemDao.getInstance().getConfigEntry(lastWriteMarkerMongo.getRepositoryId(), toFetch, context);
					} catch(CmisObjectNotFoundException e) {
						repConfigEntry = null;
					}
				}
				durationGetConfigEntry += System.currentTimeMillis() - startTime;
				// call for repository
				if(repConfigEntry != null) {
					alreadyFoundConfigEntries.put(lastWriteMarkerMongo.getRepositoryId(), repConfigEntry);
					
					boolean tmpSuccess = cleanRepositoryForTenant(repConfigEntry, lastWriteMarkerMongo.getTenant(),
							timeBorderWithBuffer, timeBufferForUpdateDeleteColl, timeBufferForLongContentCreation,
							context);
					// A failing repository does not stop the loop; the remaining markers are still
					// processed.
					success = success && tmpSuccess;
				}
			} catch(Exception e) {
				AbstractTracer.logErrorIfExceptionNotNull(logger, "DataCleanerSynchronizer.cleanAll", e, null, null);
				success = false;
			}
		}
		// update DataCleanerSynchronizer last update time if no error occurred
		if(success) {
			mainServerSynchonizer.throwExceptionIfNoMainServer();
			// Stores the majority-based border of this run, not the current time, as the new last
			// update time.
			SystemDao.getInstance().setDataCleanerSynchronizerLastUpdate(timeBorderWithBuffer, context);
		}
		
		// Copies this run's values to the last* fields shown by getStatusOfSubclass.
		lastNumberOfLastWriteEntries = fetchAllBefore.size();
		lastTimeBorderWithBuffer = timeBorderWithBuffer;
		lastLastUpdateTime = lastUpdateTime;
		lastNotChangedBorder = notChangedBorder;
		lastDurationFetchAllLastWriteMarker = durationFetchAllLastWriteMarker;
		lastDurationGetConfigEntry = durationGetConfigEntry;
		lastDurationGetRepInfo = durationGetRepInfo;
		lastDurationCleanInvalid = durationCleanInvalid;
		lastDurationCleanContent = durationCleanContent;
		lastDurationCleanContentMongo = durationCleanContentMongo;
		lastDurationCleanContentFile = durationCleanContentFile;
		lastDeleteCollRemoveContentCounter = tmpLastDeleteCollRemoveContentCounter;
		lastDurationUpdateDeleteColl = tmpLastDurationUpdateDeleteColl;
		lastDurationUpdateNewContent = tmpLastDurationUpdateNewContent;
		lastUpdateNewContentCounter = tmpLastUpdateNewContentCounter;
		
		return success;
	}

	/**
	 * The cast requires a RepositoryConfigEntryMongo; a null tenant list returns true without
	 * cleaning anything.
	 */
	private boolean cleanRepositoryForTenant(RepositoryConfigEntry repConfigEntry, String tenant, long timeBorderWithBuffer,
			long timeBufferForUpdateDeleteColl, long timeBufferForLongContentCreation,
			EcmContext context) {
		boolean success = true;
		// iterate over tenants of repConfig Entry
		RepositoryConfigEntryMongo repConfogEntryMongo = (RepositoryConfigEntryMongo)repConfigEntry;
		List<TenantInfo> tenantInfos = repConfogEntryMongo.getTenantInfos();
		if(tenantInfos != null) {
			for(TenantInfo tenantInfo : tenantInfos) {
				// only clean the tenant of the last write marker
				if(tenantInfo.getTenantId().equals(tenant)) {
					try {
						cleanTenantRepository(repConfigEntry.getRepositoryId(), (TenantInfoMongo)tenantInfo, 
								timeBorderWithBuffer, timeBufferForUpdateDeleteColl, timeBufferForLongContentCreation,
								context);
					} catch(Exception e) {
						// The exception is logged here and not rethrown, so other tenants of the
						// entry are still processed and only the boolean result reports the
						// failure.
						log(repConfigEntry, context, e);
						success = false;
					}
				}
			}
		}
		return success;
	}
	/**
	 * A PartitionReadOnlyException is logged as a warning, every other exception as an error; in
	 * both cases the caller still counts the tenant as failed.
	 */
	private void log(RepositoryConfigEntry repConfigEntry, EcmContext context, Exception e) {
		if(e instanceof PartitionReadOnlyException) {
			AbstractTracer.logWarning(logger, "DataCleanerSynchronizer.cleanRepository", e, 
					repConfigEntry.getRepositoryId(), context);
		} else {
			AbstractTracer.logErrorIfExceptionNotNull(logger, "DataCleanerSynchronizer.cleanRepository", e, 
					repConfigEntry.getRepositoryId(), context);
		}
	}
	
	private void cleanTenantRepository(String repositoryId, TenantInfoMongo tenantInfoMongo,
			long timeBorderWithBuffer, long timeBufferForUpdateDeleteColl,
			long timeBufferForLongContentCreation, EcmContext context) {
		// Cleaning runs with a tenant-specific admin context that carries a copy of the master
		// counter of the run's context.
		EcmContext tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithCopiedMasterCounter(tenantInfoMongo.getTenantId(), context);
		RepositoryDao repDao = RepositoryDao.getRepositoryDao(tenantContext, repositoryId);
		// get repository info
		long startTime = System.currentTimeMillis();
		RepositoryInfoMongo repInfo = repDao.getRepositoryInfo();
		durationGetRepInfo += (System.currentTimeMillis() - startTime);
		// delete log collection if changelog deactivated >2h ago
		mainServerSynchonizer.throwExceptionIfNoMainServer();
		// The steps run in this order and share repDao; an exception in one skips the later steps
		// for this tenant.
		deleteLogCollection(repDao, repInfo, tenantInfoMongo, tenantContext);
		// clean invalid old versions 
		startTime = System.currentTimeMillis();
		cleanInvalidVersionsAndPwcs(repositoryId, timeBorderWithBuffer, tenantContext);
		durationCleanInvalid += (System.currentTimeMillis() - startTime);
		// clean dangling content
		startTime = System.currentTimeMillis();
		cleanDanglingContent(repositoryId, timeBorderWithBuffer, timeBufferForUpdateDeleteColl,
				timeBufferForLongContentCreation, tenantContext);
		durationCleanContent += (System.currentTimeMillis() - startTime);
	}

	/**
	 * Acts only when the change log is explicitly disabled (null means nothing is done) and the
	 * disable time lies more than two hours back, e.g. disabled 3 h ago gives 10,800,000 >
	 * 7,200,000.
	 */
	public static void deleteLogCollection(RepositoryDao repDao, RepositoryInfoMongo repInfo, TenantInfoMongo tenantInfoMongo, EcmContext tenantContext) {
		try {
			Boolean enableChangeLog = repInfo.getAdditionalSettings().isEnableChangeLog();
			if(Boolean.FALSE.equals(enableChangeLog)) {
				long disableTime = repInfo.getAdditionalSettings().getTimeoutOrDisabledTime();
				long twoHours = 1000 * 60 * 60 * 2;
				if(System.currentTimeMillis() - disableTime > twoHours) {
					repDao.removeLogCollection(tenantInfoMongo, twoHours);
				}
			}
		} catch(RuntimeException e) {
			AbstractTracer.logError(logger, "DataCleanerSynchronizer.deleteLogCollection()", e, repInfo.getId(), tenantContext);
			MongoDbLastWriteMarkerHelper.insert(repInfo.getId(), tenantInfoMongo.getTenantId(), tenantContext);
		}
	}

	/**
	 * Repeats the query until it returns null, so each processed object must stop being unchecked;
	 * the inner method clears that state via updateUncheckedOldVersionsPwc(null).
	 */
	private void cleanInvalidVersionsAndPwcs(String repositoryId, long timeBorderWithBuffer, EcmContext context) {
		Throwable ex = null;
		try {
			RepositoryDao repDao = RepositoryDao.getRepositoryDao(context, repositoryId);
			// process each unchecked old version or pwc until none is left
			ObjectDataMongo lastVersion = repDao.getUncheckedOldVersionOrPwc(repositoryId, timeBorderWithBuffer);
			while(lastVersion != null) {
				++cleanInvalidVersionCounter;
				// call method with last version
				mainServerSynchonizer.throwExceptionIfNoMainServer();
				// The marker is written before the change so that, if processing fails midway, the
				// repository is revisited in a later run.
				MongoDbLastWriteMarkerHelper.insert(repositoryId, context.getTenant(), context);
				cleanInvalidVersionsAndPwcs(repositoryId, lastVersion, context);
				lastVersion = repDao.getUncheckedOldVersionOrPwc(repositoryId, timeBorderWithBuffer);
			}
		} catch (RuntimeException e) {
			ex = e;
			throw e;
		} finally {
			// Runs in finally but logs only when ex was set, i.e. when a RuntimeException passed
			// through.
			AbstractTracer.logErrorIfExceptionNotNull(logger, "cleanInvalidVersionsAndPwcs(String repositoryId)", ex, repositoryId, context);
		}
	}

	private void cleanInvalidVersionsAndPwcs(String repositoryId, ObjectDataMongo lastVersion, EcmContext context) {
		// get old versions of the version series
		RepositoryDao repDao = RepositoryDao.getRepositoryDao(context, repositoryId);
		// Objects without a version series id are not changed by this method.
		String versionSeriesId = (String)lastVersion.getFirstValueOrNull(PropertyIds.VERSION_SERIES_ID);
		if(versionSeriesId != null) {
			List<ObjectDataMongo> oldVersionsObjects = repDao.getOldVersions(versionSeriesId);

			// calculate valid versions
			List<ObjectDataMongo> validVersions = computeValidVersionsPwcs(lastVersion, oldVersionsObjects);
			// calculate size of valid versions
			long resultingVersionSeriesContentSize = lastVersion.computeVersionSeriesContentSize(validVersions);
			lastVersion.setVersionSeriesContentSize(resultingVersionSeriesContentSize);
			
			// calculate list of invalid versions
			HashSet<ObjectDataMongo> invalidVersions = computeInvalidVersionsPwcs(oldVersionsObjects, validVersions);
			
			// block and save last version
			lastVersion.adaptIdent(repDao.getFullTextIndexedFromCache());
			// The last version stays blocked while old versions are deleted; the finally block
			// always unblocks, saves and reindexes it, also after an exception.
			String lastVersionChangeToken = repDao.blockAndSaveIfNotBlocked(lastVersion, false);
			try {
				// delete invalid versions
				String owner = (String)lastVersion.getFirstValueOrNull("sap:owner");
				for(ObjectDataMongo next: invalidVersions) {
					// log deletion
					AbstractTracer.logError(logger, "DataCleanerSynchronizer.cleanInvalidVersionsAndPwcs(...): delete " + next.getId(), null, repositoryId, context);
					// add change log entry for deletion of old version
					repDao.addChangeLogEntry(next.getId(), ChangeType.DELETED, lastVersion.getAcl(), null, owner, null);
					// delete old version
					mainServerSynchonizer.throwExceptionIfNoMainServer();
					repDao.deleteOldVersionOrPwc(validVersions, lastVersion, next);
				}

				// Clears the unchecked state so the outer loop does not return this object again.
				lastVersion.updateUncheckedOldVersionsPwc(null);
			} finally {
				repDao.prepareForUnblock(lastVersion, lastVersionChangeToken, false);
				repDao.unblockAndSaveNoPreparation(lastVersion, lastVersionChangeToken);
				PersistenceWrapper.storeElasticSearchAsyncNoException(repDao, lastVersion, null);
			}
		}
	}

	/**
	 * Uses List.contains, so membership follows ObjectDataMongo.equals.
	 */
	private HashSet<ObjectDataMongo> computeInvalidVersionsPwcs(List<ObjectDataMongo> oldVersionsObjects, List<ObjectDataMongo> validVersions) {
		HashSet<ObjectDataMongo> invalidVersions = new HashSet<ObjectDataMongo>();
		for(ObjectDataMongo next: oldVersionsObjects) {
			if(!validVersions.contains(next)) {
				invalidVersions.add(next);
			}
		}
		return invalidVersions;
	}

	/**
	 * Example: lastVersion points to B, B points to A, A has no nextVersionId; the chain yields
	 * [B, A] plus any PWC whose id equals the checked-out id, and an old version C outside both is
	 * invalid. The walk stops at the first id not found among the old versions.
	 */
	private List<ObjectDataMongo> computeValidVersionsPwcs(ObjectDataMongo lastVersion, List<ObjectDataMongo> oldVersionsObjects) {
		String checkedOutId = (String) lastVersion.getFirstValueOrNull(PropertyIds.VERSION_SERIES_CHECKED_OUT_ID);
		List<ObjectDataMongo> validVersions = new ArrayList<ObjectDataMongo>();
		for(ObjectDataMongo next: oldVersionsObjects) {
			Boolean isPwc = (Boolean) next.getFirstValueOrNull("sap:ispwc");
			if(isPwc != null && isPwc.booleanValue() && next.getId().equals(checkedOutId)) {
				validVersions.add(next);
			}
		}
		String nextVersionId = (String) lastVersion.getFirstValueOrNull("sap:nextVersionId");
		while(nextVersionId != null) {
			boolean newFound = false;
			for(ObjectDataMongo next: oldVersionsObjects) {
				if(next.getId().equals(nextVersionId)) {
					validVersions.add(next);
					nextVersionId = (String) next.getFirstValueOrNull("sap:nextVersionId");
					newFound = true;
					break;
				}
			}
			if(!newFound) {
				nextVersionId = null;
			}
		}
		return validVersions;
	}

	private void cleanDanglingContent(String repositoryId, long timeBorderWithBuffer,
			long timeBufferForUpdateDeleteColl, long timeBufferForLongContentCreation, EcmContext context) {
		Throwable ex = null;
		try {
			RepositoryDao repDao = RepositoryDao.getRepositoryDao(context, repositoryId);
			long startTime = System.currentTimeMillis();
			// MongoDB-stored content is judged against the border minus the long-content buffer,
			// while the content-store path receives both buffers separately.
			if(!repDao.useContentStore()) {
				cleanDanglingContentFromMongoDb(repDao, timeBorderWithBuffer - timeBufferForLongContentCreation);
				durationCleanContentMongo += (System.currentTimeMillis() - startTime);
			} else {
				cleanDanglingContentFromContentStore(repDao, timeBorderWithBuffer, timeBufferForUpdateDeleteColl, timeBufferForLongContentCreation);
				durationCleanContentFile += (System.currentTimeMillis() - startTime);
			}
		} catch (RuntimeException e) {
			ex = e;
			throw e;
		} finally {
			AbstractTracer.logErrorIfExceptionNotNull(logger, "DataCleanerSynchronizer.cleanDanglingContent(RepositoryDao repDao)", ex, 
					repositoryId, context);
		}
	}

	/**
	 * Processes the delete collection first and then the newly written content, summing each
	 * duration into its own tmp* field.
	 */
	protected void cleanDanglingContentFromContentStore(RepositoryDao repDao,
			Long timeBorderWithBuffer, long timeBufferForUpdateDeleteColl, long timeBufferForLongContentCreation) {
		long startTime = System.currentTimeMillis();
		updateDeleteColl(repDao, timeBorderWithBuffer, timeBufferForUpdateDeleteColl);
		tmpLastDurationUpdateDeleteColl += (System.currentTimeMillis() - startTime);
		startTime = System.currentTimeMillis();
		updateNewContent(repDao, timeBorderWithBuffer, timeBufferForLongContentCreation);
		tmpLastDurationUpdateNewContent += (System.currentTimeMillis() - startTime);
	}

	
	/**
	 * Resumes from the stored content-store update time, falling back to the repository creation
	 * time and then to a fixed start time; a stored time beyond the border only logs a warning and
	 * returns.
	 */
	protected void updateNewContent(RepositoryDao repDao, long timeBorderWithBuffer, long timeBufferForLongContentCreation) {
		Long lastUpdateTime = repDao.getLastContentStoreUpdateTime();
		if(lastUpdateTime == null) {
			lastUpdateTime = repDao.getRepositoryInfo().getCreationTime();
			if(lastUpdateTime == null) {
				lastUpdateTime = 1345528102552L; // fallback start time
			}
		} else if(lastUpdateTime > timeBorderWithBuffer) {
			AbstractTracer.logWarning(logger, "current update time smaller than last update time", null);
			return;
		}

		UpdateCounter counter = new UpdateCounter();
		
		long currentUpdateTime = lastUpdateTime;
		// Example: stored time 10:07, border 10:40: iterations at 10:07, 10:22 and 10:37 run
		// because their intervals begin at 10:00, 10:15 and 10:30; at 10:52 the interval begins at
		// 10:45, which is after 10:40, so the loop ends.
		while (beginOfFifteenMinutesInterval(currentUpdateTime) <= timeBorderWithBuffer) {
			// 1) get id from content store if updateTime is in correct range			
			long currentUpdateTimeMinusOneDay = currentUpdateTime - timeBufferForLongContentCreation;
			
			Set<String> contentIds = repDao.getContentIdsFromContentStore(currentUpdateTimeMinusOneDay, currentUpdateTimeMinusOneDay);
			// Content ids from remote data centers are added to the same set before checking.
			MultiDcManager.getInstance().addRemoteContentIds(repDao, currentUpdateTimeMinusOneDay, currentUpdateTimeMinusOneDay, contentIds);
			tmpLastUpdateNewContentCounter += contentIds.size();
			
			if (logger.isInfoEnabled()) {
				logger.info(String.format("Handling %s documents, currentUpdateTime %s, timeBorderWithBuffer: %s, currentUpdateTimeMinusOneDay: %s",
						Integer.valueOf(contentIds.size()), Long.valueOf(currentUpdateTime),
						Long.valueOf(timeBorderWithBuffer), Long.valueOf(currentUpdateTimeMinusOneDay)));
			}
			
			for(String contentId: contentIds) {
				// 2) for each just received id: check that a node still references the content
				updateNewContentId(repDao, contentId);
			}
			
			counter.increase(1, contentIds.size());
			// Persists currentUpdateTime, the start of the iteration just processed, so a later
			// run resumes there and rescans that interval rather than skipping any.
			counter.updateIfDue(repDao, currentUpdateTime);

			currentUpdateTime += FIFTEEN_MINUTES;
		}
		
		// After the loop, the border itself is stored as the new content-store update time.
		counter.update(repDao, timeBorderWithBuffer);
	}

	/**
	 * Content still referenced by a node, or with a delete-collection entry, is left alone; the
	 * latter is handled by updateDeleteColl.
	 */
	private void updateNewContentId(RepositoryDao repDao, String contentId) {
		try {
			repDao.getNodeWithContentId(contentId);
		} catch(CmisObjectNotFoundException e) {
			DeleteCollectionEntryMongo potentiallyUpdatedEntry = repDao.getDeleteCollEntry(contentId);
			if(potentiallyUpdatedEntry == null) {
				// The marker is written before removal so the repository is revisited if the
				// removal fails.
				MongoDbLastWriteMarkerHelper.insert(repDao.getRepositoryId(), repDao.getContext().getTenant(), repDao.getContext());
				mainServerSynchonizer.throwExceptionIfNoMainServer();
				// there is no delete coll entry, but also no node in the repository => corrupted content, clean it up immediately
				Tracer.logWarning(logger, 
						"DataCleanerSynchronizer: unreferences content removed in background - content Id: "
						+ contentId, null, repDao.getRepositoryId(), true, repDao.getContext());
				repDao.removeContentDirectly(contentId);
			}
		}
	}

	/**
	 * Rounds down to a 15-minute boundary, e.g. 1,000,000 ms gives 1,000,000 - 100,000 = 900,000.
	 */
	private static long beginOfFifteenMinutesInterval(long timestamp) {
		return timestamp - timestamp % FIFTEEN_MINUTES;
	}

	/**
	 * Inner non-static class so update can reach mainServerSynchonizer; it limits how often
	 * progress of updateNewContent is written.
	 */
	private class UpdateCounter {
		private int intervalCounter = 0;
		private int documentCounter = 0;
		
		public void increase(int intervalIncrement, int documentIncrement) {
			intervalCounter += intervalIncrement;
			documentCounter += documentIncrement;
		}
		
		private void reset() {
			intervalCounter = 0;
			documentCounter = 0;
		}
		
		private boolean isUpdateDue() {
			// An update is due after 12 intervals (three hours of 15-minute steps) or once at
			// least 100 documents were seen in at least one interval.
			return (intervalCounter >= 12) || (intervalCounter >= 1 && documentCounter >= 100);
		}

		public void updateIfDue(RepositoryDao repDao, long updateTime) {
			if (isUpdateDue()) {
				update(repDao, updateTime);
			}
		}
		
		/**
		 * Writes the progress time and resets both counters.
		 */
		public void update(RepositoryDao repDao, long updateTime) {
			mainServerSynchonizer.throwExceptionIfNoMainServer();
			repDao.setLastContentStoreUpdateTime(updateTime);
			reset();
			if (logger.isInfoEnabled()) {
				logger.info("Update at " + updateTime);
			}
		}
	}

	protected void updateDeleteColl(RepositoryDao repDao, long timeBorderWithBuffer, long timeBufferForUpdateDeleteColl) {
		// Only entries older than the border minus the content removal delay are fetched, in
		// batches of at most 20.
		long timeBorder = timeBorderWithBuffer - timeBufferForUpdateDeleteColl;
		int maxNumOfItems = 20;
		List<DeleteCollectionEntryMongo> deleteCollEntries = repDao.getEntriesFromDeleteColl(timeBorder,
				maxNumOfItems);
		// Ends when the query returns no entries, so the update at the end of each batch must
		// change the fetched entries for the next query to differ.
		while (!deleteCollEntries.isEmpty()) {
			++deleteCollCounter;
			List<String> idsRemoveContent = new ArrayList<String>();
			List<DeleteCollectionEntryMongo> idsNotRemoveContent = new ArrayList<DeleteCollectionEntryMongo>();
			for(DeleteCollectionEntryMongo deleteCollEntry : deleteCollEntries) {
				String contentId = deleteCollEntry.getContentId();
				try {
					repDao.getNodeWithContentId(deleteCollEntry.getContentId());
					// Node was found: content may NOT be removed
					idsNotRemoveContent.add(deleteCollEntry);
				} catch(CmisObjectNotFoundException e) {
					// Re-reads the entry after the node lookup: content is removed only if the
					// entry still has the same timestamp, i.e. no newer deletion touched it
					// meanwhile.
					DeleteCollectionEntryMongo potentiallyUpdatedEntry = repDao.getDeleteCollEntry(contentId);
					if(potentiallyUpdatedEntry != null && potentiallyUpdatedEntry.getTimestamp().equals(deleteCollEntry.getTimestamp())) {
						// add Id to idsRemoveContent: content may be removed, because it is still the same deleted node as on start of method execution
						// otherwise: no operation on content. Entry in delete collection still exist for next round if necessary
						idsRemoveContent.add(contentId);
					}
				}
			}
			// insert last write marker entry
			mainServerSynchonizer.throwExceptionIfNoMainServer();
			// The marker is written before the delete collection changes, so a failure during the
			// update leads to another visit.
			MongoDbLastWriteMarkerHelper.insert(repDao.getRepositoryId(), repDao.getContext().getTenant(), repDao.getContext());
			// delete entries from delete coll
			deleteCollRemoveContentCounter += idsRemoveContent.size(); 
			tmpLastDeleteCollRemoveContentCounter += idsRemoveContent.size();
			deleteCollNotRemoveContentCounter += idsNotRemoveContent.size();
			mainServerSynchonizer.throwExceptionIfNoMainServer();
			// Passes still-referenced entries and removable content ids together; entries whose
			// timestamp changed are in neither list.
			repDao.updateDeleteColl(idsNotRemoveContent, idsRemoveContent);
			// fetch new delete coll entries
			deleteCollEntries = repDao.getEntriesFromDeleteColl(timeBorder,maxNumOfItems);
		}
	}
	
	/**
	 * Repeats until no unchecked content older than the border remains; each round either removes
	 * the content or marks it checked.
	 */
	private void cleanDanglingContentFromMongoDb(RepositoryDao repDao, long timeBorderWithBuffer) {
		String contentId = repDao.findOldUncheckedContentIfInMongoDb(timeBorderWithBuffer);
		while(contentId != null) {
			++danglingContentInMongoCounter;
			MongoDbLastWriteMarkerHelper.insert(repDao.getRepositoryId(), repDao.getContext().getTenant(), repDao.getContext());
			// find corresponding versions
			ObjectDataMongo lastVersion = null;
			try {
				lastVersion = repDao.getLastVersionObjectDataMongoFromContentId(contentId);
			} catch(CmisObjectNotFoundException e) {
				mainServerSynchonizer.throwExceptionIfNoMainServer();
				repDao.removeContentIfInMongoDb(contentId);
			}
			if(lastVersion != null) {
				mainServerSynchonizer.throwExceptionIfNoMainServer();
				cleanDanglingContentFromMongoDb(repDao.getRepositoryId(), contentId, lastVersion, repDao.getContext());
			}
			contentId = repDao.findOldUncheckedContentIfInMongoDb(timeBorderWithBuffer);
		}
	}

	/**
	 * Content counts as referenced if the last version or any old version of its series has it as
	 * content stream id; the series id is read from original data only.
	 */
	private void cleanDanglingContentFromMongoDb(String repositoryId, String contentId, ObjectDataMongo lastVersion, EcmContext context) {
		RepositoryDao repDao = RepositoryDao.getRepositoryDao(context, repositoryId);
		boolean isReferenced = false;
		// compare last versions content Id
		String tmpContentStreamId = (String)lastVersion.getFirstValueOrNull(PropertyIds.CONTENT_STREAM_ID);
		if(contentId.equals(tmpContentStreamId)) {
			isReferenced = true;
		}
		String versionSeriesId = (String)lastVersion.getFirstValueOrNullOnlyOriginalData(PropertyIds.VERSION_SERIES_ID);
		if(!isReferenced && versionSeriesId != null) {
			// compare old versions content Id
			List<ObjectDataMongo> oldVersionList = repDao.getOldVersions(versionSeriesId);
			for(int i = 0; !isReferenced && (oldVersionList != null) && (i < oldVersionList.size()); ++i) {
				tmpContentStreamId = (String)oldVersionList.get(i).getFirstValueOrNull(PropertyIds.CONTENT_STREAM_ID);
				if(contentId.equals(tmpContentStreamId)) {
					isReferenced = true;
				}
			}
		}
		String changeToken = null;
		try {
			lastVersion.adaptIdent(repDao.getFullTextIndexedFromCache());
			// Removal or the checked mark happens while the last version is blocked; unblocking
			// only runs if the block returned a change token.
			changeToken = repDao.blockAndSaveIfNotBlocked(lastVersion, false);
			if(!isReferenced) {
				repDao.removeContentIfInMongoDb(contentId);
			} else {
				repDao.setContentCheckedIfInMongoDb(contentId);
			}
		} finally {
			if(changeToken != null) {
				repDao.prepareForUnblock(lastVersion, changeToken, false);
				repDao.unblockAndSaveNoPreparation(lastVersion, changeToken);
				PersistenceWrapper.storeElasticSearchAsyncNoException(repDao, lastVersion, null);
			}
		}
	}

	@Override
	protected String getStatusOfSubclass() {
		return RETURN_L1 + "Base Numbers: " + "numberOfLastWriteEntries: " + lastNumberOfLastWriteEntries + " - timeBorderWithBuffer: " + EcmUtils.formatDate(lastTimeBorderWithBuffer)
				+ " - lastUpdateTime: " + EcmUtils.formatDate(lastLastUpdateTime) + " - notChangedBorder: " + EcmUtils.formatDate(lastNotChangedBorder)
				+ RETURN_L1 + "Cleaning Numbers: " + "cleanInvalidVersionCounter: " + cleanInvalidVersionCounter + " - danglingContentCounterInMongo: " + danglingContentInMongoCounter
					+ " - deleteCollCounter: " + deleteCollCounter
					+ " - deleteCollRemoveContentCounter: " + deleteCollRemoveContentCounter
					+ " - deleteCollNotRemoveContentCounter: " + deleteCollNotRemoveContentCounter
				+ RETURN_L1 + "Cleaning Numbers: " + "lastDeleteCollRemoveContentCounter: " + lastDeleteCollRemoveContentCounter + " - lastUpdateNewContentCounter: " + lastUpdateNewContentCounter
				+ RETURN_L1 + "Durations: "
					+ "lastDurationFetchAllLastWriteMarker: " + lastDurationFetchAllLastWriteMarker
					+ " - lastDurationGetConfigEntry: " + lastDurationGetConfigEntry
					+ " - lastDurationGetRepInfo: " + lastDurationGetRepInfo
					+ " - lastDurationCleanInvalid: " + lastDurationCleanInvalid 
					+ " - lastDurationCleanContent: " + lastDurationCleanContent
				+ RETURN_L1 + "Durations: " + "lastDurationCleanContentMongo: " + lastDurationCleanContentMongo + " - lastDurationCleanContentFile: " + lastDurationCleanContentFile
					+ " - lastDurationUpdateDeleteColl: " + lastDurationUpdateDeleteColl
					+ " - lastDurationUpdateNewContent: " + lastDurationUpdateNewContent;
	}

	/**
	 * Throws when a content write took more than 23 hours (86,400,000 - 3,600,000 = 82,800,000
	 * ms), which keeps every write inside the buffer that updateNewContent and the MongoDB
	 * cleaning wait for.
	 */
	public static void checkContentWriteDuration(String repositoryId, long startTime, String additionalInfo, EcmContext context) {
		long endTime = System.currentTimeMillis();
		// check last content write - interrupt write if time was longer than 23 hours (1 hour less than TIME_BUFFER_FOR_LONG_CONTENT_CREATION)
		if(endTime - startTime > TIME_BUFFER_FOR_LONG_CONTENT_CREATION - ONE_HOUR) {
			String message = "writing content needed more than 23 hours: " + additionalInfo;
			AbstractTracer.logError(logger, message, null, repositoryId, context);
			throw new CmisRuntimeException(message);
		}
	}
}
