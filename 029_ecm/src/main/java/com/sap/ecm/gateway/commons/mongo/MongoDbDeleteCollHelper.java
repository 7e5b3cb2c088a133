/*
 * Keeps a per-tenant queue of content ids to be deleted in a MongoDB collection reached through
 * the metadata master connection, plus one special document, found by a fixed ObjectId, holding
 * the last content store update time. Every public method first resolves the collection through
 * getDeleteCollection, then builds a query on contentId, time or _id and hands it to MongoDbReader
 * or MongoDbWriter. A typical cycle is enqueueForDelete, then getEntriesFromDeleteColl with a time
 * cutoff, then removeFromDeleteColl once the content has been handled. The private converters map
 * DeleteCollectionEntryMongo to and from documents with the fields contentId and time.
 */
package com.sap.ecm.gateway.commons.mongo;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbReader;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbWriter;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.server.internal.AbstractTracer;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

/**
 * Access to the delete collection with entries { contentId: "938390983827592",
 * time:13709822348479292 }. Entries are inserted for content to be deleted. A single
 * special entry additionally holds the last content store update time.
 * */
public class MongoDbDeleteCollHelper {

	/**
	 * Used only by removeFromDeleteColl to log removals that failed but are tolerated.
	 */
	private static Logger logger = Logger.getLogger(MongoDbDeleteCollHelper.class);

	private static final String LAST_UPDATE_TIME = "lastUpdateTime";

	/**
	 * Fixed _id of the single lastUpdateTime document; because _id is unique in a collection, the
	 * getter and setter always address the same document.
	 */
	private static final ObjectId LAST_UPDATE_TIME_ID = new ObjectId(
			"4f0fcf01f065c551b3459eb7");

	private static final String TIME = "time";

	private static final String CONTENT_ID = "contentId";

	/**
	 * Enqueue an entry to the delete collection. If an entry for the contentId
	 * already exists, only its timestamp is updated.
	 */
	public static void enqueueForDelete(String repositoryId,
			TenantInfoMongo tenantInfo, String contentId, EcmContext context) {
		DBCollection deleteColl = getDeleteCollection(tenantInfo, context);

		DBObject query = new BasicDBObject();
		query.put(MongoDbDeleteCollHelper.CONTENT_ID, contentId);
		DBObject deleteDbo = MongoDbReader
				.findOne(deleteColl, query, context);
		// Milliseconds since the epoch; writing a fresh time even for an existing entry is what
		// lets removeFromDeleteColl tell a re-enqueued entry from the one it read earlier.
		Long timestamp = System.currentTimeMillis();
		if (deleteDbo != null) {
			// delete operation is already remembered in queue, so let's update
			// it
			DeleteCollectionEntryMongo deleteEntry = MongoDbDeleteCollHelper
					.fromDBObjectToDeleteEntry(deleteDbo);
			deleteEntry.setTimestamp(timestamp);
			// The rebuilt document keeps the same contentId and carries only the new time.
			deleteDbo = MongoDbDeleteCollHelper.toDbObject(deleteEntry);
			MongoDbWriter.update(repositoryId,tenantInfo.getCollectionUuid(),
					deleteColl, contentId, deleteDbo, query, 1, context);
		} else {
			// delete operation is new, so let's insert it into the queue
			DeleteCollectionEntryMongo deleteEntry = new DeleteCollectionEntryMongo(
					contentId, timestamp);
			deleteDbo = MongoDbDeleteCollHelper.toDbObject(deleteEntry);
			MongoDbWriter.insert(repositoryId,tenantInfo.getCollectionUuid(), deleteDbo,deleteColl, context);
		}
	}

	/**
	 * Ensure indexes in the delete collection.
	 */
	public static void ensureIndexes(String repositoryId,TenantInfoMongo tenantInfo,
			EcmContext context) {
		DBCollection deleteColl = getDeleteCollection(tenantInfo,context);
		// The unique index on contentId keeps at most one queue entry per content, matching the
		// find-then-update logic above; the time index serves the range query in
		// getEntriesFromDeleteColl.
		MongoDbWriter.ensureUniqueIndexForKey(repositoryId,tenantInfo.getCollectionUuid(),deleteColl,
				MongoDbDeleteCollHelper.CONTENT_ID, context);
		MongoDbWriter.ensureIndexForKey(repositoryId,tenantInfo.getCollectionUuid(), deleteColl,
				MongoDbDeleteCollHelper.TIME, context);
	}

	public static DBCollection getDeleteCollection(
			TenantInfoMongo tenantInfo, EcmContext context) {
		// Every helper method reads and writes through this master connection, so the queue is
		// never read from another member.
		Mongo mongoMaster = EcmConfigForMongoDbMaster
				.getMongoMetaDataMasterOnly(context);
		DBCollection deleteColl = MongoDbReader.getDeleteCollection(
				mongoMaster, tenantInfo, context);
		return deleteColl;
	}

	/**
	 * Read out a delete collection entry, or null if there is none for the
	 * contentId.
	 */
	public static DeleteCollectionEntryMongo getEntry(
			TenantInfoMongo tenantInfo, String contentId, EcmContext context) {
		DBCollection deleteColl = getDeleteCollection(tenantInfo, context);
		DBObject query = new BasicDBObject();
		query.put(MongoDbDeleteCollHelper.CONTENT_ID, contentId);
		DBObject deleteDbo = MongoDbReader
				.findOne(deleteColl, query, context);
		// A missing document passes through as null because the converter returns null for null
		// input.
		return fromDBObjectToDeleteEntry(deleteDbo);
	}

