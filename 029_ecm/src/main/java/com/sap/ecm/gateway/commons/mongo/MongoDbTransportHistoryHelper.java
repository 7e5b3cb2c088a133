/*
 * Keeps a transport history of repository sync entries in one "TransportHistory" collection in the
 * system database of the metadata master, shared by all repositories and tenants. The documents
 * are built and parsed by MongoDbRepositorySyncHelper, which also supplies every query. This is
 * why null repository id and collection UUID are passed to each writer call here. Index setup also
 * prunes entries older than 186 days.
 */
package com.sap.ecm.gateway.commons.mongo;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.sap.ecm.gateway.commons.api.RepositorySyncEntry;
import com.sap.ecm.gateway.commons.api.SyncEntryInfo;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbReader;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbWriter;
import com.sap.ecm.gateway.commons.util.EcmContext;

import java.util.ArrayList;
import java.util.List;

public class MongoDbTransportHistoryHelper {

	// a history exists for half a year
	private static final long HALF_A_YEAR = 186 * 24 * 60 * 60 * 1000L;

	/**
	 * Creates a compound index on repId, tenant and identifier for lookups, and one on time for
	 * the age-based queries. It then deletes old history: 186 * 24 * 60 * 60 * 1000 =
	 * 16,070,400,000 ms are subtracted from the current time, and every entry stamped earlier is
	 * removed.
	 */
	public static void ensuresIndexesForTransportHistoryHelper(EcmContext context){
		DBCollection transportHistoryColl = getSystemDbTransportHistoryCollection(context);
		ArrayList<String> keys = new ArrayList<String>();
		keys.add("repId");
		keys.add("tenant");
		keys.add("identifier");
		MongoDbWriter.ensureIndexForKeys(null, null,
				transportHistoryColl, keys,
				context);
		MongoDbWriter.ensureIndexForKey(null, null,
				transportHistoryColl,
				"time", context);
		long timeBefore = System.currentTimeMillis() - HALF_A_YEAR;
		removeOld(timeBefore, context);
	}
	
	
	/**
	 * Mutates the caller's entry: the success flag becomes SUCCESS or FAILURE in its info, and its
	 * timestamp is set to now before the document is built, so the stored time is the insert time.
	 */
	public static void insert(RepositorySyncEntryMongo entry,
			boolean success, EcmContext context) {
		if (success) {
			entry.setInfo(SyncEntryInfo.SUCCESS);
		} else {
			entry.setInfo(SyncEntryInfo.FAILURE);
		}
		entry.setTimestamp(System.currentTimeMillis());
		DBCollection transportHistoryColl = getSystemDbTransportHistoryCollection(context);
		DBObject newDbo = MongoDbRepositorySyncHelper.toDbObject(entry);
		MongoDbWriter.insert(null, null, newDbo, transportHistoryColl, context);
	}

	
	/**
	 * Returns the first document matching repository, tenant and identifier, or null if there is
	 * none.
	 */
	public static RepositorySyncEntryMongo getEntryForIdentifier(String repositoryId, String tenant,
			String identifier, EcmContext context) {
		DBCollection transportHistoryColl = getSystemDbTransportHistoryCollection(context);
		DBObject query = MongoDbRepositorySyncHelper.buildRepTenantIdentifierQuery(
					repositoryId, tenant, identifier);
		DBObject dbo = MongoDbReader.findOne(transportHistoryColl, query, context);
		RepositorySyncEntryMongo entry = null;
		if (dbo != null){
			entry = MongoDbRepositorySyncHelper.fromDBObjectToRepSyncEntry(dbo);
		} 
		return entry;
	}

	/**
	 * Returns every history entry of the repository and tenant that matches the since query, in
	 * the order the reader yields them, or an empty list.
	 */
	public static List<RepositorySyncEntry> getEntries(String repositoryId, String tenant,
			long since, EcmContext context) {
		DBCollection transportHistoryColl = getSystemDbTransportHistoryCollection(context);
		DBObject query = MongoDbRepositorySyncHelper.buildRepTenantSinceQuery(repositoryId, tenant, since);
		List<DBObject> dbos = MongoDbReader.findDboList(transportHistoryColl, query, context);
		List<RepositorySyncEntry> result = new ArrayList<RepositorySyncEntry>();
		for (DBObject dbo : dbos) {
			RepositorySyncEntryMongo entry = MongoDbRepositorySyncHelper.fromDBObjectToRepSyncEntry(dbo);
			result.add(entry);
		}
		return result;
	}


	/**
	 * Unlike the tenant config helper, no exception is caught here, so any failure reaching the
	 * master propagates to the caller.
	 */
	public static DBCollection getSystemDbTransportHistoryCollection(
			EcmContext context) {
		Mongo mongo = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
		DB db = MongoDbReader.getSystemDbFromMetaDataMasterMongo(mongo, context);
		return MongoDbReader.getCollection(db, "TransportHistory", null, context);
	}


	
	private static void removeOld(long beforeTimeStamp, EcmContext context) {
		BasicDBObject query = MongoDbRepositorySyncHelper.buildOldEntryQuery(beforeTimeStamp);
		DBCollection coll = getSystemDbTransportHistoryCollection(context);
		MongoDbWriter.removeAll(null, null, coll, query, context);
	}
}
