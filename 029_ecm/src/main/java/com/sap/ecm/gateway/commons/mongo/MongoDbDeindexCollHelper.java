package com.sap.ecm.gateway.commons.mongo;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.sap.ecm.gateway.commons.exceptions.EcmDuplicateKeyException;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbReader;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbWriter;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisUpdateConflictException;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

public class MongoDbDeindexCollHelper {

	
	private static Logger logger = Logger.getLogger(MongoDbDeindexCollHelper.class);

	
	private static final String OBJECT_ID = "objectId";
	private static final String DEINDEX_COLL_CHANGE_TOKEN = "ct";
	private static final String TIME = "time";

	
	// Reuse same collection also for storing the last sync date (see method ensureIndexes)
	private static final String LAST_SYNC_DATE_TYPE = "type";
	private static final String LAST_SYNC_DATE_CHANGE_TOKEN = "mct";
	private static final String LAST_SYNC_DATE_TIME = "markerTime";
	private static final String LAST_SYNC_DATE_TYPE_VALUE = "marker";
	private static final String LAST_SYNC_DATE_REINDEX_ON_MAIN_SERVER_ONLY = "reindexOnMainServerOnly";                    
	private static final String LAST_SYNC_DATE_RETRIGGER_ERRORS_TIME = "retriggerErrorsTime";                    
	
	// Reuse same collection also for storing the non main server indexing entry (see method ensureIndexes)                    
	private static final String GENERAL_TYPE = "generalType";
	private static final String GENERAL_CHANGE_TOKEN = "generalChangeToken";
	private static final String GENERAL_TIMESTAMP = "genaralTimestamp";
	private static final String GENERAL_STATUS = "genaralStatus";
	private static final String NON_MAIN_SERVER_INDEXING_GENERAL_TYPE = "nonMainServerIndexing";
	private static final String NON_MAIN_SERVER_INDEXING_GENERAL_STATUS_STOPPED = "stopped";
	private static final String NON_MAIN_SERVER_INDEXING_GENERAL_STATUS_STARTED = "started";
	
	
	private static MongoDbDeindexCollHelper instance = new MongoDbDeindexCollHelper();
	public static MongoDbDeindexCollHelper getInstance() {
		return instance;
	}
	
		
	public void ensureIndexes(RepositoryInfoMongo repInfo, TenantInfoMongo tenantInfo, EcmContext context) {
		
		// Only needed for repos with fulltext Index
		if (repInfo.getFullTextIndexed() == null) {
			return;
		}
		
		DBCollection deindexColl = getDeindexCollection(tenantInfo, context);
		
		// objectId is unique so each object has at most one deindex entry; time is indexed for the
		// range queries of the sync.
		MongoDbWriter.ensureUniqueIndexForKey(repInfo.getId(), tenantInfo.getCollectionUuid(), deindexColl, OBJECT_ID, context);
		MongoDbWriter.ensureIndexForKey(repInfo.getId(), tenantInfo.getCollectionUuid(), deindexColl, TIME, context);
		
		// Reuse same collection also for storing the last sync date
		// Sparse means (among other things) that the index has only entries which contain the indexed field
		// And the prerequisite for creating an index here is that field is not of an array type
		MongoDbWriter.ensureSparseIndexForKey(repInfo.getId(), tenantInfo.getCollectionUuid(), deindexColl, LAST_SYNC_DATE_TYPE, context);
		
		// Reuse same collection also for storing the non main server indexing entry (type nonMainServerIndexing)            
		MongoDbWriter.ensureSparseUniqueIndexForKey(repInfo.getId(), tenantInfo.getCollectionUuid(), deindexColl, GENERAL_TYPE, context);
	}

	
	
	public static void dropCollection(RepositoryInfoMongo repInfo, TenantInfoMongo tenantInfo, EcmContext context) {
		
		DBCollection deindexColl = getDeindexCollection(tenantInfo, context);
		MongoDbWriter.drop(repInfo.getId(), tenantInfo, deindexColl, context);
	}

	
	
