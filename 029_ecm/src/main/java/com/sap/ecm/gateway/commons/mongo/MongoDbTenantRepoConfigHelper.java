/*
 * Reads and writes namespace/key/value configuration entries in a per-tenant "TenantRepoConfig"
 * collection, which sits in the tenant's metadata database on the metadata master. Each public
 * method first resolves that collection through getTenantRepoConfigCollection and then hands a
 * filter built from the entry to MongoDbReader or MongoDbWriter. Every stored document has three
 * string fields, written by toDbObject and read back by fromDBObjectToInternalConfigEntry. The
 * repository id and the tenant's collection UUID are passed through to the writer calls, and
 * ensureIndexes should run before entries are written so that a namespace/key pair occurs only
 * once.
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
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MongoDbTenantRepoConfigHelper {

	// constant values for empty folder synchronization
	public static final String NS_EMPTY_FOLDER = "n_empty_folder";
	/**
	 * Key under NS_EMPTY_FOLDER whose entry holds the time at which empty folder synchronization
	 * finished.
	 */
	public static final String KEY_EMPTY_FOLDER_FINISHED_TIME = "k_finished_time";

	/**
	 * Field names of every stored document, shared by the filters and by both conversion methods
	 * so they stay consistent.
	 */
	private static final String NAMESPACE = "namespace";
	private static final String KEY = "key";
	private static final String VALUE = "value";


	/**
	 * Asks for a unique compound index over namespace plus key. Once it exists, a second insert
	 * with the same pair is rejected by MongoDB, whatever its value.
	 */
	public static void ensureIndexes(RepositoryInfoMongo repInfo, TenantInfoMongo tenantInfo, EcmContext context){
		DBCollection coll = getTenantRepoConfigCollection(tenantInfo, context);
		List<String> keys = new ArrayList<String>();
		keys.add(NAMESPACE);
		keys.add(KEY);
		MongoDbWriter.ensureUniqueIndexForKeys(repInfo.getId(), tenantInfo.getCollectionUuid(), coll, keys, context);
	}
	
	/**
	 * Resolves the tenant's collection from its metadata database name and collection UUID. On a
	 * RuntimeException it passes the exception to resetMaster and then returns null instead of
	 * rethrowing.
	 */
	private static DBCollection getTenantRepoConfigCollection(
			TenantInfoMongo tenantInfo, EcmContext context) {
		try {
			Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
		    DB db = MongoDbReader.getDbFromMetaDataMasterMongo(mongoMaster, tenantInfo.getMetaDataDbName(), context);
			return MongoDbReader.getCollection(db, "TenantRepoConfig", tenantInfo.getCollectionUuid(), context);
		} catch (RuntimeException e) {
			EcmConfigForMongoDbMaster.resetMaster(null, e, true, context);
		}
		return null;
	}


	/**
	 * Stores the entry as a new document. With the unique index in place, inserting a
	 * namespace/key pair that already exists fails inside MongoDbWriter.insert.
	 */
	public static void insert(RepositoryInfoMongo repInfo,
			TenantInfoMongo tenantInfo, InternalConfigEntry entry,
			EcmContext context) {
		DBCollection coll = getTenantRepoConfigCollection(tenantInfo, context);

		DBObject query = new BasicDBObject();
		query.put(NAMESPACE, entry.getNameSpace());
		query.put(KEY, entry.getKey());
		query.put(VALUE, entry.getValue());

		DBObject dbo = toDbObject(entry);
		String collectionUuid = tenantInfo.getCollectionUuid();
		MongoDbWriter.insert(repInfo.getId(), collectionUuid, dbo, coll, context);
	}

	/**
	 * Replaces the document matching namespace and key, whatever its old value. The id passed to
	 * the writer joins namespace and key with an underscore, for example "n_empty_folder" and
	 * "k_finished_time" give "n_empty_folder_k_finished_time".
	 */
	public static void update(RepositoryInfoMongo repInfo,
			TenantInfoMongo tenantInfo, InternalConfigEntry entry,
			EcmContext context) {
		DBCollection coll = getTenantRepoConfigCollection(tenantInfo, context);

		DBObject query = new BasicDBObject();
		query.put(NAMESPACE, entry.getNameSpace());
		query.put(KEY, entry.getKey());

		DBObject dbo = toDbObject(entry);
		String collectionUuid = tenantInfo.getCollectionUuid();
		MongoDbWriter.update(repInfo.getId(), collectionUuid, coll, entry
				.getNameSpace() + "_" + entry.getKey(), dbo, query, 1, context);
	}

	/**
	 * Matches on value as well, so a stored entry with the same namespace and key but another
	 * value is not removed.
	 */
	public static void remove(RepositoryInfoMongo repInfo,
			TenantInfoMongo tenantInfo, InternalConfigEntry entry,
			EcmContext context) {
		DBCollection coll = getTenantRepoConfigCollection(tenantInfo, context);
		DBObject query = new BasicDBObject();
		query.put(NAMESPACE, entry.getNameSpace());
		query.put(KEY, entry.getKey());
		query.put(VALUE, entry.getValue());
		try {
			MongoDbWriter.removeOneWithCheck(repInfo.getId(), tenantInfo.getCollectionUuid(),coll, query,
					context);
		} catch (RuntimeException e1) {
			// A failed removal counts as success when the entry is already gone. The exception is
			// rethrown only if a matching document is still there.
			DBObject findOne = MongoDbReader.findOne(coll, query, context);
			if (findOne == null){
				// fine we want to remove the entry and it is already not existing
			} else {
				throw e1;
			}
		}
	}

	/**
	 * Each null argument is left out of the filter, so passing only a namespace returns every key
	 * in it, and passing all nulls gives an empty filter that matches every document in the
	 * collection.
	 */
	public static List<InternalConfigEntry> getEntries(
			RepositoryInfoMongo repInfo, TenantInfoMongo tenantInfo,
			String nameSpace, String key, String value, EcmContext context) {
		DBObject query = new BasicDBObject();
		if (nameSpace != null) {
			query.put(NAMESPACE, nameSpace);
		}
		if (key != null) {
			query.put(KEY, key);
		}
		if (value != null) {
			query.put(VALUE, value);
		}

		
		DBCollection coll = getTenantRepoConfigCollection(tenantInfo, context);
		List<DBObject> dboList = MongoDbReader.findDboList(coll, query, context);
		List<InternalConfigEntry> result = new LinkedList<InternalConfigEntry>();
		for (DBObject nextDbo : dboList) {
			result.add(fromDBObjectToInternalConfigEntry(nextDbo));
		}
		return result;
	}

	/**
	 * A null document gives a null entry. A missing field comes back as a null string, and a
	 * non-string field throws ClassCastException.
	 */
	private static InternalConfigEntry fromDBObjectToInternalConfigEntry(
			DBObject dbo) {
		if (dbo == null) {
			return null;
		}
		String nameSpace = (String) dbo.get(NAMESPACE);
		String key = (String) dbo.get(KEY);
		String value = (String) dbo.get(VALUE);

		InternalConfigEntry result = new InternalConfigEntry(nameSpace, key,
				value);
		return result;
	}

	private static DBObject toDbObject(InternalConfigEntry entry) {
		BasicDBObject result = new BasicDBObject();
		result.put(NAMESPACE, entry.getNameSpace());
		result.put(KEY, entry.getKey());
		result.put(VALUE, entry.getValue());
		return result;
	}

}
