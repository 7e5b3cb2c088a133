/*
 * Stores namespace, key and value string triples in the "internalConfig" collection of the system
 * database, reached through the master-only metadata Mongo connection. Entries are converted
 * between InternalConfigEntry and DBObject on every read and write. Each public method looks up
 * the collection again, builds a query from namespace and key (and sometimes value) and hands it
 * to MongoDbReader or MongoDbWriter. The index setup asks for a unique index over namespace and
 * key together. Overloads without a writeToMajority flag pass false.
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
import java.util.LinkedList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

public class MongoDbInternalConfigHelper {

	/**
	 * Public namespace (NS_) and key (KEY_) names that callers use as the namespace and key of
	 * entries; some namespaces have no paired key constant.
	 */
	public static final String NS_STAT_CACHE = "n_stat_cache";
	public static final String KEY_STAT_CACHE = "k_stat_cache";
	
	public static final String NS_EMPTY_FOLDER = "n_empty_folder";
	public static final String KEY_EMPTY_FOLDER_WORKING_TENANT_REPO = "k_working_tenant_repo";
	
	public static final String NS_CLUSTER_GROUP_REPO = "n_cluster_group_repo";
	public static final String KEY_CLUSTER_GROUP_REPO = "k_cluster_group_repo_entry";
	
	public static final String NS_ARCHIVE_LINK_UPGRADE_STATE = "n_archive_link_upgrade_state";
	public static final String NS_INVALID_ACCOUNTS = "n_invalid_accounts";
	
	public static final String NS_ONE_SERVER_BLOCK = "n_one_server_block";
	public static final String KEY_ONE_SERVER_BLOCK_INVALID_ACCOUNTS = "k_one_server_block_invalid_accounts";
	
	public static final String NS_PARTITION_AUTOMATION = "n_partition_automation";

	public static final String NS_PARTITION_THRESHOLD = "n_partition_threshold";

	public static final String NS_MULTI_DC = "n_multi_dc";
	public static final String KEY_MULTI_DC_AUTH = "k_multi_dc_auth";
	
	public static final String NS_BLOCK_CMIS_WRITES = "n_block_cmis_writes";

	public static final String NS_WRITE_TO_MAJORITY = "n_write_to_majority";
	public static final String KEY_WRITE_TO_MAJORITY = "k_write_to_majority";

	/**
	 * Field names of every stored document; the queries, toDbObject and
	 * fromDBObjectToInternalConfigEntry must all use the same three names.
	 */
	private static final String NAMESPACE = "namespace";
	private static final String KEY = "key";
	private static final String VALUE = "value";	

	/**
	 * Requests a compound unique index on namespace plus key, and a separate index on key alone.
	 */
	public static void ensuresIndexesForInternalConfigHelper(EcmContext context){
		DBCollection coll = getSystemDbInternalConfigCollection(context);
		List<String> keys = new ArrayList<String>();
		keys.add(NAMESPACE);
		keys.add(KEY);
		MongoDbWriter.ensureUniqueIndexForKeys(null, null, coll, keys, context);
		MongoDbWriter.ensureIndexForKey(null, null, coll, KEY, context);
	}
	
	public static void insert(InternalConfigEntry entry, boolean writeToMajority, EcmContext context){
		
		DBCollection coll = getSystemDbInternalConfigCollection(context);		
		DBObject dbo = toDbObject(entry);
		MongoDbWriter.insert(null, null, dbo, coll, writeToMajority, context);
	}
	
	public static void insert(InternalConfigEntry entry, EcmContext context){
		insert(entry, false, context);
	}
	
	public static void update(InternalConfigEntry entry, EcmContext context){
		update(entry, false, context);
	}
	
	/**
	 * Matches on namespace and key only, so the stored value is replaced whatever it was. The
	 * identifier is "namespace_key"; for example, n_multi_dc with k_multi_dc_auth gives
	 * "n_multi_dc_k_multi_dc_auth".
	 */
	public static void update(InternalConfigEntry entry, boolean writeToMajority, EcmContext context){
		
		DBCollection coll = getSystemDbInternalConfigCollection(context);
		DBObject query = new BasicDBObject();
		query.put(NAMESPACE, entry.getNameSpace());
		query.put(KEY, entry.getKey());
		
		
		DBObject dbo = toDbObject(entry);
		MongoDbWriter.update(null, null, coll, entry.getNameSpace() + "_" + entry.getKey(), dbo, query, 1, writeToMajority, context);
	}
	
	public static void update(InternalConfigEntry oldEntry, InternalConfigEntry newEntry, EcmContext context){
		update(oldEntry, newEntry, false, context);
	}
	/**
	 * The query also carries oldEntry's value, so it matches nothing if another writer has changed
	 * the value in the meantime; what happens then is decided by MongoDbWriter.update. newEntry
	 * may carry a different namespace or key, which moves the document to that pair.
	 */
	public static void update(InternalConfigEntry oldEntry, InternalConfigEntry newEntry, boolean writeToMajority, EcmContext context){
		
		DBCollection coll = getSystemDbInternalConfigCollection(context);
		DBObject query = new BasicDBObject();
		query.put(NAMESPACE, oldEntry.getNameSpace());
		query.put(KEY, oldEntry.getKey());
		query.put(VALUE, oldEntry.getValue());
		
		DBObject dbo = toDbObject(newEntry);
		// Joins both pairs; an old entry (a, b) and a new entry (a, c) give "a_b_a_c".
		String identifierForException = oldEntry.getNameSpace() + "_" + oldEntry.getKey() + "_" + 
				newEntry.getNameSpace() + "_" + newEntry.getKey();
		MongoDbWriter.update(null, null, coll, identifierForException, dbo, query, 1, writeToMajority, context);
	}
	
	/**
	 * Deletes only the document whose value also matches, through the tolerant private remove, so
	 * an entry that is already gone is not an error.
	 */
	public static void remove(InternalConfigEntry entry, EcmContext context){
		DBCollection coll = getSystemDbInternalConfigCollection(context);
		DBObject query = new BasicDBObject();
		query.put(NAMESPACE, entry.getNameSpace());
		query.put(KEY, entry.getKey());
		query.put(VALUE, entry.getValue());
		
		remove(coll, query, context);
	}
	
	public static void remove(String nameSpace, String key, boolean writeToMajority, EcmContext context){
		// Null is rejected up front because the query would otherwise name no single pair.
		if(nameSpace == null || key == null){
			throw new CmisRuntimeException("nameSpace or key is null");
		}
		DBCollection coll = getSystemDbInternalConfigCollection(context);
		DBObject query = new BasicDBObject();
		query.put(NAMESPACE, nameSpace);
		query.put(KEY, key);
		
		// With writeToMajority, any failure of removeOneWithCheck propagates unchanged; without
		// it, a failure is tolerated when the document has disappeared.
		if(writeToMajority){
			MongoDbWriter.removeOneWithCheck(null, null, coll, query, writeToMajority, context);
		}else{
			remove(coll, query, context);
		}
	}
	
	/**
	 * If removeOneWithCheck throws, the same query is run again. The exception is dropped when
	 * nothing matches any more, for example because a concurrent caller deleted the document
	 * first, and rethrown when the document is still there.
	 */
	private static void remove(DBCollection coll, DBObject query, EcmContext context){
		try{
			MongoDbWriter.removeOneWithCheck(null, null, coll, query, false, context);
		}catch(RuntimeException e){
			DBObject findOne = MongoDbReader.findOne(coll, query, context);
			if(findOne == null){
				// okay
			}else{
				throw e;
			}
		}
	}
	
	
	/**
	 * Removes every key in the namespace, because a null key acts as a wildcard in getEntries.
	 */
	public static void clearForTest(String nameSpace, EcmContext context){
		removeAll(nameSpace, null, false, context);
	}
	/**
	 * Without writeToMajority, a null namespace or key matches anything, and both null match the
	 * whole collection. For example, removeAll("n_stat_cache", null, false, ctx) deletes every key
	 * in that namespace. With writeToMajority, both must be given, and only that single pair is
	 * removed.
	 */
	public static void removeAll(String nameSpace, String key, boolean writeToMajority, EcmContext context){
		
		if(! writeToMajority){
			List<InternalConfigEntry> entries = getEntries(nameSpace, key, null, context);
			// Each pass removes the listed entries by their own namespace and key, then reads
			// again. The loop ends only when a fresh read returns nothing, so matching entries
			// inserted while it runs are removed too.
			while(! entries.isEmpty()){
				for(InternalConfigEntry internalConfigEntry : entries){
					
					remove(internalConfigEntry.getNameSpace(), internalConfigEntry.getKey(), false, context);
				}
				entries = getEntries(nameSpace, key, null, context);
			}
		}else{
			if(nameSpace == null || key == null){
				throw new CmisRuntimeException("nameSpace or key is null - not allowed for write to majority");
			}
			remove(nameSpace, key, writeToMajority, context);
		}
	}
	
	/**
	 * Exact lookup on all three fields. When nothing matches, the reader's null passes through the
	 * converter, so the result is null.
	 */
	public static InternalConfigEntry getEntry(InternalConfigEntry entry, EcmContext context){
		DBObject query = new BasicDBObject();
		query.put(NAMESPACE, entry.getNameSpace());
		query.put(KEY, entry.getKey());
		query.put(VALUE, entry.getValue());
		
		DBCollection coll = getSystemDbInternalConfigCollection(context);
		DBObject dbo = MongoDbReader.findOne(coll, query, context);
		InternalConfigEntry result = fromDBObjectToInternalConfigEntry(dbo);
		return result;		
	}

	/**
	 * Looks up by namespace and key only, so it returns the stored value whatever it is, or null
	 * when the pair is absent.
	 */
	public static InternalConfigEntry getEntry(String nameSpace, String key, EcmContext context){
		DBObject query = new BasicDBObject();
		query.put(NAMESPACE, nameSpace);
		query.put(KEY, key);
		
		DBCollection coll = getSystemDbInternalConfigCollection(context);
		DBObject dbo = MongoDbReader.findOne(coll, query, context);
		InternalConfigEntry result = fromDBObjectToInternalConfigEntry(dbo);
		return result;		
	}
	
	/**
	 * Only non-null arguments become filter conditions; with all three null the query is empty and
	 * returns every document in the collection.
	 */
	public static List<InternalConfigEntry> getEntries(String nameSpace, String key, String value, EcmContext context){
		DBObject query = new BasicDBObject();
		if(nameSpace != null){query.put(NAMESPACE, nameSpace);}
		if(key != null){query.put(KEY, key);}
		if(value != null){query.put(VALUE, value);}
		
		DBCollection coll = getSystemDbInternalConfigCollection(context);
		List<DBObject> dboList = MongoDbReader.findDboList(coll, query, context);
		List<InternalConfigEntry> result = new LinkedList<InternalConfigEntry>();
		for(DBObject nextDbo : dboList){
			result.add(fromDBObjectToInternalConfigEntry(nextDbo));
		}
		return result;				
	}
	
	/**
	 * Returns null for null input. Fields missing from the document become null, and the casts
	 * expect string fields.
	 */
	private static InternalConfigEntry fromDBObjectToInternalConfigEntry(DBObject dbo){
		if(dbo == null){return null;}
		String nameSpace = (String) dbo.get(NAMESPACE);
		String key = (String) dbo.get(KEY);
		String value = (String) dbo.get(VALUE);
		
		InternalConfigEntry result = new InternalConfigEntry(nameSpace, key, value);
		return result;
	}
	
	private static DBObject toDbObject(InternalConfigEntry entry){
		
		BasicDBObject result = new BasicDBObject();
		result.put(NAMESPACE, entry.getNameSpace());
		result.put(KEY, entry.getKey());
		result.put(VALUE, entry.getValue());
		
		return result;
	}
	
	/**
	 * The collection is resolved on every call through the master-only metadata connection's
	 * system database.
	 */
	private static DBCollection getSystemDbInternalConfigCollection(EcmContext context){	
		
		Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
		DB db = MongoDbReader.getSystemDbFromMetaDataMasterMongo(mongoMaster, context);
		return MongoDbReader.getCollection(db, "internalConfig", null, context);
	}
}