	public void insertOrUpdateDeindexEntry(RepositoryInfoMongo repInfo, TenantInfoMongo tenantInfo,
			
			String objectId, 
			String deindexCollChangeToken, // if not null, an existing entry is only updated if it still has this change token
			EcmContext context) {
		
		// also take the current time
		long newTimeStamp = System.currentTimeMillis();
		insertOrUpdateDeindexEntry(repInfo, tenantInfo, objectId, deindexCollChangeToken, newTimeStamp, context);

	}
	
	

	public void insertOrUpdateDeindexEntry(RepositoryInfoMongo repInfo, TenantInfoMongo tenantInfo,
			
			String objectId, 
			String deindexCollChangeToken, // if not null, an existing entry is only updated if it still has this change token
			long newTimeStamp, // example-value: System.currentTimeMillis()
			EcmContext context) {
		
		// Only needed for repos with fulltext Index
		if (repInfo.getFullTextIndexed() == null) {
			// Writes for a repository without fulltext index are an error, while the read methods
			// just return null.
			throw Tracer.createCmisRuntimeException("MongoDbDeindexCollHelper.insertOrUpdate", repInfo.getId(), context, null, logger);
		}
		
		String collectionUuid = tenantInfo.getCollectionUuid();
		
		DBCollection deindexColl = getDeindexCollection(tenantInfo, context);
		
		// first check, what's in there with the given object
		DBObject query = new BasicDBObject();
		query.put(OBJECT_ID, objectId);
		
		DBObject oldDeindexDbo = find(deindexColl, query, context);
		
		// Every write gets a fresh random change token, so a caller holding the old token can
		// detect that the entry changed since it read it.
		DeindexCollectionDeindexEntry newDeindexEntry = new DeindexCollectionDeindexEntry(objectId, UUID.randomUUID().toString(), newTimeStamp);
		DBObject newDeindexDbo = toDbObject(newDeindexEntry);
		
		// Without a token the entry is overwritten unconditionally, so the time is refreshed even
		// if another thread changed it meanwhile.
		if (deindexCollChangeToken == null) {
			// Just again direct insertion or update
			if (isNull(oldDeindexDbo)) {			
				// The unique index on objectId makes a concurrent second insert fail with a
				// duplicate key instead of creating two entries.
				try {
					MongoDbWriter.insert(repInfo.getId(), collectionUuid, newDeindexDbo, deindexColl, context);
				} catch (EcmDuplicateKeyException e) {
					// Can happen in a race: another thread did insert
					// Just return
					return;
				}
			}
			// else: just do update subsequently
			else {
				try {
					// Important: here don't check the deindexCollChangeToken
					MongoDbWriter.update(repInfo.getId(), collectionUuid, deindexColl, objectId, newDeindexDbo, query, 1, context);
				} catch(CmisUpdateConflictException e) {
					// Can happen e.g. in a race with another thread: it did an update with old version concurrently (lost update so to think ...)
					// Anyway, just return now
					return;					
				}
			}
		}
		// Else insert or conflict-proof-update
		else {
			// if there is no old, then insert
			if (isNull(oldDeindexDbo)) {			
				try {
					MongoDbWriter.insert(repInfo.getId(), collectionUuid, newDeindexDbo, deindexColl, context);
				} catch (EcmDuplicateKeyException e) {
					// Can happen in a race: another thread did insert a fresher version
					// Just return
					return;
				}
			}
			// else: just do update subsequently
			else {
				// Optimistic check: the update only matches if the stored token is still the one
				// the caller read; otherwise the conflict exception below ends the call silently.
				query.put(DEINDEX_COLL_CHANGE_TOKEN, deindexCollChangeToken);
				try {
					MongoDbWriter.update(repInfo.getId(), collectionUuid, deindexColl, objectId, newDeindexDbo, query, 1, context);
				} catch(CmisUpdateConflictException e) {
					// Can happen e.g. in a race with another thread: it did an update with a fresher version concurrently
					// Anyway, just return now
					return;					
				}
			}
		}
	}



	protected boolean isNull(DBObject oldDeindexDbo) {
		if (oldDeindexDbo == null) {
			return true;
		}
		else {
			return false;
		}
	}
	

