/*
 * Keeps a full-text persistence store (reached through HanaPersistenceWrapper) in step with the
 * MongoDB documents of every tenant repository that has this kind of full-text search enabled. A
 * five-minute loop does the work only when the store is configured and this node is the main
 * server. For each tenant it moves a stored sync marker forward in batches. Each batch reads
 * documents by modification date and by ident, then deindex entries, then persistence records, all
 * below a shared upper bound held in a Holder. It stores or flags each affected object, then saves
 * the new marker. A final sweep handles flagged records older than the marker minus two weeks.
 */
package com.sap.ecm.gateway.mongo.fulltext;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.sap.ecm.gateway.commons.api.TenantInfo;
import com.sap.ecm.gateway.commons.mongo.DeindexCollectionDeindexEntry;
import com.sap.ecm.gateway.commons.mongo.DeindexCollectionLastSyncDate;
import com.sap.ecm.gateway.commons.mongo.MongoDbDeindexCollHelper;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbReader;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbWriteAnalyzer;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.commons.util.DocCollectionType;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Synchronizer;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.api.RepositoryConfigEntry;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;
import com.sap.ecm.gateway.fulltext.PersistenceInfo;
import com.sap.ecm.gateway.fulltext.PersistenceState;
import com.sap.ecm.gateway.fulltext.PersistenceUtils;
import com.sap.ecm.gateway.mongo.accessors.MainServerSynchronizer;
import com.sap.ecm.gateway.mongo.db.MongoDbMetaDataIndexer;
import com.sap.ecm.gateway.mongo.db.MongoDbObjectDataHelper;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;
import com.sap.ecm.gateway.mongo.repository.SystemDao;
import com.sap.ecm.server.internal.AbstractTracer;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.log4j.Logger;

/**
 * Runs as a Synchronizer; runOnce does one full pass over all tenants, and getStatusOfSubclass
 * reports the counters from the last finished pass.
 */
public class HanaPersistenceSynchronizer extends Synchronizer {

	private static Logger logger = Logger.getLogger(HanaPersistenceSynchronizer.class);

	/**
	 * Kept back from the newest time confirmed by a majority of MongoDB servers, and also used as
	 * the overlap past the indexing start time for date-based scanning.
	 */
	private static final long TWENTY_MINUTES = 1000L * 60 * 20;
	/**
	 * How far behind the sync marker a flagged record must be before the final sweep picks it up.
	 */
	private static final long TWO_WEEKS = 1000L * 60 * 60 * 24 * 14;
	/**
	 * Batch size handed to every query; the document queries may return more than this when
	 * several documents share the last key value.
	 */
	private static final int NUM_OF_RESULTS = 50;
	private static final long FIVE_MINUTES = 1000L * 60 * 5;

	/**
	 * Static, so a call to the one-argument constructor sets it for every instance; runOnce
	 * dereferences it as soon as the store is configured, so it must be set before then.
	 */
	private static MainServerSynchronizer mainServerSynchonizer;

	/**
	 * The tmp counters are reset and filled during cleanAll and copied to the last fields only
	 * when cleanAll returns normally; a main-server exception at the start of a tenant escapes
	 * cleanAll and leaves the last values from the previous pass.
	 */
	private long tmpDurationGetRepInfos = 0;
	private long lastDurationGetRepInfos = 0;
	private long tmpNumOfFullTextRepos = 0;
	private long lastNumOfFullTextRepos = 0;
	private long tmpNumOfInvalidRepos = 0;
	private long lastNumOfInvalidRepos = 0;

	public HanaPersistenceSynchronizer() {
		super("HanaPersistenceSynchronizer");
	}

	public HanaPersistenceSynchronizer(MainServerSynchronizer mainServerSynchonizer) {
		super("HanaPersistenceSynchronizer");
		HanaPersistenceSynchronizer.mainServerSynchonizer = mainServerSynchonizer;
	}

	protected boolean logRun() {
		return true;
	}

	/**
	 * Hands control to runLoop with a five-minute sleep, also sleeping before the first pass.
	 */
	@Override
	public void run() {
		final String method = "HanaPersistenceSynchronizer.run()";
		final long sleepDuration = FIVE_MINUTES;
		final boolean sleepBeforeFirstRun = true;
		this.runLoop(method, sleepDuration, sleepBeforeFirstRun);
	}

