/*
 * Keeps an Elasticsearch full-text index in step with the MongoDB document collections of each
 * tenant repository whose full-text settings select Elasticsearch. Each runOnce pass cleans old
 * indexes at most every 12 hours on the main server, then visits every tenant of every full-text
 * repository config entry. The main server moves a stored per-tenant marker time forward window by
 * window, storing, flagging or removing index entries for changed objects, deindex entries and
 * persistence infos, then retries removals and errors. Other servers index objects newest first on
 * background threads, coordinated through a shared indexing entry. Pass counters and runtime info
 * objects feed getStatusOfSubclass.
 */
package com.sap.ecm.gateway.mongo.fulltext;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.sap.ecm.gateway.commons.api.TenantInfo;
import com.sap.ecm.gateway.commons.mongo.DeindexCollectionDeindexEntry;
import com.sap.ecm.gateway.commons.mongo.DeindexCollectionLastSyncDate;
import com.sap.ecm.gateway.commons.mongo.MongoDbDeindexCollHelper;
import com.sap.ecm.gateway.commons.mongo.NonMainServerIndexingEntry;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbReader;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbWriteAnalyzer;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.commons.util.DocCollectionType;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Synchronizer;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.api.RepositoryConfigEntry;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;
import com.sap.ecm.gateway.elastic.MarvelIndex;
import com.sap.ecm.gateway.elastic.TransientElasticException;
import com.sap.ecm.gateway.fulltext.PersistenceInfo;
import com.sap.ecm.gateway.fulltext.PersistenceState;
import com.sap.ecm.gateway.fulltext.PersistenceUtils;
import com.sap.ecm.gateway.mongo.accessors.MainServerSynchronizer;
import com.sap.ecm.gateway.mongo.db.MongoDbMetaDataIndexer;
import com.sap.ecm.gateway.mongo.db.MongoDbObjectDataHelper;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;
import com.sap.ecm.gateway.mongo.repository.SystemDao;
import com.sap.ecm.server.internal.AbstractTracer;
import com.sap.ecm.server.internal.PersistenceException;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisUpdateConflictException;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.log4j.Logger;

/**
 * The MainServerSynchronizer is held in a static field, so one instance serves all synchronizers.
 * The main-server paths call throwExceptionIfNoMainServer between their write steps, and the
 * non-main path calls throwExceptionIfMainServer, so the server role is checked again before each
 * write.
 */
public class ElasticSearchPersistenceSynchronizer extends Synchronizer {
	
    /**
     * Fallback thread limit used when the esMaxNumOfNonMainServerBackgroundThreads: setting is
     * absent.
     */
    private static final int MAX_NUM_OF_NON_MAIN_SERVER_BACKGROUND_THREADS = 5;
    private static Logger logger = Logger.getLogger(ElasticSearchPersistenceSynchronizer.class);
	/**
	 * Evaluates to 1,209,600,000 ms, which still fits in an int. TO_BE_REMOVED infos are handled
	 * only when they are older than the time border minus this buffer.
	 */
	private static final long TWO_WEEKS = 1 * 1000 * 60 * 60 * 24 * 7 * 2;
	/**
	 * Page size for every fetch in the main-server window loop and in the to-be-removed pass.
	 */
	private static final int NUM_OF_RESULTS = 50;
	/**
	 * Serves as the run interval handed to runLoop and as the buffer subtracted from or added to
	 * the time borders in synchronizeTenantRepo.
	 */
	private static final long FIVE_MINUTES = 1000 * 60 * 5;
	/**
	 * Error entries are retried only when they are older than the time border minus three hours
	 * (10,800,000 ms).
	 */
	private static final long THREE_HOURS = 1000l * 60 * 60 * 3;
	/**
	 * The overlap between the two indexing paths, one hour. Non-main servers keep indexing only
	 * while their entry timestamp lies more than this past the main marker, and the main server
	 * stops the entry once it is within this distance.
	 */
	public static long NON_MAIN_SERVER_OVERLAP_TIME = 1000l * 60 * 60;  
	
	/**
	 * Assigned only by the one-argument constructor. execute dereferences it, so that constructor
	 * must have run before any pass.
	 */
	private static MainServerSynchronizer mainServerSynchonizer;
	
	/**
	 * Each tmp* counter is filled during a pass and copied to its last* counterpart only when
	 * synchronizeAll finishes, so the status always shows a completed pass.
	 */
	private long tmpDurationGetRepInfos = 0;
	private long lastDurationGetRepInfos = 0; 
	private long tmpNumOfFullTextRepos = 0; 
	private long lastNumOfFullTextRepos = 0; 
    private long tmpNumOfInvalidRepos = 0; 
    private long lastNumOfInvalidRepos = 0; 
    /**
     * Starts at 0, so the first pass on a main server runs the index cleanup at once.
     */
    private long lastMarvelCleanup = 0;
    /**
     * Accumulates over all cycles, whereas lastRuntimeInfoNonMainServer can be cleared through
     * resetLastInternalInfo.
     */
    private NonMainServerRuntimeInfo overallRuntimeInfoNonMainServer = new NonMainServerRuntimeInfo("Overall "); 
    private NonMainServerRuntimeInfo lastRuntimeInfoNonMainServer = new NonMainServerRuntimeInfo("Last "); 
    private MainServerRuntimeInfo runtimeInfoMainServer = new MainServerRuntimeInfo(); 
	
	/**
	 * Leaves the static mainServerSynchonizer as it was.
	 */
	public ElasticSearchPersistenceSynchronizer() {
		super("ElasticSearchPersistenceSynchronizer");
	}

	public ElasticSearchPersistenceSynchronizer(
			MainServerSynchronizer mainServerSynchonizer) {
		super("ElasticSearchPersistenceSynchronizer");
		// Replaces the synchronizer for every instance, because the field is static.
		ElasticSearchPersistenceSynchronizer.mainServerSynchonizer = mainServerSynchonizer;
	}

	@Override
	public void run() {
		String method = "ElasticSearchPersistenceSynchronizer.run()";
		// The loop is driven by runLoop with a five-minute interval and a wait before the first
		// run.
		long sleepDuration =  FIVE_MINUTES;
		boolean sleepBeforeFirstRun = true;
		runLoop(method, sleepDuration, sleepBeforeFirstRun);
	}
	
	@Override
	public long runOnce() { 
		try {
			setStartTime();
			boolean success = true;
			if (PersistenceUtils.isElasticSearchConfigured()) {
				success = execute();
			}
			// An argument of true marks the pass as failed, and execute returns false whenever any
			// tenant failed.
			adaptStatData(!success);
			return -1;
		}
		catch (RuntimeException e) {
			adaptStatData(true);
			throw e;
		}
	}

	/**
	 * Runs the index cleanup before the synchronization and returns false if at least one tenant
	 * repository failed.
	 */
	public boolean execute() {
		removeOldMarvelIndexes();
		return synchronizeAll();
	}

	private void removeOldMarvelIndexes() {
		// 12 * 1000 * 60 * 60 = 43,200,000 ms, which is 12 hours. Only the main server cleans.
		if (mainServerSynchonizer.isMainServer() && System.currentTimeMillis() - lastMarvelCleanup > 12 * 1000 * 60 * 60 ) {
			try { 
				MarvelIndex marvelIndexCleaner = new MarvelIndex(null);
				marvelIndexCleaner.clean();
				// Updated only after a successful clean, so a failed clean is tried again on the
				// next pass.
				lastMarvelCleanup = System.currentTimeMillis();
			} catch (PersistenceException e) { 
				// Both exception kinds are only logged, so a cleanup failure never stops the
				// synchronization that follows.
				Tracer.logError(logger, "removeOldMarvelIndexes failed", e, null, null);
			} catch (RuntimeException e) { 
				Tracer.logError(logger, "removeOldMarvelIndexes failed", e, null, null);
			}
		}
	}

