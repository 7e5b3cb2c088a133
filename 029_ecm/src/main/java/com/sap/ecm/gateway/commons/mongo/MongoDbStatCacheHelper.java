/*
 * Keeps one statistics document per repository and tenant, holding metadata size, content size, an
 * optional metadata object count and a timestamp, in the "StatCache" collection of the system
 * database on the metadata master Mongo. insert behaves like an upsert: it updates an existing
 * document, otherwise inserts, and on a failed insert it re-reads to tell a concurrent insert
 * apart from another error. fetchAll and fetchAllAsMap read the whole collection, and the map
 * variant groups the entries by repository and then by tenant. Nothing is cached in process, and
 * each call resolves the collection again.
 */
package com.sap.ecm.gateway.commons.mongo;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbReader;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbWriter;
import com.sap.ecm.gateway.commons.util.EcmContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MongoDbStatCacheHelper {
	
    // the names of the fields used for MongoDb
	private static final String REP_ID = "repId";
	private static final String TENANT = "tenant";
	private static final String META_DATA_SIZE = "metaSize";
	private static final String CONTENT_SIZE = "contentSize";
	private static final String NUM_OF_META_OBJECTS = "numOfMetaObjects";
	private static final String TIME = "time";
	
	/**
	 * The unique index on (repId, tenant) permits at most one document per pair. insert depends on
	 * it so that a concurrent duplicate insert fails and falls back to an update.
	 */
	public static void ensuresIndexe(
			EcmContext ecmContext) {
		DBCollection statCacheColl = getSystemDbStatCacheCollection(ecmContext);
		List<String> keys = new ArrayList<String>();
		keys.add(REP_ID);
		keys.add(TENANT);
		MongoDbWriter.ensureUniqueIndexForKeys(null, null, statCacheColl, keys,
				ecmContext);		
	}
	
	private static DBObject toDbObject(StatCacheEntryMongo entry) {
		BasicDBObject result = new BasicDBObject();
		result.put(REP_ID, entry.getRepositoryId());
		result.put(TENANT, entry.getTenant());
		result.put(META_DATA_SIZE, entry.getMetaDataSize());
		result.put(CONTENT_SIZE, entry.getContentSize());
		// A count of -1 is left out of the document, so the stored field is either a real count or
		// absent.
		if (entry.getNumOfMetaObjects() != -1) {
			result.put(NUM_OF_META_OBJECTS, entry.getNumOfMetaObjects());
		}
		result.put(TIME, entry.getTimestamp());
		return result;
	}

	/**
	 * A null document gives null, which fetch passes straight through when nothing matches. When
	 * the count field is absent, the setter is skipped and the entry keeps its own default.
	 */
	private static StatCacheEntryMongo fromDBObjectToStatCacheEntry(DBObject dbo) {
		if (dbo == null) {
			return null;
		}
		StatCacheEntryMongo result = new StatCacheEntryMongo();
		result.setRepositoryId((String) dbo.get(REP_ID));
		result.setTenant((String) dbo.get(TENANT));
		result.setMetaDataSize((Long) dbo.get(META_DATA_SIZE));
		result.setContentSize((Long) dbo.get(CONTENT_SIZE));
		if (dbo.get(NUM_OF_META_OBJECTS) != null) {
			result.setNumOfMetaObjects((Long) dbo.get(NUM_OF_META_OBJECTS));
		}
		result.setTimestamp((Long) dbo.get(TIME));
		return result;
	}

	/**
	 * Reads every document with no filter and converts each one in order.
	 */
	public static List<StatCacheEntryMongo> fetchAll(EcmContext ecmContext) {
		List<StatCacheEntryMongo> result = new ArrayList<StatCacheEntryMongo>();
		DBCollection statCacheColl = getSystemDbStatCacheCollection(ecmContext);
		List<DBObject> dboList = MongoDbReader.findDboList(statCacheColl, ecmContext);
		for (DBObject dbObject : dboList) {
			StatCacheEntryMongo nextStatCacheEntry = fromDBObjectToStatCacheEntry(dbObject);
			result.add(nextStatCacheEntry);
		}
		return result;
	}
	
	public static StatCacheEntryMongo fetch(String repositoryId, String tenant, 
			EcmContext ecmContext) {
		DBCollection statCacheColl = getSystemDbStatCacheCollection(ecmContext);
		DBObject query = buildRepTenantQuery(repositoryId, tenant);
		DBObject statCacheEntryDbo = MongoDbReader.findOne(statCacheColl, query, ecmContext);
		return (fromDBObjectToStatCacheEntry(statCacheEntryDbo));
	}
	
	public static void delete(String repositoryId, String tenant, EcmContext ecmContext) {
		DBCollection statCacheColl = getSystemDbStatCacheCollection(ecmContext);
		DBObject query = buildRepTenantQuery(repositoryId, tenant);
		MongoDbWriter.removeOneWithCheck(null, null, statCacheColl, query, ecmContext);		
	}
	
	/**
	 * If for the repo and tenant there is already an entry
	 * then this entry will be modified.
	 */
	public static void insert(StatCacheEntryMongo newEntry, EcmContext ecmContext) {
		DBCollection statCacheColl = getSystemDbStatCacheCollection(ecmContext);
		DBObject query = buildRepTenantQuery(newEntry.getRepositoryId(), newEntry.getTenant());
		DBObject oldStatCacheEntryDbo = MongoDbReader.findOne(statCacheColl, query, ecmContext);
		DBObject newStatCahceEntryDbo = toDbObject(newEntry);
		if (oldStatCacheEntryDbo != null) {
			// The whole document built from newEntry is written through the repository and tenant
			// query.
			MongoDbWriter.update(null, null, statCacheColl, newEntry.getRepositoryId(), newStatCahceEntryDbo, 
					query, 1, ecmContext);
		} else {
			// If another process inserted the same pair between the findOne and this insert, the
			// unique index rejects the insert. The re-read then finds that document and updates it
			// instead.
			try {
			    MongoDbWriter.insert(null, null, newStatCahceEntryDbo, statCacheColl, ecmContext);
			} catch (RuntimeException e) {
				// maybe the insert failed since there was an entry for this tenant and repo in place
				// or the insert failed due to another problem
				// therefore check first if there is an entry in place
				oldStatCacheEntryDbo = MongoDbReader.findOne(statCacheColl, query, ecmContext);
				if (oldStatCacheEntryDbo != null) {
					MongoDbWriter.update(null, null, statCacheColl, newEntry.getRepositoryId(), newStatCahceEntryDbo, 
							query, 1, ecmContext);
				} else {
					// it seems another error happened so rethrow the exception
					throw e;
				}
			}
		}
	}

	private static DBObject buildRepTenantQuery(String repositoryId, String tenant) {
		DBObject query = new BasicDBObject();
		query.put(REP_ID, repositoryId);
		query.put(TENANT, tenant);
		return query;
	}
	
	/**
	 * Entries are keyed by repository id, then by tenant. A later entry for the same pair would
	 * replace an earlier one, but the unique index allows only one.
	 */
	public static HashMap<String, HashMap<String, StatCacheEntryMongo>> fetchAllAsMap(EcmContext ecmContext) {
		HashMap<String, HashMap<String, StatCacheEntryMongo>> result = new HashMap<>();
		List<StatCacheEntryMongo> allEntries = fetchAll(ecmContext);
		for (StatCacheEntryMongo statCacheEntryMongo : allEntries) {
			HashMap<String, StatCacheEntryMongo> tenantMap = result.get(statCacheEntryMongo.getRepositoryId());
			if (tenantMap == null) {
				tenantMap = new HashMap<>();
				result.put(statCacheEntryMongo.getRepositoryId(), tenantMap);
			}
			tenantMap.put(statCacheEntryMongo.getTenant(), statCacheEntryMongo);
		}
		return result;
	}
	
	/**
	 * Same system database lookup as MongoDbRepositorySyncHelper, but for the "StatCache"
	 * collection.
	 */
	public static DBCollection getSystemDbStatCacheCollection(EcmContext ecmContext) {
		Mongo mongoMaster = EcmConfigForMongoDbMaster
				.getMongoMetaDataMasterOnly(ecmContext);
		DB db = MongoDbReader.getSystemDbFromMetaDataMasterMongo(mongoMaster,
				ecmContext);
		return MongoDbReader.getCollection(db, "StatCache", null, ecmContext);
	}


}
