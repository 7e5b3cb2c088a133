/*
 * Runs a lease-style election of one main server through a single document with a fixed id in the
 * sync collection. The document holds the owning server's identifier, a block date and the time
 * ownership last changed. Each call to update reads that document and then inserts it, takes it
 * over once it is outdated, renews it when this server already owns it, or leaves it alone. Only a
 * successful renewal that passes the replication checks caches a non-null result, which
 * isMainServer then tests against the clock.
 */
package com.sap.ecm.gateway.mongo.db;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbReader;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbWriter;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Tracer;

import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

public class MongoDbMainServerHelper {
	private static Logger logger = Logger.getLogger(MongoDbMainServerHelper.class);
	
	public static final String SERVER_IDENTIFIER = "serverIdentifier";
	public static final ObjectId MAIN_SERVER_OBJECT_ID = new ObjectId("4f0fcf01f065c551b3459eb7");
	public static final String BLOCK_DATE = "block_date";
	public static final String LAST_SERVER_CHANGE = "last_server_change";

	/**
	 * Supplies the current time, this server's identifier and every timeout and buffer used below;
	 * tests can swap it for another instance.
	 */
	private static MainServerInfoContext mainServerInfoContext = MainServerInfoContext.getInstance();
	/**
	 * Last result of update, or null whenever ownership is not established; isMainServer reads
	 * only this cache and never the database.
	 */
	private static MainServerInfo mainServerInfo = null;
	
	public static boolean isMainServer() {
		// The field is read once, so the null check and the time check below use the same object.
		MainServerInfo tmpMainServerInfo = mainServerInfo;
		if (tmpMainServerInfo == null)
			return false;
		
		// Validity ends one buffer before the lease expires, e.g. block date 1000, timeout 500 and
		// buffer 100 give true only while the current time is below 1400.
		boolean isStillValid = (mainServerInfoContext.getCurrentTime() < tmpMainServerInfo.getBlockDate() + mainServerInfoContext.getBlockTimeoutDuration() - mainServerInfoContext.getBufferStillValid());
		return isStillValid;
	}

	public static void update(EcmContext context) {
		try {
			mainServerInfo = updatePrivate(context);
		} catch (RuntimeException e) {
			// Any failure clears the cache, so isMainServer reports false until a later update
			// succeeds.
			mainServerInfo = null;
			Tracer.logError(logger, "update main server failed: " + e.getMessage(), e, null, null);
		}
	}
	
	// returns null as long as it is not assured that the main server is this server 
	private static MainServerInfo updatePrivate(EcmContext context) {
		DBCollection syncCollection = MongoDbSyncCollectionHelper.getSyncCollection(context);
		
		// get
		DBObject oldSyncObject = getMainServerSyncDbo(syncCollection, context);
		
		// evaluate
		MainServerInfo oldMainServerInfo = fromDbObject(oldSyncObject);
		// A missing document means no server has claimed the role yet.
		if (oldMainServerInfo == null)
			return handleNewEntry(syncCollection, context);
		
		String storedServerIdentifier = oldMainServerInfo.getServerIdentifier();
		long blockTime = oldMainServerInfo.getBlockDate();
		boolean isSameServer = mainServerInfoContext.getServerIdentifier().equals(storedServerIdentifier);
		// Outdated is checked before ownership, e.g. block date 1000 and timeout 500 make the
		// entry outdated from time 1500, so even this server's own expired entry goes through the
		// takeover path.
		boolean isOutdated = mainServerInfoContext.getCurrentTime() - blockTime >= mainServerInfoContext.getBlockTimeoutDuration();

		if (isOutdated)
			return handleOutdatedEntry(syncCollection, oldSyncObject, oldMainServerInfo, context);
		if (isSameServer)
			return handleUpdateEntry(syncCollection, oldSyncObject, oldMainServerInfo, context);
		// Another server holds a valid lease, so this server stays non-main.
		return null;
	}

	private static MainServerInfo handleNewEntry(DBCollection syncCollection, EcmContext context) {
		// A fresh claim sets the last server change to now, which holds ownership back until later
		// renewals pass the checks in handleUpdateEntry.
		MainServerInfo newMainServerInfo = new MainServerInfo(mainServerInfoContext.getServerIdentifier(), mainServerInfoContext.getCurrentTime(), mainServerInfoContext.getCurrentTime());
		DBObject newSyncObject = toDbObject(newMainServerInfo);
		try {
			MongoDbHelper.syncInsertDbObject(null, syncCollection.getDB().getName(), null, newSyncObject, syncCollection, context);
			return null;	// unsafe to assume ownership yet
		} catch (RuntimeException e) {
			logInsertWarning(e);
			return null;
		}
	}
	
	private static MainServerInfo handleOutdatedEntry(DBCollection syncCollection, DBObject oldSyncObject, MainServerInfo oldMainServerInfo, EcmContext context) {
		MainServerInfo newMainServerInfo = new MainServerInfo(mainServerInfoContext.getServerIdentifier(), mainServerInfoContext.getCurrentTime(), mainServerInfoContext.getCurrentTime());
		DBObject newSyncObject = toDbObject(newMainServerInfo);
		try {
			DBObject query = oldSyncObject;
			// The query is the whole document as read, not just the id, and the new document also
			// restarts the last server change at now.
			MongoDbWriter.update(null, null, syncCollection, MAIN_SERVER_OBJECT_ID.toString(), newSyncObject, query, 0, context);
			
			return null;	// unsafe to assume ownership yet
		} catch (RuntimeException e) {
			logUpdateWarning(e);
			return null;
		}
	}
	