	/*
 	 * Only removes a deindex entry if it exists and matches the given deindexCollChangeToken (if it is not null)
	 */
	public void removeDeindexEntry(RepositoryInfoMongo repInfo, TenantInfoMongo tenantInfo,
			
			String objectId, 
			String deindexCollChangeToken, // if not null, then only remove the entry if it still has this change token

			EcmContext context) {
		
		// Only needed for repos with fulltext Index
		if (repInfo.getFullTextIndexed() == null) {
			throw Tracer.createCmisRuntimeException("MongoDbDeindexCollHelper.remove", repInfo.getId(), context, null, logger);
		}
		
		String collectionUuid = tenantInfo.getCollectionUuid();
		
		DBCollection deindexColl = getDeindexCollection(tenantInfo, context);
		
		// First check, what's in there with the given object
		DBObject query = new BasicDBObject();
		query.put(OBJECT_ID, objectId);
		
		DBObject oldDeindexDbo = find(deindexColl, query, context);
		
		// If there is an old, then remove it
		if (!isNull(oldDeindexDbo)) {
			// without checking old token
			if (deindexCollChangeToken == null) {
				// Without a token every entry with this objectId is removed; with a token a
				// changed entry stays and nothing is reported.
				MongoDbWriter.removeAll(repInfo.getId(), collectionUuid, deindexColl, query, context);
			}
			// but else remove only the entry with the given change token
			else {
				query.put(DEINDEX_COLL_CHANGE_TOKEN, deindexCollChangeToken);
				MongoDbWriter.removeAll(repInfo.getId(), collectionUuid, deindexColl, query, context);
			}
		}
	}


	
	public DeindexCollectionDeindexEntry getDeindexEntry(RepositoryInfoMongo repInfo, TenantInfoMongo tenantInfo,
			
			String objectId, 
			EcmContext context) {
		
		// Only needed for repos with fulltext Index
		if (repInfo.getFullTextIndexed() == null) {
			// Null here means no fulltext index as well as no entry for the object.
			return null;
		}
		
		// first check, whether the object is in deindex collection
		
		DBCollection deindexColl = getDeindexCollection(tenantInfo, context);
		
		DBObject query = new BasicDBObject();
		query.put(OBJECT_ID, objectId);
		
		DBObject deindexDbo = find(deindexColl, query, context);
		
		DeindexCollectionDeindexEntry deindexEntry = fromDBObjectToDeindexEntry(deindexDbo);
		return deindexEntry;
	}
	

	
	/*
	 * Get (e.g. for Sync) all entries from deindex collection older than a certain time (in ms, for example System.currentTimeMillis())
	 */
	public List<DeindexCollectionDeindexEntry> getDeindexEntries(RepositoryInfoMongo repInfo, TenantInfoMongo tenantInfo,
			long beforeTimeStamp, int maxNumOfItems, EcmContext context) {
		// Only needed for repos with fulltext Index
		if (repInfo.getFullTextIndexed() == null) {
			// Null rather than an empty list for repositories without fulltext index; callers must
			// check.
			return null;
		}

		DBCollection deindexColl = getDeindexCollection(tenantInfo, context);

		// Get all entries with ts before beforeTimeStamp
		DBObject query = new BasicDBObject();
		query.put(TIME, new BasicDBObject("$lt", beforeTimeStamp));
		
		BasicDBObject orderBy = new BasicDBObject();
		// Oldest first, so a limited page always holds the oldest pending entries.
		orderBy.put(TIME, Integer.valueOf(1));

		// Get at most maxNumOfItems
		List<DBObject> dboList = MongoDbReader.findDboList(deindexColl, query, maxNumOfItems, orderBy, context);
		
		List<DeindexCollectionDeindexEntry> result = new ArrayList<DeindexCollectionDeindexEntry>();
		for (DBObject nextDbo : dboList) {
			// Convert to Entries
			DeindexCollectionDeindexEntry nextEntry = fromDBObjectToDeindexEntry(nextDbo); 
			result.add(nextEntry);
		}
		
		return result;
	}
	

	
	