	/**
	 * Returns -1 on every normal path. A pass skipped because the store isn't configured or this
	 * node isn't main server counts as a success. Any runtime exception that escapes is recorded
	 * as a failure and then rethrown.
	 */
	@Override
	public long runOnce() {
		try {
			this.setStartTime();

			boolean success = true;

			if (PersistenceUtils.isHanaConfigured() && mainServerSynchonizer.isMainServer()) {
				success = cleanAll();

			}
			adaptStatData(!success);
			return -1;
					     
		} catch (RuntimeException e) {
			adaptStatData(true);
			throw e;
		}
	}

	/**
	 * Walks every repository config entry with full text and every tenant in it. A runtime
	 * exception inside one tenant is logged and marks the pass as failed, but the other tenants
	 * still run. The main-server check sits outside that try, so losing the main role ends the
	 * whole pass.
	 */
	private boolean cleanAll() {

		tmpDurationGetRepInfos = 0;
		tmpNumOfFullTextRepos = 0;
		tmpNumOfInvalidRepos = 0;
		boolean success = true;

		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();

		// The measured duration covers only the config-entry query, not the tenant cleanup.
		final long startime = System.currentTimeMillis();

		final List<RepositoryConfigEntryMongo> allConfigEntries = SystemDao.getSystemDao().getAllConfigEntriesByFullText(context );

		tmpDurationGetRepInfos = System.currentTimeMillis() - startime;
		for (RepositoryConfigEntry repositoryConfigEntry : allConfigEntries) {

			final String repositoryId = repositoryConfigEntry.getRepositoryId();
			List<TenantInfo> tenantInfos = repositoryConfigEntry.getTenantInfos();
			if (tenantInfos != null) {
				for (TenantInfo tenantInfo : tenantInfos) {
					mainServerSynchonizer.throwExceptionIfNoMainServer();
					EcmContext tenantContext = null;
					try {
						tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenantInfo.getTenantId());
						this.cleanTenantRepo(repositoryId, (TenantInfoMongo) tenantInfo, tenantContext);
					} catch (RuntimeException e) {
						AbstractTracer.logError(logger, "HanaPersistenceSynchronizer.cleanAll", e, repositoryId, tenantContext);
						success = false;
					}
				}
			}
		}
		this.lastDurationGetRepInfos = this.tmpDurationGetRepInfos;
		this.lastNumOfFullTextRepos = this.tmpNumOfFullTextRepos;
		this.lastNumOfInvalidRepos = this.tmpNumOfInvalidRepos;