	public static List<DeleteCollectionEntryMongo> getEntriesFromDeleteColl(
			TenantInfoMongo tenantInfo, long toExcluding, int maxNumOfItems,
			EcmContext context) {
		DBCollection deleteColl = getDeleteCollection(tenantInfo, context);
		DBObject query = new BasicDBObject();
		// Strictly less than the cutoff: with toExcluding 5000, an entry at 4999 is returned and
		// one at 5000 is not. The lastUpdateTime document has no time field, so this range never
		// matches it.
		query.put(MongoDbDeleteCollHelper.TIME,
				new BasicDBObject("$lt", toExcluding));
		List<DBObject> dboList = MongoDbReader.findDboList(deleteColl,
				query, maxNumOfItems, context);
		List<DeleteCollectionEntryMongo> result = new ArrayList<DeleteCollectionEntryMongo>();
		for (DBObject dbObject : dboList) {
			result.add(fromDBObjectToDeleteEntry(dbObject));
		}
		return result;
	}

	public static void removeFromDeleteColl(String repositoryId,
			TenantInfoMongo tenantInfo, List<DeleteCollectionEntryMongo> deleteCollEntries,
			List<String> contentIdsRemoveContentSucceeded, EcmContext context) {
		DBCollection deleteColl = getDeleteCollection(tenantInfo, context);
		
		// Entries whose content was removed are removed by contentId only.
		
		for (String contentIdRemoveContentSucceeded : contentIdsRemoveContentSucceeded) {
			DBObject query = new BasicDBObject();
			query.put(MongoDbDeleteCollHelper.CONTENT_ID,
					contentIdRemoveContentSucceeded);
			// Exceptions here are not caught, so a failure stops this method before the
			// conditional removals below.
			MongoDbWriter.removeOneWithCheck(repositoryId,tenantInfo.getCollectionUuid(),deleteColl, query,
					context);	
		}
		
		// The other entries are removed only if their timestamp is unchanged,
		// so an entry enqueued again in the meantime stays.
		
		for (DeleteCollectionEntryMongo deleteCollEntry : deleteCollEntries) {
			try {
				DBObject query = new BasicDBObject();
				query.put(MongoDbDeleteCollHelper.CONTENT_ID, deleteCollEntry.getContentId());
				// Example: an entry read with time 1000 and re-enqueued at 2000 no longer matches
				// contentId plus time 1000, so it stays for the next run.
				query.put(MongoDbDeleteCollHelper.TIME, deleteCollEntry.getTimestamp());
				MongoDbWriter.removeOneWithCheck(repositoryId,tenantInfo.getCollectionUuid(),deleteColl, query, context);
			} catch(RuntimeException e) {
				// A failed conditional removal is logged and the loop goes on with the next entry.
				AbstractTracer.logErrorIfExceptionNotNull(logger, "removeFromDeleteColl - this is no real error because the item might have been deleted again", e, repositoryId, context);
			}
		}
	}

	private static BasicDBObject toDbObject(DeleteCollectionEntryMongo entry) {
		BasicDBObject result = new BasicDBObject();
		result.put(MongoDbDeleteCollHelper.CONTENT_ID, entry.getContentId());
		result.put(MongoDbDeleteCollHelper.TIME, entry.getTimestamp());
		return result;
	}

	private static DeleteCollectionEntryMongo fromDBObjectToDeleteEntry(
			DBObject dbo) {

		if (dbo == null) {
			return null;
		}
		String contentId = (String) dbo.get(MongoDbDeleteCollHelper.CONTENT_ID);
		// The casts require contentId to be stored as a string and time as a 64-bit integer; any
		// other stored type throws ClassCastException.
		Long time = (Long) dbo.get(MongoDbDeleteCollHelper.TIME);

		DeleteCollectionEntryMongo result = new DeleteCollectionEntryMongo(
				contentId, time);

		return result;
	}

	/**
	 * Read out the lastUpdateTime from the delete collection
	 */
	public static Long getLastContentStoreUpdateTime(TenantInfoMongo tenantInfo,
			EcmContext context) {
		DBCollection deleteColl = getDeleteCollection(tenantInfo, context);
		DBObject query = new BasicDBObject();
		query.put("_id", LAST_UPDATE_TIME_ID);
		DBObject dbo = MongoDbReader.findOne(deleteColl, query,
				context);
		if (dbo == null) {
			return null;
		}
		// Returns null both when the document is missing and when it exists without a
		// lastUpdateTime field.
		return (Long) dbo.get(MongoDbDeleteCollHelper.LAST_UPDATE_TIME);
	}
	
	/**
	 * Set the last Content Store update time to the delete collection
	 */
	public static void setLastContentStoreUpdateTime(String repositoryId,
			TenantInfoMongo tenantInfo, long timeBorder, EcmContext context) {
		DBCollection deleteColl = getDeleteCollection(tenantInfo, context);
		BasicDBObject query = new BasicDBObject();
		query.put("_id", LAST_UPDATE_TIME_ID);
		DBObject dbo = MongoDbReader.findOne(deleteColl, query, context);
		// Find first, then insert a new document with the fixed _id or update the found one;
		// either way the written document holds the _id and the new time border.
		boolean newCreated = false;
		if (dbo == null) {
			dbo = new BasicDBObject();
			dbo.put("_id",LAST_UPDATE_TIME_ID);
			newCreated = true;
		}
		dbo.put(MongoDbDeleteCollHelper.LAST_UPDATE_TIME, timeBorder);
		if (newCreated) {
			MongoDbWriter.insert(repositoryId,tenantInfo.getCollectionUuid(),
					dbo, deleteColl, context);
		} else {
			MongoDbWriter.update(repositoryId,tenantInfo.getCollectionUuid(),deleteColl,
					LAST_UPDATE_TIME_ID.toString(), dbo, query, 1, context);
		}
	}

}