	/*
	 * Same semantics like getDeindexEntries, but:
	 * Avoid that entries with greatest timestamp < timeBefore, which are therefore part of the result,
	 * are only part for example for 500 items instead of more than 500,
	 * so that the rest is missed in incremental triggers from the deindex coll
	 *
	 * Because the sync will only be done if the methods get more entries 
	 * where at least the first entry is up to timeBefore still (part of last sync),
	 * the method will handle a timeBefore correctly in the next parts of triggering a sync
	 */
	public List<DeindexCollectionDeindexEntry> getDeindexEntriesWithAllOfLastTime(RepositoryInfoMongo repInfo, TenantInfoMongo tenantInfo,
			
			// For each item of the result timestamp bigger equal this 
			// (especially if this was the overall beforeTimeStamp of this sync, an empty list is returned)
			long fromTimeStamp,			
			
			// For each item of the result timestamp smaller than this
			// This comes from the caller or from the last call to this method (set as OUT value)
			Holder<Long> timeBeforeHolder,			
			
			// Approximately, in special cases can be slightly different here
			int aboutNumOfItems, // Just used as hint, use for example 500
			
			EcmContext context) {
		// Only needed for repos with fulltext Index
		if (repInfo.getFullTextIndexed() == null) {
			return null;
		}

		DBCollection deindexColl = getDeindexCollection(tenantInfo, context);
		
		
		// Get all entries with fromTs <= ts < beforeTs
		
		List<DBObject> termList = new ArrayList<DBObject>();
		BasicDBObject term = new BasicDBObject();
		
		term.put(TIME, new BasicDBObject("$gte", fromTimeStamp));
		termList.add(term);

		term = new BasicDBObject();
		// Upper bound is exclusive and read from the holder, which a previous call may have
		// advanced.
		term.put(TIME, new BasicDBObject("$lt", timeBeforeHolder.getValue()));
		termList.add(term);

		BasicDBObject query = new BasicDBObject();
		query.put("$and", termList);
		

		BasicDBObject orderBy = new BasicDBObject();
		orderBy.put(TIME, Integer.valueOf(1));

		// Get at most aboutNumOfItems here (the final result list can be longer than this)
		List<DBObject> dboList = MongoDbReader.findDboList(deindexColl, query, aboutNumOfItems, orderBy, context);
		
		// just convert to entries here
		List<DeindexCollectionDeindexEntry> listWithMissingLatest = new ArrayList<DeindexCollectionDeindexEntry>();
		for (DBObject nextDbo : dboList) {
			// Convert to Entries
			DeindexCollectionDeindexEntry nextEntry = fromDBObjectToDeindexEntry(nextDbo); 
			listWithMissingLatest.add(nextEntry);
		}

		
		// Now check, whether there are more with this last (greatest) ts 
		// (especially when the rest of the aboutNumOfItems length would be not positive)
		// and create a good result list
		// Just expect items to be ordered by ts (which they are according to the ordeBy)
		
		List<DeindexCollectionDeindexEntry> result = new ArrayList<DeindexCollectionDeindexEntry>();
		
		// When a full page comes back, the entries sharing the page's last timestamp are cut off
		// and re-read in full, so no entry with that timestamp is split across two calls. Example:
		// aboutNumOfItems 3 with times 10, 20, 20 and one more 20 in the store gives 10 plus all
		// three 20s, and the holder becomes 21.
		if (listWithMissingLatest.size() >= aboutNumOfItems) {
			
			// Now collect the entries for the end result
			
			// Get that last time
			long lastTime = listWithMissingLatest.get(listWithMissingLatest.size()-1).getTimestamp();
			
			// Add all other items to end result list
			// (=> Therefore, otherwise some other main server instance in its sync ran could miss the other items with that last timestamp lastTime)
			for (DeindexCollectionDeindexEntry next : listWithMissingLatest) {
				// Entries are sorted by time ascending, so the first entry reaching lastTime ends
				// the part that is strictly older.
				if (next.getTimestamp() >= lastTime) {
					break;
				}
				result.add(next);
			}
			
			
			// But now it could be that there are some items with this last timestamp which are not in listWithMissingLatest
			// Always get these (and discard what was in listWithMissingLatest, because it could already not be inserted)
			// and add them as they were in listWithMissingLatest
			// That way the other main server instances don't miss some and there will be fully completed results list in next run
			// where only one item has this timestamp lastTime
			// Note: if list with missing latest had only one item, then the actual result
			// "has an overflow bigger than aboutNumOfItems"
			// but that doesn't matter
			
			query = new BasicDBObject();
			query.put(TIME, lastTime);
			
			// Unlimited and unsorted: every entry with exactly lastTime is taken, so the result
			// can exceed aboutNumOfItems. If all fetched entries share one time, the result is
			// only this group.
			List<DBObject> listOfLatest = MongoDbReader.findDboList(deindexColl, query, Integer.MAX_VALUE, null, context);
			
			for (DBObject nextDbo : listOfLatest) {
				// Convert to Entries
				DeindexCollectionDeindexEntry nextEntry = fromDBObjectToDeindexEntry(nextDbo); 
				result.add(nextEntry);
			}
			
			// Set this timestamp as the beforeTimestamp for end result in OUT mode
			timeBeforeHolder.setValue(lastTime+1);
			
			return result;
			
		}
		else {
			result = listWithMissingLatest;
			return result;
		}
		
	}
	

	
	private DBObject find(DBCollection deindexColl, DBObject query, EcmContext context) {
		DBObject oldDeindexDbo = MongoDbReader.findOne(deindexColl, query, context);
		return oldDeindexDbo;
	}
	
	
	private static DBObject toDbObject(DeindexCollectionDeindexEntry deindexEntry) {
		BasicDBObject result = new BasicDBObject();
		result.put(OBJECT_ID, deindexEntry.getObjectId());
		result.put(DEINDEX_COLL_CHANGE_TOKEN, deindexEntry.getDeindexChangeToken());
		result.put(TIME, deindexEntry.getTimestamp());
		return result;
	}
	