	private static MainServerInfo handleUpdateEntry(DBCollection syncCollection, DBObject oldSyncObject, MainServerInfo oldMainServerInfo, EcmContext context) {
		Long lastMongoDbTime = mainServerInfoContext.getTimeOfLatestServerInMajority();
		// A renewal moves only the block date forward and keeps the original time of the ownership
		// change.
		MainServerInfo newMainServerInfo = new MainServerInfo(mainServerInfoContext.getServerIdentifier(), mainServerInfoContext.getCurrentTime(), oldMainServerInfo.getLastServerChange());
		DBObject newSyncObject = toDbObject(newMainServerInfo);
		try {
			DBObject query = oldSyncObject;
			MongoDbWriter.update(null, null, syncCollection, MAIN_SERVER_OBJECT_ID.toString(), newSyncObject, query, 0, context);

			// Both checks must hold before ownership is assumed, e.g. last change 1000, timeout
			// 500 and replication buffer 100 require a new block date above 1600, and the latest
			// majority time must exceed 1100.
			boolean isReplicated = newMainServerInfo.getLastServerChange() < lastMongoDbTime - mainServerInfoContext.getBufferReplicated();
			boolean longEnoughLastServerChange = newMainServerInfo.getLastServerChange() < newMainServerInfo.getBlockDate() - mainServerInfoContext.getBlockTimeoutDuration() - mainServerInfoContext.getBufferReplicated();

			if (!isReplicated || !longEnoughLastServerChange)
				return null;
			return newMainServerInfo;	// assume ownership
		} catch (RuntimeException e) {
			logUpdateWarning(e);
			return null;
		}
	}
	
	private static void logInsertWarning(RuntimeException e) {
		Tracer.logWarning(MongoDbSyncCollectionHelper.logger, "problem inserting intial main server entry:" + e.getMessage(), e, null);
	}

	private static void logUpdateWarning(RuntimeException e) {
		Tracer.logWarning(MongoDbSyncCollectionHelper.logger, "problem updating main server entry:" + e.getMessage(), e, null);
	}
	
	// result is null if no main server entry was found
	public static Long getMainServerBlockDateInMillis(Mongo mongo, EcmContext context) {
		// Uses the collection reached through the given Mongo instance instead of the one derived
		// from the context alone.
		DBCollection syncCollection = MongoDbSyncCollectionHelper.getSyncCollection(mongo, context);
		MainServerInfo mainServerInfo = getMainServerInfo(syncCollection, context);
		if (mainServerInfo == null)
			return null;
		return mainServerInfo.getBlockDate();
	}

	public static MainServerInfo getMainServerInfoFromDb(EcmContext context) {
		DBCollection syncCollection = MongoDbSyncCollectionHelper.getSyncCollection(context);
		return getMainServerInfo(syncCollection, context);
	}

	private static MainServerInfo getMainServerInfo(DBCollection syncCollection, EcmContext context) {
		DBObject syncObject = getMainServerSyncDbo(syncCollection, context);
		MainServerInfo mainServerInfo = fromDbObject(syncObject);
		return mainServerInfo;
	}
	
	private static DBObject getMainServerSyncDbo(DBCollection syncCollection, EcmContext context) {
		DBObject syncQuery = new BasicDBObject();
		syncQuery.put("_id", MAIN_SERVER_OBJECT_ID);
		// Returns null when no main server document exists, which callers treat as having no
		// entry.
		DBObject syncObject = MongoDbReader.findOne(syncCollection, syncQuery, context);
		return syncObject;
	}
	
	private static DBObject toDbObject(MainServerInfo mainServerInfo) {
		DBObject result = new BasicDBObject();
		result.put("_id", mainServerInfo.getId());
		result.put(SERVER_IDENTIFIER, mainServerInfo.getServerIdentifier());
		result.put(BLOCK_DATE, mainServerInfo.getBlockDate());
		result.put(LAST_SERVER_CHANGE, mainServerInfo.getLastServerChange());
		return result;
	}
	
	private static MainServerInfo fromDbObject(DBObject syncObject) {
		if (syncObject == null)
			return null;
		
		String serverIdentifier = (String)syncObject.get(SERVER_IDENTIFIER);
		Long blockDate = (Long)syncObject.get(BLOCK_DATE);
		if (blockDate == null)
			blockDate = 0L;	// a missing block date counts as outdated
		Long lastServerChange = (Long)syncObject.get(LAST_SERVER_CHANGE);
		if (lastServerChange == null)
			lastServerChange = mainServerInfoContext.getCurrentTime();	// conservative default: the change counts as recent
		return new MainServerInfo(serverIdentifier, blockDate.longValue(), lastServerChange);
	}
	
	public static void setMainServerInfoContextForTest(MainServerInfoContext mainServerInfoContext) {
		// Only the context is replaced; a cached main server result from an earlier update stays
		// in place.
		MongoDbMainServerHelper.mainServerInfoContext = mainServerInfoContext;
	}
	
	public static MainServerInfoContext getMainServerInfoContextForTest() {
		return mainServerInfoContext;
	}
	
	public static void removeForTest(EcmContext context) {
		DBCollection syncCollection = MongoDbSyncCollectionHelper.getSyncCollection(context);
		DBObject syncObject = getMainServerSyncDbo(syncCollection, context);
		// Removal is attempted only when the entry was found, so a missing document is not an
		// error here.
		if (syncObject != null) {
			DBObject query = new BasicDBObject();
			query.put("_id", MAIN_SERVER_OBJECT_ID);
			MongoDbWriter.removeOneWithCheck(null, null, syncCollection, query, context);
		}
	}

	public static MainServerInfo getMainServerInfo() {
		// Returns the cached result of the last update without checking whether the lease has
		// expired since then.
		return mainServerInfo;
	}
}