	private boolean synchronizeAll() {
		tmpDurationGetRepInfos = 0;
		tmpNumOfFullTextRepos = 0;
		tmpNumOfInvalidRepos = 0;
		boolean success = true;
		// An admin context without a tenant is used to read the config entries of all
		// repositories.
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		long startime = System.currentTimeMillis();
		List<RepositoryConfigEntryMongo> allConfigEntries = SystemDao.getInstance().getAllConfigEntriesByFullText(context);
		// Measures only the config-entry query, not the synchronization itself.
		tmpDurationGetRepInfos = System.currentTimeMillis() - startime;
		for (RepositoryConfigEntry repositoryConfigEntry : allConfigEntries) {   
			String repositoryId = repositoryConfigEntry.getRepositoryId(); 
			List<TenantInfo> tenantInfos = repositoryConfigEntry.getTenantInfos();
			// Config entries without a tenant list are skipped without being counted.
			if (tenantInfos == null) {
				continue;
			}
			for (TenantInfo tenantInfo : tenantInfos) {
				EcmContext tenantContext = null;
				try {
					// Each tenant gets its own context. A RuntimeException from one tenant is
					// logged and turns the result to false, but the loop goes on with the next
					// tenant. If creating the context throws, the error is logged with a null
					// context.
					tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenantInfo.getTenantId()); 
					synchronizeTenantRepo(repositoryId, (TenantInfoMongo) tenantInfo, tenantContext);
				} catch (RuntimeException e) {
					AbstractTracer.logError(logger, "ElasticSearchPersistenceSynchronizer.cleanAll", e, repositoryId, tenantContext);						
					success = false;
				} 
			}
		}
		// Published only here, after all tenants are done. An exception thrown by the config-entry
		// query leaves the previous values in place.
		lastDurationGetRepInfos = tmpDurationGetRepInfos;
		lastNumOfFullTextRepos = tmpNumOfFullTextRepos;
		lastNumOfInvalidRepos = tmpNumOfInvalidRepos;
		return success;
	} 

	/**
	 * The tenant info decides whether to synchronize at all: a tenant that is not Elasticsearch
	 * full-text returns without counting. On the main server the windows are derived from the time
	 * full-text indexing started.
	 */
	private void synchronizeTenantRepo(String repositoryId, TenantInfoMongo tenantInfo, EcmContext tenantContext) {
		Long fullTextIndexedStartTime = tenantInfo.getFullTextIndexed();
		Set<String> fullTextOptions = tenantInfo.getFullTextOptions();
		if (!PersistenceUtils.isElasticSearchFullTextSearch(fullTextIndexedStartTime, fullTextOptions)) {
			return;
		}  
		if (mainServerSynchonizer.isMainServer()) { 
			// Example: a border time of 1,000,000,000 gives timeBorderWithBuffer 999,700,000, so
			// the marker never moves into the last five minutes before the border.
			Long timeBorder = MongoDbWriteAnalyzer.getTimeOfLatestServerInMajority();
			long timeBorderWithBuffer = timeBorder - FIVE_MINUTES;
			// With a full-text start time T, objects are fetched by modification date while the
			// marker is below T plus five minutes and by ident once the marker reaches T minus
			// five minutes. The two ranges overlap by ten minutes.
			long untilByDateTime = fullTextIndexedStartTime + FIVE_MINUTES;
			long fromByIdentTime = fullTextIndexedStartTime - FIVE_MINUTES;
			long bufferToHandleRemoved = TWO_WEEKS;
			synchronizeFullTextTenantRepoForMainServer(repositoryId, tenantInfo, tenantContext, timeBorderWithBuffer, untilByDateTime, fromByIdentTime, bufferToHandleRemoved );  
		} else {
			synchronizeFullTextTenantRepoForNotMainServer(repositoryId,	tenantInfo, tenantContext); 
		}
	}
	
	/**
	 * Only runs while the shared indexing entry is started and its timestamp lies more than an
	 * hour past the main marker. In each batch the entry timestamp is moved down before the
	 * objects are indexed, so several servers share the work by claiming batches from the newest
	 * object backwards.
	 */
	public void synchronizeFullTextTenantRepoForNotMainServer(String repositoryId, TenantInfoMongo tenantInfo, EcmContext tenantContext) {
		overallRuntimeInfoNonMainServer.resetCurrent();
		lastRuntimeInfoNonMainServer.resetCurrent();
		// The repository info is checked again because it can disagree with the tenant info. A
		// mismatch counts the repo as invalid and throws.
		RepositoryDao repDao = RepositoryDao.getRepositoryDao(tenantContext, repositoryId);
		RepositoryInfoMongo repInfo = repDao.getRepositoryInfo();
		if (!PersistenceUtils.isElasticSearchFullTextSearch(repInfo.getFullTextIndexed(), repInfo.getFullTextOptions())) {
			tmpNumOfInvalidRepos++; 
			String message = "full text flag in rep info differs from tenant info";
			throw Tracer.createCmisRuntimeException(message, repositoryId, tenantContext, null, logger);
		}
		tmpNumOfFullTextRepos++; 
		
		DeindexCollectionLastSyncDate lastSyncDate = MongoDbDeindexCollHelper.getLastSyncDate( tenantInfo, tenantContext );
		NonMainServerIndexingEntry nonMainServerIndexingEntry = MongoDbDeindexCollHelper.getNonMainServerIndexingEntry(tenantInfo, tenantContext);
		
		// Example: entry timestamp 10,000,000, marker 5,000,000 and overlap 3,600,000 give
		// 10,000,000 > 8,600,000, so the loop continues. Once the timestamp is set to 0 the
		// condition fails for any marker of 0 or more, because the overlap is positive.
		while (nonMainServerIndexingEntry != null && lastSyncDate != null && nonMainServerIndexingEntry.isStarted() && !lastSyncDate.isReindexOnMainServerOnly() &&
				nonMainServerIndexingEntry.getTimestamp() > lastSyncDate.getMarkerTime() + NON_MAIN_SERVER_OVERLAP_TIME) { 
			// The batch holds at least 20 objects and more when the thread limit is higher, so
			// every allowed thread can get work.
			int maxNumOfResults = 20;
			if (getMaxNumOfNonMainServerBackgroundIndexingThreads() > maxNumOfResults) { 
				maxNumOfResults = getMaxNumOfNonMainServerBackgroundIndexingThreads();
			}
			// Fetches the newest objects whose modification date lies before the entry timestamp.
			List<ObjectDataMongo> objectsByModificationDate = getObjectsByDateFromDocCollection(repDao, tenantInfo, nonMainServerIndexingEntry.getTimestamp(), maxNumOfResults);
				
			boolean updateObjects = true;
			mainServerSynchonizer.throwExceptionIfMainServer();
			try {
				// A short batch means no older objects remain, so the timestamp is set to 0, which
				// ends this loop on every server.
				if (objectsByModificationDate.size() < maxNumOfResults) { 
					MongoDbDeindexCollHelper.updateNonMainServerIndexingEntry(repositoryId, tenantInfo, nonMainServerIndexingEntry.getChangeToken(), 0L, nonMainServerIndexingEntry.isStarted(), tenantContext);
				} else { 
					// The entry is claimed down to the modification date of the oldest object in
					// this batch, because the batch is sorted newest first, and the next query
					// starts below that date.
					ObjectDataMongo objectDataMongo = objectsByModificationDate.get(objectsByModificationDate.size() - 1);
					GregorianCalendar lastModDate = (GregorianCalendar) objectDataMongo.getFirstValueOrNullIncludeOriginalData(PropertyIds.LAST_MODIFICATION_DATE);
					long ladModDateInMillis = lastModDate.getTimeInMillis();
					MongoDbDeindexCollHelper.updateNonMainServerIndexingEntry(repositoryId, tenantInfo, nonMainServerIndexingEntry.getChangeToken(), ladModDateInMillis, nonMainServerIndexingEntry.isStarted(), tenantContext);
				}
			} catch (CmisUpdateConflictException e) {
				// Another server updated the entry with the same change token first, so this batch
				// belongs to it and is skipped here.
				Tracer.logWarning(logger, "parallel modification for ES indexing on non main servers", tenantContext);
				updateObjects = false;
			}
			if (updateObjects) { 
				updateObjectForNonMainServer(repDao, objectsByModificationDate); 
			}
			// Both entries are read again because the main server and other servers change them
			// while this loop runs.
			lastSyncDate = MongoDbDeindexCollHelper.getLastSyncDate( tenantInfo, tenantContext );
			nonMainServerIndexingEntry = MongoDbDeindexCollHelper.getNonMainServerIndexingEntry(tenantInfo, tenantContext);
		}
	}
	
	/**
	 * Starts one wrapper thread per object that needs work, polling every 200 ms until
	 * enterAsyncAllowed admits another under the configured limit. It then joins them all, counts
	 * those with a background error and adds their store info to both runtime infos. Throws only
	 * when every job failed. An empty list does nothing.
	 */
	private void updateObjectForNonMainServer(RepositoryDao repDao, List<ObjectDataMongo> objectsByModificationDate) { 
		long cycleStartTime = System.currentTimeMillis();
		List<ElasticSearchPersistenceWrapper> executorList = getExecutorListAndRemove(repDao, objectsByModificationDate);	
		if (!executorList.isEmpty()) {		
			for (Iterator<ElasticSearchPersistenceWrapper> iterator = executorList.iterator(); iterator.hasNext();) {
				ElasticSearchPersistenceWrapper next = iterator.next();  
				// The limit is read again for each thread, so a configuration change takes effect
				// during a batch.
				int maxNumOfNonMainServerBackgroundIndexingThreads = getMaxNumOfNonMainServerBackgroundIndexingThreads();
				// wait until another background process may be started
				while (!ElasticSearchPersistenceWrapper.enterAsyncAllowed(maxNumOfNonMainServerBackgroundIndexingThreads)) {
					EcmUtils.sleep(200L);
				}
				mainServerSynchonizer.throwExceptionIfMainServer();
				next.start();
			}	
			int errorCounter = 0;
			for (Iterator<ElasticSearchPersistenceWrapper> iterator = executorList.iterator(); iterator.hasNext();) {
				ElasticSearchPersistenceWrapper next = iterator.next(); 
				try {
					next.join();
					if (next.getErrorBackgroundProcess() != null) { 
						errorCounter++;
					}
					overallRuntimeInfoNonMainServer.addStoreInfo(next.getStoreInfo());
					lastRuntimeInfoNonMainServer.addStoreInfo(next.getStoreInfo());
				} catch (InterruptedException e) {
					Tracer.logError(logger, "Join of ES non main server indexer failed", e, repDao.getRepositoryId(), repDao.getContext());
					// Interruption during a join is rethrown unchecked, which fails the tenant in
					// synchronizeAll.
					throw new CmisRuntimeException(e.getMessage(), e);
				} 
			}
			overallRuntimeInfoNonMainServer.addToCurrent(executorList.size(), errorCounter, cycleStartTime);
			lastRuntimeInfoNonMainServer.addToCurrent(executorList.size(), errorCounter, cycleStartTime);
			// Example: with 3 jobs and 3 errors the method throws, but with 3 jobs and 2 errors it
			// only records the errors.
			if (errorCounter == executorList.size()) {
				throw new CmisRuntimeException("all non main server indexing jobs failed");
			}
		}
	}

	/**
	 * Applies the same decision table as handleNotNullObjectAndInfo, except that stores are
	 * collected as wrappers for later threads instead of being run at once. Objects that are no
	 * longer indexable are marked TO_BE_REMOVED right here, and objects already up to date produce
	 * no wrapper.
	 */
	private List<ElasticSearchPersistenceWrapper> getExecutorListAndRemove(
			RepositoryDao repDao, List<ObjectDataMongo> objectsByModificationDate) { 
		List<ElasticSearchPersistenceWrapper> executorList = new LinkedList<ElasticSearchPersistenceWrapper>();
		for (Iterator<ObjectDataMongo> iterator = objectsByModificationDate.iterator(); iterator.hasNext();) {
			ObjectDataMongo objectDataMongo = iterator.next();
			PersistenceInfo info = ElasticSearchPersistenceWrapper.getInfo(repDao, objectDataMongo.getId()); 
			if (info == null) { 
				// No persistence info exists yet, so the wrapper starts from an empty persistence
				// change token.
				ElasticSearchPersistenceWrapper nextExecutor = new ElasticSearchPersistenceWrapper(repDao, objectDataMongo, "");				
				executorList.add(nextExecutor);
			} else {
				String persistenceChangeToken = info.getPersistenceChangeToken();
				ElasticErrorState errorStateString = info.getErrorState();
				String cmisChangeTokenStored = info.getCmisChangeToken();
				String cmisChangeTokenObject = (String) objectDataMongo.getFirstValueOrNull(PropertyIds.CHANGE_TOKEN);
				if (!ElasticSearchFullTextHelper.isSendToFullTextIndex(repDao, objectDataMongo)) {
					if (info.getState().equals(PersistenceState.STORED)) {
						ElasticSearchPersistenceWrapper.toBeRemoved(repDao, objectDataMongo.getId(), persistenceChangeToken); 
					}
				} else if (info.getState().equals(PersistenceState.TO_BE_REMOVED)) { 
					ElasticSearchPersistenceWrapper nextExecutor = new ElasticSearchPersistenceWrapper(repDao, objectDataMongo, persistenceChangeToken);				
					executorList.add(nextExecutor);
				} else if (errorStateString != null && !errorStateString.equals(ElasticErrorState.OK)) {
					// An object in an error state is retried here only after its CMIS change token
					// changed. Unchanged ones are left to the main server's error passes.
					if (errorStateString != null && !cmisChangeTokenObject.equals(cmisChangeTokenStored)) { 
						ElasticSearchPersistenceWrapper nextExecutor = new ElasticSearchPersistenceWrapper(repDao, objectDataMongo, persistenceChangeToken);				
						executorList.add(nextExecutor);
					}
				} else if (!cmisChangeTokenObject.equals(cmisChangeTokenStored) || contentMustBeStored(repDao, info, objectDataMongo)) {
					ElasticSearchPersistenceWrapper nextExecutor = new ElasticSearchPersistenceWrapper(repDao, objectDataMongo, persistenceChangeToken);				
					executorList.add(nextExecutor);
				}
			}
		}
		return executorList;
	}

	/**
	 * Reads the setting on each call. A missing value gives 5, and a value that is not an integer
	 * makes Integer.parseInt throw NumberFormatException.
	 */
	private int getMaxNumOfNonMainServerBackgroundIndexingThreads() {
		String maxNumString = EcmConfig.getFirstGeneralString("esMaxNumOfNonMainServerBackgroundThreads:");
		if (maxNumString == null) { 
			return MAX_NUM_OF_NON_MAIN_SERVER_BACKGROUND_THREADS;
		} 
		return Integer.parseInt(maxNumString);
	}

	/**
	 * Steps, in order: check the repository info, ensure the metadata indexes (and the search path
	 * when in-tree search is on), reset errors if a retrigger time is set, then advance the marker
	 * window by window up to timeBorderWithBuffer. After the loop, to-be-removed entries and error
	 * entries are handled against the same border. A failure in any window leaves the marker at
	 * the last saved window.
	 */
	public void synchronizeFullTextTenantRepoForMainServer(String repositoryId, TenantInfoMongo tenantInfo, 
			EcmContext tenantContext, long timeBorderWithBuffer, long untilByDateTime, long fromByIdentTime, long bufferToHandleRemoved ) {
		RepositoryDao repDao = RepositoryDao.getRepositoryDao(tenantContext, repositoryId);
		RepositoryInfoMongo repInfo = repDao.getRepositoryInfo();
		if (!PersistenceUtils.isElasticSearchFullTextSearch(repInfo.getFullTextIndexed(), repInfo.getFullTextOptions())) {
			tmpNumOfInvalidRepos++; 
			String message = "full text flag in rep info differs from tenant info";
			throw Tracer.createCmisRuntimeException(message, repositoryId, tenantContext, null, logger);
		}
		tmpNumOfFullTextRepos++; 
		MongoDbMetaDataIndexer.ensureIndexesMetaData(repositoryId, tenantInfo, repInfo, tenantContext);
		if (PersistenceUtils.isInTreeSearch(repInfo.getFullTextIndexed(), repInfo.getFullTextOptions())) {
			SearchPathAdapter.adaptSearchPath(repDao, null, mainServerSynchonizer);
		}
				
		DeindexCollectionLastSyncDate lastSyncDate = MongoDbDeindexCollHelper.getLastSyncDate( tenantInfo, tenantContext );
		// A change token still equal to the initial one means full-text sync was never activated
		// for this tenant, so the method stops with an exception. The tokens are compared by
		// reference.
		if (lastSyncDate.getChangeToken() == DeindexCollectionLastSyncDate.firstChangeToken) {
			throw new CmisRuntimeException("full text search not active");
		} 
		// A nonzero retrigger time moves earlier error entries back to the transient state. It is
		// then saved as 0 so that this happens only once.
		if (lastSyncDate.getRetriggerErrorsTime() != 0) {
			setErrorsOnTransient(repDao, lastSyncDate.getRetriggerErrorsTime());
			lastSyncDate = MongoDbDeindexCollHelper.updateLastSyncDate(repositoryId, tenantInfo, lastSyncDate.getChangeToken(), lastSyncDate.getMarkerTime(), lastSyncDate.isReindexOnMainServerOnly(), 0L, tenantContext);
		} 
		
		Long markerTime = lastSyncDate.getMarkerTime();
		runtimeInfoMainServer.resetCurrent();
			
		// Each iteration covers marker up to the new marker. The holder starts at the border, and
		// each fetch may lower it so that no list is cut off inside the window.
		while (markerTime < timeBorderWithBuffer) { 
			// Runs in every window so that the non-main indexing entry is started at marker 0 and
			// stopped once the marker catches up with it.
			initAndUpdateNoMainServerIndexingOnMainServer(repositoryId, tenantInfo, lastSyncDate, tenantContext); 
			Holder<Long> newMarkerTimeHolder = new Holder(timeBorderWithBuffer); 
			List<ObjectDataMongo> objectsByModificationDate = new ArrayList<ObjectDataMongo>();
			// Objects by modification date are fetched only until the marker passes the full-text
			// start time plus five minutes. After that, new changes are found through their ident.
			if (markerTime < untilByDateTime) {
				objectsByModificationDate = getObjectsByDateFromDocCollection(repDao, tenantInfo, markerTime, newMarkerTimeHolder, NUM_OF_RESULTS);
			}
			List<ObjectDataMongo> objectsByIdent = null;
			if (markerTime >= fromByIdentTime) {
				objectsByIdent = getObjectsByIdentFromDocCollection(repDao, tenantInfo, markerTime, newMarkerTimeHolder, NUM_OF_RESULTS);
			}
			else if ((Long) newMarkerTimeHolder.getValue() >= fromByIdentTime) {
				// Caps the window so that ident fetching starts exactly at its border. Example:
				// marker 100, fromByIdentTime 200 and holder 500 give holder 200, and the next
				// window starts at 200 with ident fetching on.
				newMarkerTimeHolder.setValue(fromByIdentTime);
			}
			runtimeInfoMainServer.startFetchDeindexEntries();
			// Fetched after the object queries and may lower the holder further. Objects already
			// fetched with times past the final holder are skipped in handle and fetched again in
			// the next window.
			List<DeindexCollectionDeindexEntry> deindexEntries = MongoDbDeindexCollHelper.getInstance().getDeindexEntriesWithAllOfLastTime(repInfo, tenantInfo, markerTime, newMarkerTimeHolder, NUM_OF_RESULTS, repDao.getContext());
			runtimeInfoMainServer.stopFetchDeindexEntries(deindexEntries);
			runtimeInfoMainServer.startFetchInfos();
			List<PersistenceInfo> persistenceInfos = ElasticSearchPersistenceWrapper.getInfos(repDao, markerTime, newMarkerTimeHolder, NUM_OF_RESULTS, false);
			runtimeInfoMainServer.stopFetchInfos(persistenceInfos);
			mainServerSynchonizer.throwExceptionIfNoMainServer();
			// Example of that skip: the date fetch returns objects up to 900 with holder 1000,
			// then the info fetch lowers the holder to 800. Objects from 800 to 899 are ignored
			// now and handled in the window that starts at 800.
			handle(repDao, repInfo, tenantInfo, newMarkerTimeHolder.getValue(), objectsByModificationDate, objectsByIdent, deindexEntries, persistenceInfos);
			
			// Stops here if no fetch advanced the window, which would otherwise repeat the same
			// window forever.
			if (newMarkerTimeHolder.getValue() <= markerTime) {
				throw Tracer.createCmisRuntimeException("cleanTenantRepo", repositoryId, tenantContext, null, logger);
			}
			mainServerSynchonizer.throwExceptionIfNoMainServer();
			// The change token, the reindex flag and the retrigger time are kept as they are. Only
			// the marker moves, and the next iteration reads it back from the returned record.
			lastSyncDate = MongoDbDeindexCollHelper.updateLastSyncDate(repositoryId, tenantInfo, lastSyncDate.getChangeToken(), newMarkerTimeHolder.getValue(), lastSyncDate.isReindexOnMainServerOnly(), lastSyncDate.getRetriggerErrorsTime(), tenantContext);
			markerTime = lastSyncDate.getMarkerTime(); 
		}
		// Both passes use the border, not the final marker, as their reference time.
		handleToBeRemoved(repDao, timeBorderWithBuffer, bufferToHandleRemoved);
		handleErrors(repDao, timeBorderWithBuffer);
	}
	
	/**
	 * At marker 0 (a fresh full index) that may also run on other servers, this creates or
	 * restarts the shared entry with the current time, so other servers index objects modified
	 * before now, newest first. Later, once the entry's timestamp has fallen below marker plus one
	 * hour, or when reindexing is limited to the main server, the entry is set to not started.
	 */
	private void  initAndUpdateNoMainServerIndexingOnMainServer(String repositoryId, TenantInfoMongo tenantInfo, DeindexCollectionLastSyncDate lastSyncDate, EcmContext tenantContext) {
		NonMainServerIndexingEntry noMainServerEntry = MongoDbDeindexCollHelper.getNonMainServerIndexingEntry(tenantInfo, tenantContext); 
		long currentTime = System.currentTimeMillis();
		// Example: on the first window the marker is 0, so the entry gets the current time and
		// started true. As the marker rises and the entry timestamp falls, the second branch ends
		// the hand-off when they come within an hour of each other.
		if (lastSyncDate.getMarkerTime() == 0 && !lastSyncDate.isReindexOnMainServerOnly()) {
			if (noMainServerEntry == null) {  
				mainServerSynchonizer.throwExceptionIfNoMainServer();
				MongoDbDeindexCollHelper.insertNonMainServerIndexingEntry(repositoryId, tenantInfo, currentTime, true, tenantContext);
			} else { 
				MongoDbDeindexCollHelper.updateNonMainServerIndexingEntry(repositoryId, tenantInfo, null, currentTime, true, tenantContext);
			}
		} else if (noMainServerEntry != null && noMainServerEntry.isStarted() && (lastSyncDate.isReindexOnMainServerOnly() ||
				noMainServerEntry.getTimestamp() < lastSyncDate.getMarkerTime() + NON_MAIN_SERVER_OVERLAP_TIME)) {
			mainServerSynchonizer.throwExceptionIfNoMainServer();
			MongoDbDeindexCollHelper.updateNonMainServerIndexingEntry(repositoryId, tenantInfo, null, currentTime, false, tenantContext);
		}
	}

	/**
	 * Order matters: transient errors are retried first, then first-level errors and then
	 * second-level errors, each limited to entries older than the border minus three hours.
	 */
	private void handleErrors(RepositoryDao repDao, Long markerTime) { 
		runtimeInfoMainServer.startHandleErrors();
		handleErrorsTransient(repDao, markerTime); 
		handleErrorsLevelOne(repDao, markerTime);
		handleErrorsLevelTwo(repDao, markerTime);
		runtimeInfoMainServer.stopHandleErrors();
	}

	/**
	 * Takes pages of 5 transient error entries and queries again until none are left, so each
	 * handled entry has to drop out of the query. Missing or no longer indexable objects are
	 * marked TO_BE_REMOVED. Others are stored again, and a new failure stays transient when its
	 * cause is a TransientElasticException, otherwise it becomes FIRST_INDEXING_FAILED.
	 */
	private void handleErrorsTransient(RepositoryDao repDao, Long markerTime) {
		// Example: a border of 1,000,000,000 gives 989,200,000. A border under three hours gives a
		// value of 0 or less, and the pass is skipped.
		long toTimestamp = markerTime - THREE_HOURS; 
		if (toTimestamp > 0) {
			List<PersistenceInfo> infosWithSubState = ElasticSearchPersistenceWrapper.getInfosWithSubState(repDao, 0L, toTimestamp,  5, ElasticErrorState.TRANSIENT_INDEXING_FAILED);
			while (infosWithSubState != null && !infosWithSubState.isEmpty()) {
				for (Iterator<PersistenceInfo> iterator = infosWithSubState.iterator(); iterator.hasNext();) {
					PersistenceInfo persistenceInfo = iterator.next();
					String objectId = persistenceInfo.getObjectId();
					String persistenceChangeToken = persistenceInfo.getPersistenceChangeToken();	
					ObjectDataMongo objectDataMongo = repDao.getObjectDataMongoOrNull(objectId, DocCollectionType.DOCS);
					if (objectDataMongo == null) {
						ElasticSearchPersistenceWrapper.toBeRemoved(repDao, objectId, persistenceChangeToken);
					} else {
						if (!ElasticSearchFullTextHelper.isSendToFullTextIndex(repDao, objectDataMongo)) {
							ElasticSearchPersistenceWrapper.toBeRemoved(repDao, objectId, persistenceChangeToken); 
						} else { 
							try {
								ElasticSearchPersistenceWrapper.store(repDao, objectDataMongo, persistenceChangeToken);  
							} catch (RuntimeException e) {
								if (e.getCause() != null && e.getCause() instanceof TransientElasticException) {
									ElasticSearchPersistenceWrapper.storeError(repDao, objectDataMongo, persistenceChangeToken, ElasticErrorState.TRANSIENT_INDEXING_FAILED, e);
								} else { 
									ElasticSearchPersistenceWrapper.storeError(repDao, objectDataMongo, persistenceChangeToken, ElasticErrorState.FIRST_INDEXING_FAILED, e);
								}
							}
						}
					}
				}
				infosWithSubState = ElasticSearchPersistenceWrapper.getInfosWithSubState(repDao, 0L, toTimestamp,  5, ElasticErrorState.TRANSIENT_INDEXING_FAILED);
			}
		}
	}
	
	/**
	 * Resets each of the four non-transient error states in turn, up to the retrigger time, so
	 * that handleErrorsTransient retries them.
	 */
	private void setErrorsOnTransient(RepositoryDao repDao, long retriggerErrorsTime) {
		ElasticErrorState errorState = ElasticErrorState.FIRST_INDEXING_FAILED;
		setErrorsOnTransient(repDao, retriggerErrorsTime, errorState);
		errorState = ElasticErrorState.SECOND_INDEXING_FAILED;
		setErrorsOnTransient(repDao, retriggerErrorsTime, errorState);
		errorState = ElasticErrorState.INDEXING_CONTENT_FAILED;
		setErrorsOnTransient(repDao, retriggerErrorsTime, errorState);
		errorState = ElasticErrorState.INDEXING_FAILED_COMPLETELY;
		setErrorsOnTransient(repDao, retriggerErrorsTime, errorState);
	}
	
	/**
	 * Moves entries with the given error state back to TRANSIENT_INDEXING_FAILED, 30 per query.
	 * Entries whose object is gone are marked TO_BE_REMOVED.
	 */
	private void setErrorsOnTransient(RepositoryDao repDao, long retriggerErrorsTime, ElasticErrorState errorState) {
		List<PersistenceInfo> infosWithSubState = ElasticSearchPersistenceWrapper.getInfosWithSubState(repDao, 0L, retriggerErrorsTime, 30, errorState);
		while (infosWithSubState != null && !infosWithSubState.isEmpty()) {
			for (Iterator<PersistenceInfo> iterator = infosWithSubState.iterator(); iterator.hasNext();) {
				PersistenceInfo persistenceInfo = iterator.next();
				String objectId = persistenceInfo.getObjectId();
				String persistenceChangeToken = persistenceInfo.getPersistenceChangeToken();	
				ObjectDataMongo objectDataMongo = repDao.getObjectDataMongoOrNull(objectId, DocCollectionType.DOCS);
				if (objectDataMongo != null) {
					// This exception only carries the reason into storeError; no store is tried
					// here.
					CmisRuntimeException e = new CmisRuntimeException("retriggered error");
					ElasticSearchPersistenceWrapper.storeError(repDao, objectDataMongo, persistenceChangeToken, ElasticErrorState.TRANSIENT_INDEXING_FAILED, e);
				} else {
					ElasticSearchPersistenceWrapper.toBeRemoved(repDao, objectId, persistenceChangeToken);
				}
			}
			infosWithSubState = ElasticSearchPersistenceWrapper.getInfosWithSubState(repDao, 0L, retriggerErrorsTime, 30, errorState);
		}
	}
	
	/**
	 * Same paging as the transient pass, but for FIRST_INDEXING_FAILED. A non-transient failure
	 * escalates to SECOND_INDEXING_FAILED, while a transient one goes back to
	 * TRANSIENT_INDEXING_FAILED.
	 */
	private void handleErrorsLevelOne(RepositoryDao repDao, Long markerTime) {
		long toTimestamp = markerTime - THREE_HOURS; 
		if (toTimestamp > 0) {
			List<PersistenceInfo> infosWithSubState = ElasticSearchPersistenceWrapper.getInfosWithSubState(repDao, 0L, toTimestamp,  5, ElasticErrorState.FIRST_INDEXING_FAILED);
			while (infosWithSubState != null && !infosWithSubState.isEmpty()) {
				for (Iterator<PersistenceInfo> iterator = infosWithSubState.iterator(); iterator.hasNext();) {
					PersistenceInfo persistenceInfo = iterator.next();
					String objectId = persistenceInfo.getObjectId();
					String persistenceChangeToken = persistenceInfo.getPersistenceChangeToken();	
					ObjectDataMongo objectDataMongo = repDao.getObjectDataMongoOrNull(objectId, DocCollectionType.DOCS);
					if (objectDataMongo == null) {
						ElasticSearchPersistenceWrapper.toBeRemoved(repDao, objectId, persistenceChangeToken);
					} else {
						if (!ElasticSearchFullTextHelper.isSendToFullTextIndex(repDao, objectDataMongo)) {
							ElasticSearchPersistenceWrapper.toBeRemoved(repDao, objectId, persistenceChangeToken); 
						} else { 
							try {
								ElasticSearchPersistenceWrapper.store(repDao, objectDataMongo, persistenceChangeToken);  
							} catch (RuntimeException e) {
								if (e.getCause() != null && e.getCause() instanceof TransientElasticException) {
									ElasticSearchPersistenceWrapper.storeError(repDao, objectDataMongo, persistenceChangeToken, ElasticErrorState.TRANSIENT_INDEXING_FAILED, e);
								} else { 
									ElasticSearchPersistenceWrapper.storeError(repDao, objectDataMongo, persistenceChangeToken, ElasticErrorState.SECOND_INDEXING_FAILED, e);
								}
							}
						}
					}
				}
				infosWithSubState = ElasticSearchPersistenceWrapper.getInfosWithSubState(repDao, 0L, toTimestamp, 5, ElasticErrorState.FIRST_INDEXING_FAILED);
			}
		}
	}

	/**
	 * Last retry level for SECOND_INDEXING_FAILED. A non-transient failure ends in
	 * INDEXING_FAILED_COMPLETELY for objects without content. For objects with content,
	 * storeContentError is tried first, and only its own non-transient failure ends in
	 * INDEXING_FAILED_COMPLETELY.
	 */
	private void handleErrorsLevelTwo(RepositoryDao repDao, Long markerTime) {
		long toTimestamp = markerTime - THREE_HOURS; 
		if (toTimestamp > 0) {
			List<PersistenceInfo> infosWithSubState = ElasticSearchPersistenceWrapper.getInfosWithSubState(repDao, 0L, toTimestamp,  5, ElasticErrorState.SECOND_INDEXING_FAILED);
			while (infosWithSubState != null && !infosWithSubState.isEmpty()) {
				for (Iterator<PersistenceInfo> iterator = infosWithSubState.iterator(); iterator.hasNext();) {
					PersistenceInfo persistenceInfo = iterator.next();
					String objectId = persistenceInfo.getObjectId();
					String persistenceChangeToken = persistenceInfo.getPersistenceChangeToken();	
					ObjectDataMongo objectDataMongo = repDao.getObjectDataMongoOrNull(objectId, DocCollectionType.DOCS);
					if (objectDataMongo == null) {
						ElasticSearchPersistenceWrapper.toBeRemoved(repDao, objectId, persistenceChangeToken);
					} else {
						if (!ElasticSearchFullTextHelper.isSendToFullTextIndex(repDao, objectDataMongo)) {
							ElasticSearchPersistenceWrapper.toBeRemoved(repDao, objectId, persistenceChangeToken); 
						} else { 
							try {
								ElasticSearchPersistenceWrapper.store(repDao, objectDataMongo, persistenceChangeToken);  
							} catch (RuntimeException e) {
								if (e.getCause() != null && e.getCause() instanceof TransientElasticException) {
									ElasticSearchPersistenceWrapper.storeError(repDao, objectDataMongo, persistenceChangeToken, ElasticErrorState.TRANSIENT_INDEXING_FAILED, e);
								} else {	
									// Without a content stream id there is no content-specific
									// fallback to try.
									if (objectDataMongo.getFirstValueOrNull(PropertyIds.CONTENT_STREAM_ID) == null) {
										ElasticSearchPersistenceWrapper.storeError(repDao, objectDataMongo, persistenceChangeToken, ElasticErrorState.INDEXING_FAILED_COMPLETELY, e);
									} else {
										try {
											ElasticSearchPersistenceWrapper.storeContentError(repDao, objectDataMongo, persistenceChangeToken, e);
										} catch (RuntimeException e1) { 
											if (e1.getCause() != null && e1.getCause() instanceof TransientElasticException) {
												ElasticSearchPersistenceWrapper.storeError(repDao, objectDataMongo, persistenceChangeToken, ElasticErrorState.TRANSIENT_INDEXING_FAILED, e1);
											} else { 
												ElasticSearchPersistenceWrapper.storeError(repDao, objectDataMongo, persistenceChangeToken, ElasticErrorState.INDEXING_FAILED_COMPLETELY, e1);
											}
										}
									}
								}
							}
						}
					}
				}
				infosWithSubState = ElasticSearchPersistenceWrapper.getInfosWithSubState(repDao, 0L, toTimestamp, 5, ElasticErrorState.SECOND_INDEXING_FAILED);
			}
		}
	}

	/**
	 * Handles TO_BE_REMOVED persistence infos older than the marker minus two weeks, 50 at a time,
	 * until the query returns none. An object that still exists and is indexable again is stored
	 * again; otherwise its index entry is removed.
	 */
	private void handleToBeRemoved(RepositoryDao repDao, Long marker,
			long bufferToHandleRemoved) { 
		// Example: a marker of 2,000,000,000 gives a border of 790,400,000.
		long handleToBeRemovedBorder = marker - bufferToHandleRemoved;
		// A new Holder is created for each query, so a value set by getInfos never carries over to
		// the next page.
		List<PersistenceInfo> toBeRemovedPersistenceInfos = ElasticSearchPersistenceWrapper.getInfos(repDao, 0L, new Holder<Long>(handleToBeRemovedBorder), NUM_OF_RESULTS , true);
		while (toBeRemovedPersistenceInfos != null && toBeRemovedPersistenceInfos.size() > 0) {
			runtimeInfoMainServer.startHandleToBeRemoved();
			for (Iterator<PersistenceInfo> iterator = toBeRemovedPersistenceInfos.iterator(); iterator.hasNext();) { 
				PersistenceInfo next = iterator.next();
				mainServerSynchonizer.throwExceptionIfNoMainServer();
				ObjectDataMongo objectDataMongo = repDao.getObjectDataMongoOrNull(next.getObjectId(), DocCollectionType.DOCS);
				if (objectDataMongo != null && ElasticSearchFullTextHelper.isSendToFullTextIndex(repDao, objectDataMongo)) {
					String persistenceChangeToken = next.getPersistenceChangeToken();
					try {
						ElasticSearchPersistenceWrapper.store(repDao, objectDataMongo, persistenceChangeToken);
					} catch (RuntimeException e) { 
						if (e.getCause() != null && e.getCause() instanceof TransientElasticException) {
							ElasticSearchPersistenceWrapper.storeError(repDao, objectDataMongo, persistenceChangeToken, ElasticErrorState.TRANSIENT_INDEXING_FAILED, e);
						} else {
							ElasticSearchPersistenceWrapper.storeError(repDao, objectDataMongo, persistenceChangeToken, ElasticErrorState.FIRST_INDEXING_FAILED, e);
						}
					}
				} else { 
					String persistenceChangeToken = next.getPersistenceChangeToken();
					ElasticSearchPersistenceWrapper.remove(repDao, next.getObjectId(), persistenceChangeToken);
				}
			} 
			runtimeInfoMainServer.stopHandleToBeRemoved(toBeRemovedPersistenceInfos); 	
			toBeRemovedPersistenceInfos = ElasticSearchPersistenceWrapper.getInfos(repDao, 0L, new Holder<Long>(handleToBeRemovedBorder), NUM_OF_RESULTS , true);
		} 
	} 
	
	/**
	 * Handles the four lists in a fixed order and checks the main-server role before each one.
	 * Each handler returns at the first element whose time reaches newMarker and leaves the rest
	 * for the next window, which relies on each list being in ascending time order.
	 */
	private void handle(RepositoryDao repDao, RepositoryInfoMongo repInfo,
			TenantInfoMongo tenantInfo, long newMarker,
			List<ObjectDataMongo> objectsByModificationDate,
			List<ObjectDataMongo> objectsByIdent, 
			List<DeindexCollectionDeindexEntry> deindexEntries,
			List<PersistenceInfo> persistenceInfos) {
		mainServerSynchonizer.throwExceptionIfNoMainServer();
		runtimeInfoMainServer.startHandleObjectByDate();
		handleObjectsByModificationDate(repDao, objectsByModificationDate, newMarker);  
		runtimeInfoMainServer.stopHandleObjectByDate();
		mainServerSynchonizer.throwExceptionIfNoMainServer();
		runtimeInfoMainServer.startHandleObjectByIdent();
		handleObjectsByIdent(repDao, objectsByIdent, newMarker); 
		runtimeInfoMainServer.stopHandleObjectByIdent();
		mainServerSynchonizer.throwExceptionIfNoMainServer();
		runtimeInfoMainServer.startHandleDeindexEntries();
		handleDeindexEntries(repDao, repInfo, tenantInfo, deindexEntries, newMarker);
		runtimeInfoMainServer.stopHandleDeindexEntries();
		mainServerSynchonizer.throwExceptionIfNoMainServer();
		runtimeInfoMainServer.startHandleInfos();
		handlePersistenceInfos(repDao, persistenceInfos, newMarker); 
		runtimeInfoMainServer.stopHandleInfos();
	}

	private void handleObjectsByModificationDate(RepositoryDao repDao,
			List<ObjectDataMongo> objects, long beforeTimeStamp) {
		if (objects != null) {
			for (ObjectDataMongo objectDataMongo : objects) {
				GregorianCalendar cal = (GregorianCalendar) objectDataMongo.getFirstValueOrNull(PropertyIds.LAST_MODIFICATION_DATE);
				long time = cal.getTimeInMillis();
				// The first object at or past the window end stops the loop, and the remaining
				// objects are not looked at.
				if (time >= beforeTimeStamp) {
					return;
				}
				handleObject(repDao, objectDataMongo);
			}
		} 
	}

	private void handleObjectsByIdent(RepositoryDao repDao,
			List<ObjectDataMongo> objects, long beforeTimeStamp) {
		if (objects != null) {
			for (ObjectDataMongo objectDataMongo : objects) {
				BigInteger identBigInt = (BigInteger) objectDataMongo.getFirstValueOrNull("sap:ident");
				// The ident value is compared as a time against the window end.
				long time = identBigInt.longValue();
				if (time >= beforeTimeStamp) {
					return;
				}
				handleObject(repDao, objectDataMongo);
			} 
		} 
	}
	
	/**
	 * An object without a persistence info is stored with an empty persistence change token. A
	 * failure is recorded as transient or first-level by its cause. Objects that already have an
	 * info go through the shared decision table.
	 */
	private void handleObject(RepositoryDao repDao, ObjectDataMongo objectDataMongo) {
		PersistenceInfo info = ElasticSearchPersistenceWrapper.getInfo(repDao, objectDataMongo.getId());
		if (info == null) {
			String persistenceChangeToken = "";
			try {
				ElasticSearchPersistenceWrapper.store(repDao, objectDataMongo, persistenceChangeToken);
			} catch (RuntimeException e) {
				if (e.getCause() != null && e.getCause() instanceof TransientElasticException) {
					ElasticSearchPersistenceWrapper.storeError(repDao, objectDataMongo, persistenceChangeToken, ElasticErrorState.TRANSIENT_INDEXING_FAILED, e);
				} else { 
					ElasticSearchPersistenceWrapper.storeError(repDao, objectDataMongo, persistenceChangeToken, ElasticErrorState.FIRST_INDEXING_FAILED, e);
				}
			}
		} else {
			handleNotNullObjectAndInfo(repDao, objectDataMongo, info);
		}
	}

	/**
	 * An object that no longer exists is marked TO_BE_REMOVED with a null persistence change
	 * token. Otherwise it is stored or checked like any changed object. The deindex entry is
	 * deleted only after this handling returns without an exception, so an escaping failure leaves
	 * it for the next run.
	 */
	private void handleDeindexEntries(RepositoryDao repDao,
			RepositoryInfoMongo repInfo, TenantInfoMongo tenantInfo,
			List<DeindexCollectionDeindexEntry> objects, long beforeTimeStamp) {
		if (objects != null) { 
			for (DeindexCollectionDeindexEntry next : objects) {
				long time = next.getTimestamp();
				if (time >= beforeTimeStamp) {
					return;
				}
				ObjectDataMongo objectDataMongo = repDao.getObjectDataMongoOrNull(next.getObjectId(), DocCollectionType.DOCS);
				if (objectDataMongo == null) {
					String persistenceChangeToken = null;
					ElasticSearchPersistenceWrapper.toBeRemoved(repDao, next.getObjectId(), persistenceChangeToken);
				} else {
					PersistenceInfo info = ElasticSearchPersistenceWrapper.getInfo(repDao, next.getObjectId());
					if (info == null) {
						String persistenceChangeToken = "";
						try {
							ElasticSearchPersistenceWrapper.store(repDao, objectDataMongo, persistenceChangeToken);
						} catch (RuntimeException e) {
							if (e.getCause() != null && e.getCause() instanceof TransientElasticException) {
								ElasticSearchPersistenceWrapper.storeError(repDao, objectDataMongo, persistenceChangeToken, ElasticErrorState.TRANSIENT_INDEXING_FAILED, e);
							} else { 
								ElasticSearchPersistenceWrapper.storeError(repDao, objectDataMongo, persistenceChangeToken, ElasticErrorState.FIRST_INDEXING_FAILED, e);
							}
						} 
					} else {
						handleNotNullObjectAndInfo(repDao, objectDataMongo, info);
					}
				}
				// The entry's own change token goes with the delete call, together with the object
				// id.
				MongoDbDeindexCollHelper.getInstance().removeDeindexEntry(repInfo, tenantInfo, next.getObjectId(), next.getDeindexChangeToken(), repDao.getContext());
			}
		} 
	}

	/**
	 * For an object that is gone, only STORED infos are marked TO_BE_REMOVED, and infos in other
	 * states are left unchanged. Existing objects go through the shared decision table.
	 */
	private void handlePersistenceInfos(RepositoryDao repDao, List<PersistenceInfo> objects, long beforeTimeStamp) { 
		if (objects != null) {
			for (PersistenceInfo info : objects) {
				long time = info.getTimestamp(); 
				if (time >= beforeTimeStamp) {
					return;
				}
				ObjectDataMongo objectDataMongo = repDao.getObjectDataMongoOrNull(info.getObjectId(), DocCollectionType.DOCS);
				if (objectDataMongo == null) { 
					if (info.getState().equals(PersistenceState.STORED)) { 
						String persistenceChangeToken = info.getPersistenceChangeToken();	
						ElasticSearchPersistenceWrapper.toBeRemoved(repDao, info.getObjectId(), persistenceChangeToken); 
					}
				} else {
					handleNotNullObjectAndInfo(repDao, objectDataMongo, info);
				}
			}
		} 
	}

	/**
	 * The decision table. A non-indexable object that is STORED is marked TO_BE_REMOVED. A
	 * TO_BE_REMOVED but indexable object is stored again. An object in an error state is stored
	 * again only after its CMIS change token changed. Any other object is stored when its change
	 * token differs or contentMustBeStored says so. Example: stored token "a", object token "b",
	 * state STORED, error OK gives a store.
	 */
	private void handleNotNullObjectAndInfo(RepositoryDao repDao,
			ObjectDataMongo objectDataMongo, PersistenceInfo info) {
		String cmisChangeTokenStored = info.getCmisChangeToken();
		String cmisChangeTokenObject = (String) objectDataMongo.getFirstValueOrNull(PropertyIds.CHANGE_TOKEN);
		String persistenceChangeToken = info.getPersistenceChangeToken();
		ElasticErrorState errorStateString = info.getErrorState();
		if (!ElasticSearchFullTextHelper.isSendToFullTextIndex(repDao, objectDataMongo)) { 
			if (info.getState().equals(PersistenceState.STORED)) { 
				ElasticSearchPersistenceWrapper.toBeRemoved(repDao, objectDataMongo.getId(), persistenceChangeToken); 
			}
		} else if (info.getState().equals(PersistenceState.TO_BE_REMOVED)) {
			try {
				ElasticSearchPersistenceWrapper.store(repDao, objectDataMongo, persistenceChangeToken);
			} catch (RuntimeException e) {
				if (e.getCause() != null && e.getCause() instanceof TransientElasticException) { 
					ElasticSearchPersistenceWrapper.storeError(repDao, objectDataMongo, persistenceChangeToken, ElasticErrorState.TRANSIENT_INDEXING_FAILED, e);
				} else {
					ElasticSearchPersistenceWrapper.storeError(repDao, objectDataMongo, persistenceChangeToken, ElasticErrorState.FIRST_INDEXING_FAILED, e);
				}
			} 
		} else if (errorStateString != null && !errorStateString.equals(ElasticErrorState.OK)) {
			// Unchanged objects in an error state are left to the error passes in handleErrors,
			// which only pick up entries older than three hours.
			if (errorStateString != null && !cmisChangeTokenObject.equals(cmisChangeTokenStored)) {
				try {
					ElasticSearchPersistenceWrapper.store(repDao, objectDataMongo, persistenceChangeToken);
				} catch (RuntimeException e) {
					if (e.getCause() != null && e.getCause() instanceof TransientElasticException) { 
						ElasticSearchPersistenceWrapper.storeError(repDao, objectDataMongo, persistenceChangeToken, ElasticErrorState.TRANSIENT_INDEXING_FAILED, e);
					} else {
						ElasticSearchPersistenceWrapper.storeError(repDao, objectDataMongo, persistenceChangeToken, ElasticErrorState.FIRST_INDEXING_FAILED, e);
					}
				} 
			} 
		} else if (!cmisChangeTokenObject.equals(cmisChangeTokenStored) || contentMustBeStored(repDao, info, objectDataMongo)) {
			try {
				ElasticSearchPersistenceWrapper.store(repDao, objectDataMongo, persistenceChangeToken);
			} catch (RuntimeException e) {
				if (e.getCause() != null && e.getCause() instanceof TransientElasticException) { 
					ElasticSearchPersistenceWrapper.storeError(repDao, objectDataMongo, persistenceChangeToken, ElasticErrorState.TRANSIENT_INDEXING_FAILED, e);
				} else {
					ElasticSearchPersistenceWrapper.storeError(repDao, objectDataMongo, persistenceChangeToken, ElasticErrorState.FIRST_INDEXING_FAILED, e);
				}
			} 
		} 
	}

	/**
	 * Returns objects whose ident lies between marker (inclusive) and the holder (exclusive), in
	 * ascending order. A full page can cut a group of equal idents, so the last ident is dropped
	 * from the page and all its objects are fetched in full. The result can exceed
	 * aboutNumOfResults, and the holder then becomes lastIdent + 1.
	 */
	protected List<ObjectDataMongo> getObjectsByIdentFromDocCollection(
			RepositoryDao repDao,
			TenantInfoMongo tenantInfo,
			Long marker, 
			Holder<Long> timeBeforeMarker,
			int aboutNumOfResults) {
		runtimeInfoMainServer.startFetchObjectsByIdent();
		List<ObjectDataMongo> result = new ArrayList<ObjectDataMongo>();
		DBCollection docCollection = repDao.getDocCollection();
		List<DBObject> termList = new ArrayList<DBObject>();
		BasicDBObject term;
		BasicDBObject query;
		term = new BasicDBObject();
		term.put(Const.getPropSearchString("sap:ident"), new BasicDBObject("$gte", marker));
		termList.add(term );
		
		term = new BasicDBObject();
		term.put(Const.getPropSearchString("sap:ident"), new BasicDBObject("$lt", timeBeforeMarker.getValue() ));
		termList.add(term );
		
		query = new BasicDBObject();
		query.put("$and", termList );
		BasicDBObject sortBy = new BasicDBObject();
		// The ascending sort is what lets the loop below stop at the first ident equal to the last
		// one.
		sortBy.put(Const.getPropSearchString("sap:ident"), 1);
		List<DBObject> dboList = MongoDbReader.findDboList(docCollection, query, aboutNumOfResults, sortBy, repDao.getContext());
		List<ObjectDataMongo> tmpResultMissingsNewest = new ArrayList<ObjectDataMongo>();
		for (DBObject nextResult : dboList) {
			ObjectDataMongo objectData = MongoDbObjectDataHelper.fromDBObjectToObjectDataMongo(nextResult, repDao.getRepositoryId(), tenantInfo, repDao.getContext());
			tmpResultMissingsNewest.add(objectData);
		}
		// analyze identical sap:idents at end of list
		if (tmpResultMissingsNewest.size() >= aboutNumOfResults) { 
			ObjectDataMongo lastObject = tmpResultMissingsNewest.get(tmpResultMissingsNewest.size() - 1);
			BigInteger lastIdentBigInt = (BigInteger) lastObject.getFirstValueOrNull("sap:ident");
			long lastIdent = lastIdentBigInt.longValue(); 
			for (ObjectDataMongo objectDataMongo : tmpResultMissingsNewest) {
				BigInteger nextIdentBigInt = (BigInteger) objectDataMongo.getFirstValueOrNull("sap:ident");
				long nextIdent = nextIdentBigInt.longValue();
				if (nextIdent < lastIdent) { 
					result.add(objectDataMongo); 
				} else {
					break;
				}
			}
			query = new BasicDBObject();
			query.put(Const.getPropSearchString("sap:ident"), lastIdent);
			 
			// Unlimited, so every object with the last ident belongs to this window and none
			// spills into the next.
			List<DBObject> dbosWithLastIdent = MongoDbReader.findDboList(docCollection, query, Integer.MAX_VALUE, null, repDao.getContext());
			for (DBObject nextDbo : dbosWithLastIdent) {
				ObjectDataMongo objectData = MongoDbObjectDataHelper.fromDBObjectToObjectDataMongo(nextDbo, repDao.getRepositoryId(), tenantInfo, repDao.getContext());
				result.add(objectData);
			}
			timeBeforeMarker.setValue(lastIdent + 1);
		} else {
			result = tmpResultMissingsNewest;
		} 
		runtimeInfoMainServer.stopFetchObjectsByIdent(result);
		return result;
	}

	/**
	 * Used by the non-main path: the newest objects modified strictly before untilExcluded, sorted
	 * by descending modification date and limited to maxNumOfResults. No holder is involved.
	 */
	private List<ObjectDataMongo> getObjectsByDateFromDocCollection(
			RepositoryDao repDao,
			TenantInfoMongo tenantInfo,
			Long untilExcluded,
			int maxNumOfResults) {
		List<ObjectDataMongo> result = new ArrayList<ObjectDataMongo>();
		DBCollection docCollection = repDao.getDocCollection();
		BasicDBObject query = new BasicDBObject();
		query.put(Const.getPropSearchString(PropertyIds.LAST_MODIFICATION_DATE), new BasicDBObject("$lt", untilExcluded));
		BasicDBObject sortBy = new BasicDBObject();
		sortBy.put(Const.getPropSearchString(PropertyIds.LAST_MODIFICATION_DATE), -1);
		List<DBObject> dboList = MongoDbReader.findDboList(docCollection, query, maxNumOfResults, sortBy, repDao.getContext());
		for (DBObject nextResult : dboList) {
			ObjectDataMongo objectData = MongoDbObjectDataHelper.fromDBObjectToObjectDataMongo(nextResult, repDao.getRepositoryId(), tenantInfo, repDao.getContext());
			result.add(objectData);
		}
		return result;
	}
	
	/**
	 * Delegates the windowed date query to the repository DAO, which may lower the holder, and
	 * records its duration.
	 */
	protected List<ObjectDataMongo> getObjectsByDateFromDocCollection(
			RepositoryDao repDao,
			TenantInfoMongo tenantInfo,
			Long marker, 
			Holder<Long> timeBeforeHolder,
			int aboutNumOfResults) {
		runtimeInfoMainServer.startFetchObjectsByDate();
		List<ObjectDataMongo> result = repDao.getObjectsByDateFromDocCollection(tenantInfo, marker, timeBeforeHolder, aboutNumOfResults, PropertyIds.LAST_MODIFICATION_DATE);
		runtimeInfoMainServer.stopFetchObjectsByDate(result);
		return result;
	}

	@Override
	protected String getStatusOfSubclass() {
		return getStatusOfSubclass(false);
	}
	
	/**
	 * Builds the status text from the last pass counters, the main-server info and the overall
	 * non-main info. In advanced mode the info of the last non-main cycles is appended.
	 */
	public String getStatusOfSubclass(boolean advanced) { 
		String result = (new StringBuilder())
				.append(RETURN_L1)
				.append("Base Numbers: lastDurationGetRepInfos: ").append(lastDurationGetRepInfos)
				.append(" - lastNumOfFullTextRepos: ").append(lastNumOfFullTextRepos)
				.append(" - lastNumOfInvalidRepos: ").append(lastNumOfInvalidRepos)
				.append(runtimeInfoMainServer.toString())
				.append(overallRuntimeInfoNonMainServer.getStatusOfClass(advanced))
				.toString();
		if (advanced) {
			result = (new StringBuilder()).append(result).append(lastRuntimeInfoNonMainServer.getStatusOfClass(advanced)).toString();
		}
		return result; 
	}
	
	/**
	 * Decides whether the content needs indexing again, from the object's content stream id and
	 * the stored one. Both ids null gives false. A stored id without a current one gives true. A
	 * current id without a stored one gives true only when the content is indexable. Different ids
	 * give true. Equal ids give true only when the content is not indexable.
	 */
	private static boolean contentMustBeStored(RepositoryDao repDao, PersistenceInfo info, ObjectDataMongo objectDataMongo) {
		try {
			String contentId = (String) objectDataMongo.getFirstValueOrNull(PropertyIds.CONTENT_STREAM_ID);
			if (contentId == null) {
				if (info.getStoredContentStreamId() != null) {
					return true;
				} else {
					return false;
				}
			}
			if (contentId != null) {
				if (info.getStoredContentStreamId() == null) {
					if (ElasticSearchFullTextHelper.isContentFullTextIndexable(repDao, objectDataMongo , null)) {
						return true;
					}
					return false;
				} else {
					if (!contentId.equals(info.getStoredContentStreamId())) {
						return true;
					}
					if (contentId.equals(info.getStoredContentStreamId())) {
						if (!ElasticSearchFullTextHelper.isContentFullTextIndexable(repDao, objectDataMongo, null)) {
							return true;
						} 
						return false; 
					}
				}
			}
		}
		catch (RuntimeException e) {			
			// Any RuntimeException from the checks is wrapped with repository and context
			// information.
			throw Tracer.createCmisRuntimeException("contentMustBeStored failed", repDao.getRepositoryId(), repDao.getContext(), e, true, logger);
		}
		// Java needs a return or a throw after the try; the branches above return for each
		// combination of null and non-null ids.
		throw Tracer.createCmisRuntimeException("contentMustBeStored invalid state", repDao.getRepositoryId(), repDao.getContext(), null, true, logger);
	}

	/**
	 * Clears only the last-cycle non-main info, and the overall totals stay.
	 */
	public void resetLastInternalInfo() {		
		lastRuntimeInfoNonMainServer.reset();		
	}
}