	private static DeindexCollectionDeindexEntry fromDBObjectToDeindexEntry(DBObject dbo) {
		if (dbo == null) {
			return null;
		}
		
		String objectId = (String) dbo.get(OBJECT_ID);
		String changeToken = (String) dbo.get(DEINDEX_COLL_CHANGE_TOKEN);
		// The cast fails if time was stored as a non-Long number; toDbObject always stores a long.
		Long time = (Long) dbo.get(TIME); // read it as "Long"

		DeindexCollectionDeindexEntry result = new DeindexCollectionDeindexEntry(objectId, changeToken, time);
		return result;
	}
	

	
	/**
	 * Collections are always taken from the metadata master. On a runtime error the master is
	 * reset and null is returned, so callers get null instead of the exception.
	 */
	public static DBCollection getDeindexCollection(TenantInfoMongo tenantInfo, EcmContext context) {
		
		try {
			Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
			
			DB db = MongoDbReader.getDbFromMetaDataMasterMongo(mongoMaster, tenantInfo.getMetaDataDbName(), context);
			
			return MongoDbReader.getCollection(db, "Deindex", tenantInfo.getCollectionUuid(), context);
		}
		catch(RuntimeException e) {
			// Reset the master in config
			EcmConfigForMongoDbMaster.resetMaster(null, e, true, context);
			
			// Required by the compiler
			return null;
		}
	}
	
	
	
	public void clearCollectionForTest(RepositoryInfoMongo repInfo, TenantInfoMongo tenantInfo, EcmContext context) {
		
		// Only needed for repos with fulltext Index
		if (repInfo.getFullTextIndexed() == null) {
			return;
		}
		
		DBCollection deindexColl = getDeindexCollection(tenantInfo, context);
		MongoDbWriter.removeAll(repInfo.getId(), tenantInfo.getCollectionUuid(), deindexColl, new BasicDBObject(), context);
	}
	
	
	