		return success;
	}

	/**
	 * Derives the time windows from the tenant's indexing start time T. Date scanning runs only
	 * below T+20min, ident scanning only from T−5min, so the two overlap by 25 minutes. Example:
	 * T=10:00 gives date scanning up to 10:20 and ident scanning from 9:55. The marker is never
	 * pushed past the majority server time minus 20 minutes.
	 */
	private void cleanTenantRepo(String repositoryId, TenantInfoMongo tenantInfo, EcmContext tenantContext) {
		  Long fullTextIndexedStartTime = tenantInfo.getFullTextIndexed(); 
		  Set<String> fullTextOptions = tenantInfo.getFullTextOptions(); 
		  if(PersistenceUtils.isHanaFullTextSearch(fullTextIndexedStartTime, fullTextOptions)) {
			   Long timeBorder = MongoDbWriteAnalyzer.getTimeOfLatestServerInMajority();
				// Without a majority time there is no safe upper border, so the tenant is aborted.
				if (timeBorder == null) {
					throw Tracer.createCmisRuntimeException("Not a majority of MongoDBs are running", null, null, null, logger);
				}
				long timeBorderWithBuffer = timeBorder - TWENTY_MINUTES;
				long untilByDateTime = fullTextIndexedStartTime + TWENTY_MINUTES; 
				long fromByIdentTime = fullTextIndexedStartTime - FIVE_MINUTES;
				  long bufferToHandleRemoved = TWO_WEEKS;
				this.cleanFullTextTenantRepo(repositoryId, tenantInfo, tenantContext, timeBorderWithBuffer,
						untilByDateTime, fromByIdentTime, bufferToHandleRemoved); 
				}
	}

	/**
	 * Moves the tenant's marker forward until it reaches timeBorderWithBuffer. In each pass,
	 * newMarkerTimeHolder starts at the border. Every query may lower it to just past a full
	 * batch, and only items below the final bound are handled. The repository info must agree with
	 * the tenant info that full text is on; otherwise the invalid counter is raised and an
	 * exception is thrown. After the marker catches up, the sweep of flagged records runs.
	 */
	public void cleanFullTextTenantRepo(String repositoryId, TenantInfoMongo tenantInfo, EcmContext tenantContext,
			long timeBorderWithBuffer, long untilByDateTime, long  fromByIdentTime, long bufferToHandleRemoved) {
		RepositoryDao repDao = RepositoryDao.getRepositoryDao(tenantContext, repositoryId);
		RepositoryInfoMongo repInfo = repDao.getRepositoryInfo();
		if(!PersistenceUtils.isHanaFullTextSearch(repInfo.getFullTextIndexed(), repInfo.getFullTextOptions())) {
			this.tmpNumOfInvalidRepos++;
			String message = "full text flag in rep info differs from tenant info";
			throw Tracer.createCmisRuntimeException(message, repositoryId, tenantContext, null, logger);
		}
		this.tmpNumOfFullTextRepos++;
		MongoDbMetaDataIndexer.ensureIndexesMetaData(repositoryId, tenantInfo, repInfo, tenantContext);
		DeindexCollectionLastSyncDate markerEntry = MongoDbDeindexCollHelper.getLastSyncDate(tenantInfo, tenantContext); 
		
		// A marker still holding the first change token means syncing was never started for this
		// tenant, so nothing is done.
		if( markerEntry.getChangeToken() == DeindexCollectionLastSyncDate.firstChangeToken.longValue()) {
			throw new CmisRuntimeException("full text search not active");
		}
		Long markerTime = markerEntry.getMarkerTime();
	    while(markerTime < timeBorderWithBuffer) {
			// Each query receives the same holder and only ever lowers it: a full batch sets it to
			// last key + 1, and that key was already below the holder. So later queries never
			// fetch past what earlier ones covered.
			Holder<Long> newMarkerTimeHolder = new Holder<Long>(timeBorderWithBuffer);
			List<ObjectDataMongo> objectsByModificationDate = new ArrayList<ObjectDataMongo>();
			if(markerTime < untilByDateTime) {
			    objectsByModificationDate = this.getObjectsByDateFromDocCollection(repDao, tenantInfo, markerTime, newMarkerTimeHolder, NUM_OF_RESULTS); 
			}
			List<ObjectDataMongo> objectsByIdent = null;
			if( markerTime >= fromByIdentTime) { 
			   objectsByIdent = this.getObjectsByIdentFromDocCollection(repDao, tenantInfo, markerTime, newMarkerTimeHolder, NUM_OF_RESULTS);
			} else {
				// When ident scanning hasn't started yet, the bound is capped at fromByIdentTime
				// so that a later pass begins exactly there. Example: marker 9000, fromByIdentTime
				// 9500, bound 12000 → bound 9500; the next pass has marker 9500 and starts
				// scanning by ident.
				if(newMarkerTimeHolder.getValue() >= fromByIdentTime) {
					newMarkerTimeHolder.setValue(fromByIdentTime);
				}
			}
			List<DeindexCollectionDeindexEntry> deindexEntries = MongoDbDeindexCollHelper.getInstance().getDeindexEntriesWithAllOfLastTime(repInfo, tenantInfo, markerTime, newMarkerTimeHolder, NUM_OF_RESULTS, repDao.getContext()); 
			List<PersistenceInfo> persistenceInfos = HanaPersistenceWrapper.getInfos(repDao, markerTime, newMarkerTimeHolder, NUM_OF_RESULTS, false);
			
			mainServerSynchonizer.throwExceptionIfNoMainServer();
			this.handle(repDao, repInfo, tenantInfo, newMarkerTimeHolder.getValue(), objectsByModificationDate, objectsByIdent, deindexEntries, persistenceInfos);
			// A bound that did not move past the marker would repeat the same batch forever, so
			// the pass fails instead.
			if(newMarkerTimeHolder.getValue() <= markerTime) {
				throw Tracer.createCmisRuntimeException("cleanTenantRepo", repositoryId, tenantContext, null, logger);
			}
			mainServerSynchonizer.throwExceptionIfNoMainServer();
			// Keeps the change token, reindex flag and retrigger time, and replaces only the
			// marker time; the marker is then read back from the returned entry.
			markerEntry = MongoDbDeindexCollHelper.updateLastSyncDate(repositoryId, tenantInfo, markerEntry.getChangeToken(), newMarkerTimeHolder.getValue(), markerEntry.isReindexOnMainServerOnly(),  markerEntry.getRetriggerErrorsTime(), tenantContext);
			markerTime = markerEntry.getMarkerTime();
		}
		handleToBeRemoved(repDao, markerTime, bufferToHandleRemoved);
	}
	/**
	 * Repeatedly fetches up to 50 records from getInfos with the final flag set and timestamps up
	 * to marker minus two weeks. Example: marker at day 30 gives border day 16. Each record is
	 * stored again with its own persistence token if its document still exists and is eligible for
	 * the index, otherwise removed. The loop ends only when the query returns null or empty, so it
	 * relies on store and remove changing the records it returned.
	 */
	private void handleToBeRemoved(RepositoryDao repDao, Long marker, long bufferToHandleRemoved) {
		long handleToBeRemovedBorder = marker - bufferToHandleRemoved;
		List<PersistenceInfo> toBeRemovedPersistenceInfos = HanaPersistenceWrapper.getInfos(repDao, 0L, new Holder<Long>(handleToBeRemovedBorder), NUM_OF_RESULTS, true);
		while (toBeRemovedPersistenceInfos != null && toBeRemovedPersistenceInfos.size() > 0) {
			for (Iterator<PersistenceInfo> iterator = toBeRemovedPersistenceInfos.iterator(); iterator.hasNext();) {
				PersistenceInfo next = iterator.next();
				mainServerSynchonizer.throwExceptionIfNoMainServer();
				ObjectDataMongo objectDataMongo = repDao.getObjectDataMongoOrNull(next.getObjectId(), DocCollectionType.DOCS);
				if (objectDataMongo != null && HanaFullTextHelper.isSendToFullTextIndex(repDao, objectDataMongo)) {
					String persistenceChangeToken = next.getPersistenceChangeToken();
					boolean skipIfQueueIsFull = false;
					boolean syncWithContent = true;
					HanaPersistenceWrapper.store(repDao, objectDataMongo, persistenceChangeToken, skipIfQueueIsFull, syncWithContent);
				} else {
					String persistenceChangeToken = next.getPersistenceChangeToken();
					HanaPersistenceWrapper.remove(repDao, next.getObjectId(), persistenceChangeToken);
				}
			}
			toBeRemovedPersistenceInfos = HanaPersistenceWrapper.getInfos(repDao, 0L, new Holder<Long>(handleToBeRemovedBorder), NUM_OF_RESULTS, true);
		}		
	}

	
	/**
	 * The main-server check runs before each group, so a node that loses the role stops before
	 * touching the next group. Each handler receives the final bound, because the holder may have
	 * been lowered by a query that ran after its list was fetched.
	 */
	private void handle(RepositoryDao repDao, RepositoryInfoMongo repInfo, TenantInfoMongo tenantInfo, long newMarker, List<ObjectDataMongo> objectsByModificationDate,
			List<ObjectDataMongo> objectsByIdent, List<DeindexCollectionDeindexEntry> deindexEntries, List<PersistenceInfo> persistenceInfos) {
		this.mainServerSynchonizer.throwExceptionIfNoMainServer();
		this.handleObjectsByModificationDate(repDao, objectsByModificationDate, newMarker );
		this.mainServerSynchonizer.throwExceptionIfNoMainServer();
		this.handleObjectsByIdent(repDao, objectsByIdent, newMarker);
		this.mainServerSynchonizer.throwExceptionIfNoMainServer();
		this.handleDeindexEntries(repDao, repInfo, tenantInfo, deindexEntries, newMarker);
		this.mainServerSynchonizer.throwExceptionIfNoMainServer();
		this.handlePersistenceInfos(repDao, persistenceInfos, newMarker );
	}

	/**
	 * Stops at the first object dated at or after the bound; the list is sorted by date ascending,
	 * so the rest are left for the next pass. This happens when a later query lowered the bound
	 * below the dates of objects fetched here.
	 */
	private void handleObjectsByModificationDate(RepositoryDao repDao, List<ObjectDataMongo> objects, long  beforeTimeStamp) {
		if (objects != null) {
			for (ObjectDataMongo objectDataMongo : objects) {
				GregorianCalendar cal = (GregorianCalendar) objectDataMongo
						.getFirstValueOrNull("cmis:lastModificationDate");
				long time = cal.getTimeInMillis();
				if (time >= beforeTimeStamp) {
					return;
				}
				handleObject(repDao, objectDataMongo);
			}

		}
	}
	/**
	 * Same cutoff rule as the date handler, applied to the sap:ident value.
	 */
	private void handleObjectsByIdent(RepositoryDao repDao, List<ObjectDataMongo> objects,	long beforeTimeStamp) {
		if (objects != null) {
			for (ObjectDataMongo objectDataMongo : objects) {
				long time = ((BigInteger) objectDataMongo.getFirstValueOrNull("sap:ident")).longValue();
				if (time >= beforeTimeStamp) {
					return;
				}
				handleObject(repDao, objectDataMongo);
			}

		}
	}

	/**
	 * With no persistence record, the object is stored with an empty persistence token. With a
	 * record, a STORED record whose object is no longer eligible is flagged for removal. Otherwise
	 * the object is stored again when its CMIS change token differs or contentMustBeStored says
	 * so, which is always the case for a record not in STORED state.
	 */
	private void handleObject(RepositoryDao repDao, ObjectDataMongo objectDataMongo) {
		PersistenceInfo info = HanaPersistenceWrapper.getInfo(repDao, objectDataMongo.getId());
		if (info == null) {
			String persistenceChangeToken = "";
			boolean skipIfQueueIsFull = false;
			boolean syncWithContent = true;
			HanaPersistenceWrapper.store(repDao, objectDataMongo, persistenceChangeToken, skipIfQueueIsFull, syncWithContent);
		} else {
			String cmisChangeTokenStored = info.getCmisChangeToken();
			String cmisChangeTokenObject = (String) objectDataMongo.getFirstValueOrNull("cmis:changeToken");
			String persistenceChangeToken = info.getPersistenceChangeToken();
			if( !HanaFullTextHelper.isSendToFullTextIndex(repDao, objectDataMongo) && info.getState().equals(PersistenceState.STORED)) {
				HanaPersistenceWrapper.toBeRemoved(repDao, objectDataMongo.getId(),
						persistenceChangeToken);
			}else if (! (cmisChangeTokenObject.equals(cmisChangeTokenStored)) || contentMustBeStored(repDao, info, objectDataMongo)) {
				boolean skipIfQueueIsFull = false;
				boolean syncWithContent = true;
				HanaPersistenceWrapper.store(repDao, objectDataMongo, persistenceChangeToken, skipIfQueueIsFull, syncWithContent);
			}
		}
	}	

	/**
	 * Handles deindex entries below the bound. A missing document is flagged for removal with a
	 * null token. Without a record, the document is stored. With a STORED record, it follows the
	 * same rule as handleObject. With any other state, the document is stored if eligible,
	 * otherwise flagged for removal.
	 */
	private void handleDeindexEntries(RepositoryDao repDao, RepositoryInfoMongo repInfo, TenantInfoMongo tenantInfo,
			List<DeindexCollectionDeindexEntry> objects, long beforeTimeStamp) {
		if (objects != null) {
			for (DeindexCollectionDeindexEntry next : objects) {
				long time = next.getTimestamp();
				if (time >= beforeTimeStamp) {
					return;
				}
				ObjectDataMongo objectDataMongo = repDao.getObjectDataMongoOrNull(next.getObjectId(), DocCollectionType.DOCS);
				if(objectDataMongo == null) {
					String persistenceChangeToken = null;
					HanaPersistenceWrapper.toBeRemoved(repDao, next.getObjectId(), persistenceChangeToken);
				}else {
					PersistenceInfo info = HanaPersistenceWrapper.getInfo(repDao, next.getObjectId());
					if (info == null) {
						String persistenceChangeToken = "";
						boolean skipIfQueueIsFull = false;
						boolean syncWithContent = true;
						HanaPersistenceWrapper.store(repDao, objectDataMongo, persistenceChangeToken, skipIfQueueIsFull, syncWithContent);
					} else {
						String cmisChangeTokenStored = info.getCmisChangeToken();
						String cmisChangeTokenObject = (String) objectDataMongo.getFirstValueOrNull("cmis:changeToken");
						String persistenceChangeToken = info.getPersistenceChangeToken();
						if (info.getState().equals(PersistenceState.STORED)) {
							if (!HanaFullTextHelper.isSendToFullTextIndex(repDao, objectDataMongo)) {
								HanaPersistenceWrapper.toBeRemoved(repDao, objectDataMongo.getId(), persistenceChangeToken);
							} else if (! (cmisChangeTokenObject.equals(cmisChangeTokenStored)) || contentMustBeStored(repDao, info, objectDataMongo)) {
								boolean skipIfQueueIsFull = false;
								boolean syncWithContent = true;
								HanaPersistenceWrapper.store(repDao, objectDataMongo, persistenceChangeToken, skipIfQueueIsFull, syncWithContent);
							}
						}else {
							if( HanaFullTextHelper.isSendToFullTextIndex(repDao, objectDataMongo)) {
								boolean skipIfQueueIsFull = false;
								boolean syncWithContent = true;
								HanaPersistenceWrapper.store(repDao, objectDataMongo, persistenceChangeToken, skipIfQueueIsFull, syncWithContent);
							}else {
							    HanaPersistenceWrapper.toBeRemoved(repDao, objectDataMongo.getId(), persistenceChangeToken);
							}
						}
					}
				}
				// The deindex entry is deleted only after its object was handled, using the
				// entry's own change token. If a step above throws, the entry stays and is retried
				// in a later run.
				MongoDbDeindexCollHelper.getInstance().removeDeindexEntry(repInfo, tenantInfo, next.getObjectId(), next.getDeindexChangeToken(), repDao.getContext());
			}
		}
	}

	
	/**
	 * Rechecks existing persistence records below the bound. A STORED record is flagged for
	 * removal if its document is gone or no longer eligible, and stored again if the change token
	 * or content differs. A record in another state is stored again whenever its document exists,
	 * whether or not it is eligible, and ignored when the document is gone.
	 */
	private void handlePersistenceInfos(RepositoryDao repDao, List<PersistenceInfo> objects,
			long beforeTimeStamp) {
		
		if (objects != null) {
			for (PersistenceInfo next : objects) {
				long time = next.getTimestamp();
				if (time >= beforeTimeStamp) {
					return;
				}
				ObjectDataMongo objectDataMongo = repDao.getObjectDataMongoOrNull(next.getObjectId(), DocCollectionType.DOCS);
				String persistenceChangeToken = next.getPersistenceChangeToken();
				if (next.getState().equals(PersistenceState.STORED)) {
					if (objectDataMongo == null) {
						HanaPersistenceWrapper.toBeRemoved(repDao, next.getObjectId(), persistenceChangeToken);
					} else {
						String cmisChangeTokenStored = next.getCmisChangeToken();
						String cmisChangeTokenObject = (String) objectDataMongo
								.getFirstValueOrNull("cmis:changeToken");
						if (!HanaFullTextHelper.isSendToFullTextIndex(repDao, objectDataMongo)) {
							HanaPersistenceWrapper.toBeRemoved(repDao, objectDataMongo.getId(), persistenceChangeToken);
						} else if (! (cmisChangeTokenObject.equals(cmisChangeTokenStored)) || contentMustBeStored(repDao, next, objectDataMongo)) {
							boolean skipIfQueueIsFull = false;
							boolean syncWithContent = true;
							HanaPersistenceWrapper.store(repDao, objectDataMongo, persistenceChangeToken,
									skipIfQueueIsFull, syncWithContent);
						}
					}
				} else {
					if (objectDataMongo != null) {
						boolean skipIfQueueIsFull = false;
						boolean syncWithContent = true;
						HanaPersistenceWrapper.store(repDao, objectDataMongo, persistenceChangeToken, skipIfQueueIsFull, syncWithContent);
					}
				}
			}
		}
	}


	/**
	 * Pages documents by sap:ident in [marker, bound). If fewer than the batch size come back, the
	 * range is fully covered and the bound stays as it is. Otherwise, documents sharing the last
	 * ident are dropped and then fetched again with no limit, so a tie is never split between
	 * batches. Example: 50 results whose last three have ident 149 → keep the 47 below 149, add
	 * all documents with ident 149 (say five), and set the bound to 150.
	 */
	protected List<ObjectDataMongo> getObjectsByIdentFromDocCollection(RepositoryDao repDao, TenantInfoMongo tenantInfo, Long marker,
			Holder<Long> timeBeforeMarker, int aboutNumOfResults) {
		List<ObjectDataMongo> result = new ArrayList<ObjectDataMongo>();	
	
		DBCollection docCollection = repDao.getDocCollection();
		List<DBObject> termList = new ArrayList<DBObject>();
		
		BasicDBObject term = new BasicDBObject();
		term.put(Const.getPropSearchString("sap:ident"), new BasicDBObject("$gte", marker));
		termList.add(term);
		term = new BasicDBObject();
		term.put(Const.getPropSearchString("sap:ident"), new BasicDBObject("$lt", timeBeforeMarker.getValue()));
		termList.add(term);
		BasicDBObject query = new BasicDBObject();
		query.put("$and", termList);
		BasicDBObject sortBy = new BasicDBObject();
		sortBy.put(Const.getPropSearchString("sap:ident"), 1);
		List<DBObject> dboList = MongoDbReader.findDboList(docCollection, query, aboutNumOfResults, sortBy, repDao.getContext());
		
		List<ObjectDataMongo> tmpResultMissingsNewest = new ArrayList<ObjectDataMongo>();
		for (DBObject nextResult : dboList) {
			ObjectDataMongo objectData = MongoDbObjectDataHelper.fromDBObjectToObjectDataMongo(nextResult, repDao.getRepositoryId(), tenantInfo, repDao.getContext());
			tmpResultMissingsNewest.add(objectData);
		}
		// A short batch means everything below the current bound was read.
		if (tmpResultMissingsNewest.size() < aboutNumOfResults) {
			result = tmpResultMissingsNewest;
		} else {
			ObjectDataMongo lastObject = tmpResultMissingsNewest.get(tmpResultMissingsNewest.size() - 1);
			long lastIdent = ((BigInteger) lastObject.getFirstValueOrNull("sap:ident")).longValue();
			for (ObjectDataMongo objectDataMongo : tmpResultMissingsNewest) {
				long nextIdent = ((BigInteger) objectDataMongo.getFirstValueOrNull("sap:ident")).longValue();
				if (nextIdent >= lastIdent) {
					break;
				}
				result.add(objectDataMongo);
			}
			query = new BasicDBObject();
			query.put(Const.getPropSearchString("sap:ident"), lastIdent);
			List<DBObject> dbosWithLastIdent = MongoDbReader.findDboList(docCollection, query, Integer.MAX_VALUE, null, repDao.getContext());
			for (DBObject nextDbo : dbosWithLastIdent) {
				ObjectDataMongo objectData = MongoDbObjectDataHelper.fromDBObjectToObjectDataMongo(nextDbo, repDao.getRepositoryId(),tenantInfo, repDao.getContext());
				result.add(objectData);
			}
			// Sets the bound to one past the last ident, so the next pass starts after every
			// document just returned.
			timeBeforeMarker.setValue(lastIdent + 1);
		}
		return result;
	}
	
	/**
	 * Same tie-safe paging as the ident query, keyed on the last modification date in
	 * milliseconds; a full batch lowers the bound to last date + 1.
	 */
	protected List<ObjectDataMongo> getObjectsByDateFromDocCollection(RepositoryDao repDao, TenantInfoMongo tenantInfo, Long marker, Holder<Long> timeBeforeHolder, int aboutNumOfResults) {
		List<ObjectDataMongo> result = new ArrayList<ObjectDataMongo>();	
	
		DBCollection docCollection = repDao.getDocCollection();
		List<DBObject> termList = new ArrayList<DBObject>();
		BasicDBObject term = new BasicDBObject();
		term.put(Const.getPropSearchString("cmis:lastModificationDate"), new BasicDBObject("$gte", marker));
		termList.add(term);
		term = new BasicDBObject();
		term.put(Const.getPropSearchString("cmis:lastModificationDate"), new BasicDBObject("$lt", timeBeforeHolder.getValue()));
		termList.add(term);
		BasicDBObject query = new BasicDBObject();
		query.put("$and", termList);
		BasicDBObject sortBy = new BasicDBObject();
		sortBy.put(Const.getPropSearchString("cmis:lastModificationDate"), 1);
		List<DBObject> dboList = MongoDbReader.findDboList(docCollection, query, aboutNumOfResults, sortBy,
				repDao.getContext());
		
		List<ObjectDataMongo> tmpResultMissingsNewest = new ArrayList<ObjectDataMongo>();
		for (DBObject nextResult : dboList) {
			ObjectDataMongo objectData = MongoDbObjectDataHelper.fromDBObjectToObjectDataMongo(nextResult,repDao.getRepositoryId(), tenantInfo, repDao.getContext());
			tmpResultMissingsNewest.add(objectData);
		}
		if (tmpResultMissingsNewest.size() < aboutNumOfResults) {
			result = tmpResultMissingsNewest;
		} else {
			ObjectDataMongo lastObject = tmpResultMissingsNewest.get(tmpResultMissingsNewest.size() - 1);
			GregorianCalendar lastCal = (GregorianCalendar) lastObject.getFirstValueOrNull("cmis:lastModificationDate");
			long lastTime = lastCal.getTimeInMillis();
			for (ObjectDataMongo objectDataMongo : tmpResultMissingsNewest) {
				GregorianCalendar nextCal = (GregorianCalendar) objectDataMongo
						.getFirstValueOrNull("cmis:lastModificationDate");
				long nextTime = nextCal.getTimeInMillis();
				if (nextTime >= lastTime) {
					break;
				}
				result.add(objectDataMongo);
			}
			query = new BasicDBObject();
			query.put(Const.getPropSearchString("cmis:lastModificationDate"), lastTime);
			List<DBObject> dbosWithLastDate = MongoDbReader.findDboList(docCollection, query, Integer.MAX_VALUE, null,
					repDao.getContext());
			for (DBObject nextDbo : dbosWithLastDate) {
				ObjectDataMongo objectData = MongoDbObjectDataHelper.fromDBObjectToObjectDataMongo(nextDbo,
						repDao.getRepositoryId(), tenantInfo, repDao.getContext());
				result.add(objectData);
			}
			timeBeforeHolder.setValue(lastTime + 1);
		}
		return result;
	}

	/**
	 * Shows the counters copied at the end of the last completed cleanAll, not those of a pass in
	 * progress.
	 */
	@Override
	protected String getStatusOfSubclass() {
		return  new StringBuilder(String.valueOf(RETURN_L1))
				.append("Base Numbers: ")
				.append("lastDurationGetRepInfos: ")
				.append(this.lastDurationGetRepInfos)
				.append(" - lastNumOfFullTextRepos: ")
				.append(this.lastNumOfFullTextRepos)
				.append(" - lastNumOfInvalidRepos: ")
				.append(this.lastNumOfInvalidRepos)
				.toString();
	}
	
	/**
	 * Decides whether the content must be sent again. Any state other than STORED → true. No
	 * content now → true only if content was stored before. Content now but none stored → true if
	 * it is indexable. Different stream id → true. Same stream id → true only if it is no longer
	 * indexable. Runtime exceptions are wrapped with the repository context.
	 */
	private static boolean contentMustBeStored(RepositoryDao repDao, PersistenceInfo info, ObjectDataMongo objectDataMongo) {
		try {
			String contentId = (String) objectDataMongo.getFirstValueOrNull("cmis:contentStreamId");
			if (! info.getState().equals(PersistenceState.STORED)) {
				return true;
			}
			if (contentId == null) {
				if (info.getStoredContentStreamId() != null) {
					return true;
				} else {
					return false;
				}
			} else if (contentId != null) {
				if (info.getStoredContentStreamId() == null) {
					if (HanaFullTextHelper.isContentFullTextIndexable(repDao, objectDataMongo, null)) {
						return true;
					} else {
						return false;
					}
				} else {
					if (!(contentId.equals(info.getStoredContentStreamId()))) {
						return true;
					} else {

						if (contentId.equals(info.getStoredContentStreamId())) {
							if (!HanaFullTextHelper.isContentFullTextIndexable(repDao, objectDataMongo, null)) {
								return true;
							} else {
								return false;
							}
						}
					}
				}
			}
		} catch( RuntimeException e) {
			throw Tracer.createCmisRuntimeException("contentMustBeStored failed", repDao.getRepositoryId(),
					repDao.getContext(), e, true, logger);
		}
		throw Tracer.createCmisRuntimeException("contentMustBeStored invalid state", repDao.getRepositoryId(),
				repDao.getContext(), null, true, logger);
	}
	
}
