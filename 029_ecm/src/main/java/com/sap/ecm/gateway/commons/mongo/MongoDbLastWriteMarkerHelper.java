/*
 * Keeps one marker document per repository and tenant in the "LastWriteMarker" collection of the
 * system database, with a time in milliseconds. insert records a write but moves the stored time
 * forward only when it is older than SAVE_TIME_BUFFER; updateNoTimeCheck overwrites without that
 * check. Readers fetch a single marker, page through markers in _id order, select those at or
 * after a time, or load all of them as a list or as a map by repository and tenant. Every method
 * opens the collection through getSystemDbLastWriteMarkerCollection.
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

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.bson.types.ObjectId;

public class MongoDbLastWriteMarkerHelper {

	/**
	 * 10 * 60 * 1000 = 600000 ms.
	 */
	public static final long SAVE_TIME_BUFFER = 10 * 60 * 1000; // 10 minutes in milli seconds
	
	private static final String REP_ID = "repId";
	private static final String TENANT = "tenant";
	private static final String TIME = "time";
	
	/**
	 * Requests a unique index on repId plus tenant, and an index on time, the field fetchAllAfter
	 * filters on.
	 */
	public static void ensuresIndexesForWriteMarkerCollection(EcmContext context){
		DBCollection writeMarkerColl = getSystemDbLastWriteMarkerCollection(context);
		List<String> keys = new ArrayList<String>();
		keys.add(REP_ID);
		keys.add(TENANT);
		MongoDbWriter.ensureUniqueIndexForKeys(null, null, writeMarkerColl, keys, context);
		MongoDbWriter.ensureIndexForKey(null, null, writeMarkerColl, TIME, context);
	}

	public static LastWriteMarkerMongo fetch(String repositoryId, String tenant,
			EcmContext context) {
		DBCollection writeMarkerColl = getSystemDbLastWriteMarkerCollection(context);
		DBObject query = buildRepTenantQuery(repositoryId, tenant);
		DBObject lastWriteDbo = MongoDbReader.findOne(writeMarkerColl, query, context);
		return fromDBObjectToLastWriteMarker(lastWriteDbo);
	}
	
	/**
	 * Returns the first marker whose _id is greater than id in ascending _id order and writes that
	 * _id into resultId. A null id starts from the beginning. Passing resultId back as id walks
	 * the whole collection; null comes back past the end, leaving resultId untouched. A non-null
	 * id must be a valid ObjectId hex string, or the ObjectId constructor throws.
	 */
	public static LastWriteMarkerMongo fetchNextById(String id, Holder<String> resultId, EcmContext context){
		DBCollection writeMarkerColl = getSystemDbLastWriteMarkerCollection(context);
		BasicDBObject query = new BasicDBObject();
		if(id != null){
			query.put("_id", new BasicDBObject("$gt", new ObjectId(id)));			
		}
		
		BasicDBObject orderBy = new BasicDBObject();
		orderBy.put("_id", 1);
		List<DBObject> lastWriteDbo = MongoDbReader.findDboList(writeMarkerColl, query, 1, orderBy, context);
		if (lastWriteDbo == null || lastWriteDbo.isEmpty()) {
			return null;
		}else{

			DBObject dbo = lastWriteDbo.get(0);
			resultId.setValue(dbo.get("_id").toString());
			return fromDBObjectToLastWriteMarker(dbo);	
		}
	}
	
	public static void delete(String repositoryId, String tenant,
			EcmContext context) {
		DBCollection writeMarkerColl = getSystemDbLastWriteMarkerCollection(context);
		DBObject query = buildRepTenantQuery(repositoryId, tenant);
		MongoDbWriter.removeOneWithCheck(null, null, writeMarkerColl, query, context);
	}

	/**
	 * The time is taken once up front so every branch records the same value. If the marker
	 * exists, the time-gated update runs. Otherwise a new marker is inserted, and if that insert
	 * throws, the pair is read again: a document found now means a concurrent insert won and the
	 * gated update applies; still none means the exception is rethrown.
	 */
	public static void insert(String repositoryId, String tenant,
			EcmContext context) {
		long updateTime = System.currentTimeMillis();
		DBCollection writeMarkerColl = getSystemDbLastWriteMarkerCollection(context);
		DBObject query = buildRepTenantQuery(repositoryId, tenant);
		DBObject lastWriteDbo = MongoDbReader.findOne(writeMarkerColl, query, context);
		if(null != lastWriteDbo){
			update(query, lastWriteDbo, updateTime, context);
		}else{
			LastWriteMarkerMongo lastWriteMarker = new LastWriteMarkerMongo();
			lastWriteMarker.setRepositoryId(repositoryId);
			lastWriteMarker.setTenant(tenant);
			lastWriteMarker.setTimestamp(updateTime);
			
			lastWriteDbo = toDbObject(lastWriteMarker);
			try{
				MongoDbWriter.insert(null, null, lastWriteDbo, writeMarkerColl, context);
			}catch (RuntimeException e) {
				// check if it was some concurrency issue: write or delete
				lastWriteDbo = MongoDbReader.findOne(writeMarkerColl, query, context);
				if(lastWriteDbo == null){ // delete
					throw e;
				}else{ // write
					update(query, lastWriteDbo, updateTime, context);
				}
			}
		}		
	}
	
	private static DBObject buildRepTenantQuery(String repositoryId,
			String tenant) {
		DBObject query = new BasicDBObject();
		query.put(REP_ID, repositoryId);
		query.put(TENANT, tenant);
		return query;
	}
	/**
	 * Writes only when the stored time is more than 600000 ms old. Example: stored 1000000 and
	 * current 1500000 differ by 500000, so nothing is written; current 1700000 differs by 700000,
	 * so the whole document is replaced with the new time.
	 */
	private static void update(DBObject query, DBObject lastWriteDbo, long currentTime, EcmContext context){
		LastWriteMarkerMongo lastWriteMarker = fromDBObjectToLastWriteMarker(lastWriteDbo);
		long lastStorageTime = lastWriteMarker.getTimestamp();
		if(currentTime - lastStorageTime > SAVE_TIME_BUFFER){
			lastWriteMarker.setTimestamp(currentTime);
			lastWriteDbo = toDbObject(lastWriteMarker);
			DBCollection writeMarkerColl = getSystemDbLastWriteMarkerCollection(context);
			MongoDbWriter.update(null, null, writeMarkerColl, lastWriteMarker.getRepositoryId(), lastWriteDbo, query, 1, context);
		}
	}

	/**
	 * Overwrites the marker matched by the marker's own repository and tenant, whatever the stored
	 * time is.
	 */
	public static void updateNoTimeCheck(LastWriteMarkerMongo lastWriteMarker, EcmContext context){
		DBCollection writeMarkerColl = getSystemDbLastWriteMarkerCollection(context);
		DBObject query = buildRepTenantQuery(lastWriteMarker.getRepositoryId(), lastWriteMarker.getTenant());
		DBObject lastWriteDbo = toDbObject(lastWriteMarker);
		MongoDbWriter.update(null, null, writeMarkerColl, lastWriteMarker.getRepositoryId(), lastWriteDbo, query, 1, context);
	}
	
	/**
	 * repositoryId is required, and a null throws a message-less CmisRuntimeException; tenant may
	 * be null.
	 */
	private static DBObject toDbObject(LastWriteMarkerMongo entry) {

		if(entry.getRepositoryId() == null){
			throw new CmisRuntimeException();
		}
		
		BasicDBObject result = new BasicDBObject();
		result.put(REP_ID, entry.getRepositoryId());
		result.put(TENANT, entry.getTenant());
		result.put(TIME, entry.getTimestamp());

		return result;
	}

	/**
	 * Returns null for null input; the time field is read through a Long cast.
	 */
	public static LastWriteMarkerMongo fromDBObjectToLastWriteMarker(DBObject dbo) {
		if (dbo == null) {
			return null;
		}
		
		LastWriteMarkerMongo result = new LastWriteMarkerMongo();
		result.setRepositoryId((String) dbo.get(REP_ID));
		result.setTenant((String) dbo.get(TENANT));
		result.setTimestamp((Long) dbo.get(TIME));
		
		return result;
	}

	/**
	 * $gte is inclusive, so a marker with time exactly timeBorder is included. When nothing
	 * matches, or the reader returns null, the result is an empty list.
	 */
	public static List<LastWriteMarkerMongo> fetchAllAfter(long timeBorder, EcmContext context) {
		List<LastWriteMarkerMongo> result = new ArrayList<LastWriteMarkerMongo>();
		DBCollection writeMarkerColl = getSystemDbLastWriteMarkerCollection(context);
		BasicDBObject query = new BasicDBObject();
		query.put(TIME, new BasicDBObject("$gte", timeBorder));
		List<DBObject> dboList = MongoDbReader.findDboList(writeMarkerColl, query, context);
		if(dboList != null){
			for(DBObject dbObject : dboList){
				LastWriteMarkerMongo nextLastWriteMarker = fromDBObjectToLastWriteMarker(dbObject);
				result.add(nextLastWriteMarker);
			}
			return result;
		}else{
			return result;
		}
	}

	public static List<LastWriteMarkerMongo> fetchAll(EcmContext context) {
		List<LastWriteMarkerMongo> result = new ArrayList<LastWriteMarkerMongo>();
		DBCollection writeMarkerColl = getSystemDbLastWriteMarkerCollection(context);
		List<DBObject> dboList = MongoDbReader.findDboList(writeMarkerColl, context);
		if(dboList != null){
			for(DBObject dbObject : dboList){
				LastWriteMarkerMongo nextLastWriteMarker = fromDBObjectToLastWriteMarker(dbObject);
				result.add(nextLastWriteMarker);
			}
			return result;
		}else{
			return result;
		}
	}
	
	/**
	 * Groups markers by repository, then by tenant. Example: (r1,t1), (r1,t2) and (r2,t1) give
	 * {r1: {t1, t2}, r2: {t1}}. A repeated pair would keep the last one read.
	 */
	public static HashMap<String, HashMap<String, LastWriteMarkerMongo>> fetchAllAsMap(EcmContext context){
		HashMap<String, HashMap<String, LastWriteMarkerMongo>> result = new HashMap<String, HashMap<String, LastWriteMarkerMongo>>();
		
		List<LastWriteMarkerMongo> allEntries = fetchAll(context);
		for(LastWriteMarkerMongo lastWriteMarkerMongo : allEntries){
			HashMap<String, LastWriteMarkerMongo> tenantMap = result.get(lastWriteMarkerMongo.getRepositoryId());
			if(tenantMap == null){
				tenantMap = new HashMap<String, LastWriteMarkerMongo>();
				result.put(lastWriteMarkerMongo.getRepositoryId(), tenantMap);
			}
			tenantMap.put(lastWriteMarkerMongo.getTenant(), lastWriteMarkerMongo);
		}
		return result;
	}
	
	/**
	 * Public, so callers outside this class can reach the marker collection directly.
	 */
	public static DBCollection getSystemDbLastWriteMarkerCollection(EcmContext context){
		
		Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
		DB db = MongoDbReader.getSystemDbFromMetaDataMasterMongo(mongoMaster, context);
		return MongoDbReader.getCollection(db, "LastWriteMarker", null, context);
	}
}