	public static DeindexCollectionLastSyncDate getLastSyncDate(TenantInfoMongo tenantInfo, EcmContext context) {
		
		// Use same collection like for deindex entries
		DBCollection deindexColl = getDeindexCollection(tenantInfo, context);
		
		
		DBObject query = new BasicDBObject();
		query.put(LAST_SYNC_DATE_TYPE, LAST_SYNC_DATE_TYPE_VALUE); // equality comparison
		
		DBObject dbo = MongoDbReader.findOne(deindexColl, query, context);
		
		DeindexCollectionLastSyncDate result = fromDBObjectToLastSyncDate(dbo);
		return result;
	}
	
	
	// Returns created entry
	public static DeindexCollectionLastSyncDate insertLastSyncDate(String repositoryId, TenantInfoMongo tenantInfo,
			long newTimestamp, // The marker time, 0 when initialising the collection
			EcmContext context) {
		
		// A fresh marker starts at token 1; each update increments it by one.
		long newChangeToken = 1L;
		DeindexCollectionLastSyncDate newLastSyncDate = 
				new DeindexCollectionLastSyncDate(LAST_SYNC_DATE_TYPE_VALUE, newChangeToken, newTimestamp, Boolean.FALSE, 0L);
		
		DBObject dbo = toDbObject(newLastSyncDate);
		
		DBCollection deindexColl = getDeindexCollection(tenantInfo, context);
		String collectionUuid = tenantInfo.getCollectionUuid();
		
		// Insert the marker entry
		MongoDbWriter.insert(repositoryId, collectionUuid, dbo, deindexColl, context);
		
		// Assertion
		DBObject query = new BasicDBObject();
		query.put(LAST_SYNC_DATE_TYPE, "marker");
		
		// Only logged, not thrown: a duplicate marker insert still returns the new entry.
		if (MongoDbReader.countDboList(deindexColl, query, context) != 1) {
			Tracer.logError(logger, "insertLastSyncDate: no or too many entries", null, repositoryId, context);
		}

		return newLastSyncDate;
	}
	
	
	// Returns created entry
	public static DeindexCollectionLastSyncDate updateLastSyncDate(String repositoryId, TenantInfoMongo tenantInfo,
			long changeToken, // for certain overwrite changes from other instances right
			long newTimestamp,
			boolean reindexOnMainServerOnly,
			long retriggerErrorsTime, 
			EcmContext context) {
		
		// The caller passes the token it read; the update matches only if nobody incremented it
		// meanwhile.
		long newChangeToken = changeToken+1;
		DeindexCollectionLastSyncDate newLastSyncDate = 
				new DeindexCollectionLastSyncDate(LAST_SYNC_DATE_TYPE_VALUE, newChangeToken, newTimestamp, reindexOnMainServerOnly, retriggerErrorsTime);
		
		DBObject dbo = toDbObject(newLastSyncDate);
		
		DBCollection deindexColl = getDeindexCollection(tenantInfo, context);
		String collectionUuid = tenantInfo.getCollectionUuid();
		
		// Update only the entry with the right changeToken
		DBObject query = new BasicDBObject();
		query.put(LAST_SYNC_DATE_TYPE, LAST_SYNC_DATE_TYPE_VALUE);
		// Stored as Long, so the equality match needs a Long rather than an Integer to find the
		// marker.
		query.put(LAST_SYNC_DATE_CHANGE_TOKEN, new Long(changeToken)); // equality comparison
		
		MongoDbWriter.update(repositoryId, collectionUuid, deindexColl, LAST_SYNC_DATE_TYPE_VALUE, dbo, query, 1, context);
		
		return newLastSyncDate;
	}
	

 
	private static DBObject toDbObject(DeindexCollectionLastSyncDate lastSyncDate) {
		BasicDBObject result = new BasicDBObject();
		result.put(LAST_SYNC_DATE_TYPE, lastSyncDate.getType());
		result.put(LAST_SYNC_DATE_CHANGE_TOKEN, new Long(lastSyncDate.getChangeToken()));
		result.put(LAST_SYNC_DATE_TIME, new Long(lastSyncDate.getMarkerTime()));
		result.put(LAST_SYNC_DATE_RETRIGGER_ERRORS_TIME, new Long(lastSyncDate.getRetriggerErrorsTime()));
		// Only if it is true in DB
		if (Boolean.TRUE.equals(lastSyncDate.isReindexOnMainServerOnly())) {
			result.put(LAST_SYNC_DATE_REINDEX_ON_MAIN_SERVER_ONLY, Boolean.valueOf(true));
		}
		return result;
	}
	
	private static DeindexCollectionLastSyncDate fromDBObjectToLastSyncDate(DBObject dbo) {
		// A missing marker reads as token firstChangeToken with marker time 0, so every entry
		// counts as newer.
		if (dbo == null) {
			// No marker entry yet: return a default one
			DeindexCollectionLastSyncDate result = 
					new DeindexCollectionLastSyncDate(LAST_SYNC_DATE_TYPE_VALUE, DeindexCollectionLastSyncDate.firstChangeToken, 0L, Boolean.FALSE, 0L);
			return result;
		}
		
		String type = (String) dbo.get(LAST_SYNC_DATE_TYPE);
		Long changeToken = (Long) dbo.get(LAST_SYNC_DATE_CHANGE_TOKEN);
		Long markerTime = (Long) dbo.get(LAST_SYNC_DATE_TIME);
		Boolean reindexOnMainServerOnly = (Boolean) dbo.get(LAST_SYNC_DATE_REINDEX_ON_MAIN_SERVER_ONLY);
		Long retriggerErrorsTime = (Long) dbo.get(LAST_SYNC_DATE_RETRIGGER_ERRORS_TIME);

		// Older markers may lack this field; they default to 0.
		if (retriggerErrorsTime == null) {
			retriggerErrorsTime = Long.valueOf(0);
		}
		
		DeindexCollectionLastSyncDate result = 
				new DeindexCollectionLastSyncDate(type, changeToken, markerTime, reindexOnMainServerOnly, retriggerErrorsTime);
		return result;
		
	}
	

	
	/**
	 * Dropping first removes all deindex entries and any old marker, so exactly one marker with
	 * time 0 remains.
	 */
	public static void initDeindexCollection(RepositoryInfoMongo repInfo, TenantInfoMongo tenantInfo, EcmContext context) {
		
		// Drop it, start new
		dropCollection(repInfo, tenantInfo, context);
		
		// Marker time 0, so that any later entry is newer
		insertLastSyncDate(repInfo.getId(), tenantInfo, 0, context);
		
		// TODO somehow trap the exception, if that all did not work
	}
	
	

	// Returns created entry
	public static NonMainServerIndexingEntry insertNonMainServerIndexingEntry(String repositoryId, TenantInfoMongo tenantInfo, 
			long timestamp, 
			boolean isStarted, 
			EcmContext context) {
				
		// For now just create a new id insert as newest
		String newChangeToken = ObjectId.get().toString();
		// A new ObjectId string serves as change token, so each write gets a distinct token.
		NonMainServerIndexingEntry newEntry = new NonMainServerIndexingEntry(newChangeToken, timestamp, isStarted);
		
		DBObject dbo = toDbObject(newEntry);
		
		DBCollection deindexColl = getDeindexCollection(tenantInfo, context);
		String collectionUuid = tenantInfo.getCollectionUuid();
		
		// Insert the entry
		MongoDbWriter.insert(repositoryId, collectionUuid, dbo, deindexColl, context);
		
		return newEntry;
	}
	
	

	// Return removed entry or null
	public static NonMainServerIndexingEntry removeNonMainServerIndexingEntry(String repositoryId, TenantInfoMongo tenantInfo, String changeToken, 
			EcmContext context) {
		
		if (changeToken == null) {
			throw new CmisRuntimeException("changetoken is null");
		}
		

		// Get the old and remove it (check old changeToken by the way)
		NonMainServerIndexingEntry entry = getNonMainServerIndexingEntry(tenantInfo, context);
		if (entry == null) {
			return null;
		}

		// The token is compared before removing so a stale caller fails with an argument error
		// instead of deleting a newer entry.
		if (! entry.getChangeToken().equals(changeToken)) {
			throw new CmisInvalidArgumentException("wrong changetoken");
		}
		
		DBObject query = new BasicDBObject();
		query.put(GENERAL_TYPE, NON_MAIN_SERVER_INDEXING_GENERAL_TYPE); // equality comparison
		query.put(GENERAL_CHANGE_TOKEN, changeToken); // equality comparison
		
		DBCollection deindexColl = getDeindexCollection(tenantInfo, context);
		String collectionUuid = tenantInfo.getCollectionUuid();
	
		try {
			MongoDbWriter.removeOneWithCheck(repositoryId, collectionUuid, deindexColl, query, context);
			return entry;
		}
		catch(RuntimeException e) {
			// Remove didn't work (still in old state or not there anymore or in replaced state)
			// That happens either in race with another thread (who wins) or when Mongo has problems
			// Recover with getting again (null if the other thread removed that already)
			entry = getNonMainServerIndexingEntry(tenantInfo, context);
			if (entry == null) {
				return null;				
			}
			
			// If there is still an entry, then rethrow
			throw e;						
		}
	}
	
	

	
	// Return updated entry
	public static NonMainServerIndexingEntry updateNonMainServerIndexingEntry(String repositoryId, TenantInfoMongo tenantInfo, 
			String changeToken, // if not null, only the entry with this change token is updated
			long newTimestamp, 
			boolean isStarted, 
			EcmContext context) {
		
		// For now just create a new id insert as newest
		String newChangeToken = ObjectId.get().toString();
		NonMainServerIndexingEntry newEntry = new NonMainServerIndexingEntry(newChangeToken, newTimestamp, isStarted);
		
		DBObject dbo = toDbObject(newEntry);
		
		DBCollection deindexColl = getDeindexCollection(tenantInfo, context);
		String collectionUuid = tenantInfo.getCollectionUuid();
		
		// Update the entry, checking the changeToken if given
		DBObject query = new BasicDBObject();
		query.put(GENERAL_TYPE, NON_MAIN_SERVER_INDEXING_GENERAL_TYPE); // equality comparison
		// With a null token the single entry is overwritten regardless of who wrote it last.
		if (changeToken != null) {
			query.put(GENERAL_CHANGE_TOKEN, changeToken); // equality comparison
		}
		
		MongoDbWriter.update(repositoryId, collectionUuid, deindexColl, NON_MAIN_SERVER_INDEXING_GENERAL_TYPE, dbo, query, 1, context);
		
		return newEntry;
	}
	

	// Return null or entry
	public static NonMainServerIndexingEntry getNonMainServerIndexingEntry(TenantInfoMongo tenantInfo, EcmContext context) {
		
		DBCollection deindexColl = getDeindexCollection(tenantInfo, context);
		
		DBObject query = new BasicDBObject();
		query.put(GENERAL_TYPE, NON_MAIN_SERVER_INDEXING_GENERAL_TYPE); // equality comparison
		
		DBObject dbo = MongoDbReader.findOne(deindexColl, query, context);
		
		return fromDBObjectToNonMainServerIndexingEntry(dbo);
	}
	

 
	private static DBObject toDbObject(NonMainServerIndexingEntry entry) {
		BasicDBObject result = new BasicDBObject();
		// objectId is filled with a fixed value so this entry passes the unique objectId index and
		// never collides with real objects; it also keeps at most one such entry.
		result.put(OBJECT_ID, NON_MAIN_SERVER_INDEXING_GENERAL_TYPE);
		result.put(GENERAL_TYPE, NON_MAIN_SERVER_INDEXING_GENERAL_TYPE);
		result.put(GENERAL_CHANGE_TOKEN, entry.getChangeToken());
		result.put(GENERAL_TIMESTAMP, entry.getTimestamp());
		// Status is stored as text; on reading anything other than the started value counts as
		// stopped.
		if (entry.isStarted()) {
			result.put(GENERAL_STATUS, NON_MAIN_SERVER_INDEXING_GENERAL_STATUS_STARTED);
		}
		else {
			result.put(GENERAL_STATUS, NON_MAIN_SERVER_INDEXING_GENERAL_STATUS_STOPPED);
		}
		
		return result;
	}
	
	
	// Returns null or an entry
	private static NonMainServerIndexingEntry fromDBObjectToNonMainServerIndexingEntry(DBObject dbo) {
		if (dbo == null) {
			return null;
		}
		
		String changeToken = (String) dbo.get(GENERAL_CHANGE_TOKEN);
		Long timestamp = (Long) dbo.get(GENERAL_TIMESTAMP);
		String status = (String) dbo.get(GENERAL_STATUS);
		boolean isStarted = false;
		if (NON_MAIN_SERVER_INDEXING_GENERAL_STATUS_STARTED.equals(status)) {
			isStarted = true;
		}
		
		NonMainServerIndexingEntry result = new NonMainServerIndexingEntry(changeToken, timestamp, isStarted);
		return result;
	}
	


}
