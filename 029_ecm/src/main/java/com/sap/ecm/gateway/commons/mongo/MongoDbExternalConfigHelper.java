/*
 * Stores namespace, key and value string triples in the "externalConfig" collection of the system
 * database on the metadata master. insert rejects a triple that already exists with a
 * CmisConstraintException, remove deletes one matching triple and accepts a failure once no match
 * remains, and getEntries filters by any non-null subset of the three fields. The private
 * converters map ExternalConfigEntry to and from documents, and the collection is resolved anew on
 * each call.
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

import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;

public class MongoDbExternalConfigHelper {
	
	private static final String NAMESPACE = "namespace";
	
	private static final String KEY = "key";
	
	private static final String VALUE = "value";

	public static void ensuresIndexesForExternalConfigHelper(EcmContext context) {

		// Builds a compound index on namespace and key plus single indexes on each; no index
		// includes value.
		DBCollection coll = MongoDbExternalConfigHelper.getSystemDbExternalConfigCollection(context);
		
		List<String> keys = new ArrayList<String>();
		keys.add(MongoDbExternalConfigHelper.NAMESPACE);
		keys.add(MongoDbExternalConfigHelper.KEY);
		MongoDbWriter.ensureIndexForKeys(null, null, coll, keys, context);
		
		MongoDbWriter.ensureIndexForKey(null, null, coll, NAMESPACE, context);
		MongoDbWriter.ensureIndexForKey(null, null, coll, KEY, context);
	}

	public static void insert(ExternalConfigEntry entry, EcmContext context) {
		DBCollection coll = MongoDbExternalConfigHelper.getSystemDbExternalConfigCollection(context);
		
		// The duplicate check matches all three fields, so an entry with the same namespace and
		// key but a different value is stored as another document.
		DBObject query = new BasicDBObject();
		query.put(NAMESPACE, entry.getNameSpace());
		query.put(KEY, entry.getKey());
		query.put(VALUE, entry.getValue());
		DBObject oldDbo = MongoDbReader.findOne(coll, query, context);
		if (oldDbo != null) {
			throw new CmisConstraintException("object already exisis");
		}
		
		DBObject dbo = toDbObject(entry);
		MongoDbWriter.insert(null,null,dbo, coll, context);
	}

	public static void remove(ExternalConfigEntry entry, EcmContext context) {
		DBCollection coll = getSystemDbExternalConfigCollection(context);
		DBObject query = new BasicDBObject();
		query.put(NAMESPACE, entry.getNameSpace());
		query.put(KEY, entry.getKey());
		query.put(VALUE, entry.getValue());
		// If the removal throws, the same query is run again: a vanished triple counts as removed,
		// while a remaining one rethrows the original exception.
		try {
			MongoDbWriter.removeOneWithCheck(null,null,coll, query, context);
		} catch (RuntimeException e) {
			DBObject findOne = MongoDbReader.findOne(coll, query, context);
			if (findOne == null) {
				return;
			} else {
				throw e;
			}
		}
	}

	public static List<ExternalConfigEntry> getEntries(String nameSpace, String key,
			String value, EcmContext context) {
		// Null arguments add no condition; with all three null, every entry is returned in the
		// order findDboList yields them.
		DBObject query = new BasicDBObject();
		if (nameSpace != null) {
			query.put(MongoDbExternalConfigHelper.NAMESPACE, nameSpace);
		}
		if (key != null) {
			query.put(MongoDbExternalConfigHelper.KEY, key);
		}
		if (value != null) {
			query.put(MongoDbExternalConfigHelper.VALUE, value);
		}
		DBCollection coll = MongoDbExternalConfigHelper.getSystemDbExternalConfigCollection(context);
		List<DBObject> dboList = MongoDbReader.findDboList(coll, query, context);
		List<ExternalConfigEntry> result = new LinkedList<ExternalConfigEntry>();
		for (DBObject nextDbo : dboList) {
			result.add(MongoDbExternalConfigHelper.fromDBObjectToExternalConfigEntry(nextDbo));
		}
		return result;
	}

	private static ExternalConfigEntry fromDBObjectToExternalConfigEntry(DBObject dbo) {
		if (dbo == null) {
			return null;
		}

		String nameSpace;
		String key;
		String value;

		// The casts require each field to be stored as a string; a missing field yields null in
		// the entry.
		nameSpace = (String) dbo.get(MongoDbExternalConfigHelper.NAMESPACE);
		key = (String) dbo.get(MongoDbExternalConfigHelper.KEY);
		value = (String) dbo.get(MongoDbExternalConfigHelper.VALUE);

		ExternalConfigEntry result = new ExternalConfigEntry(nameSpace,
				key, value);

		return result;
	}

	private static DBObject toDbObject(ExternalConfigEntry entry) {
		BasicDBObject result = new BasicDBObject();
		result.put(MongoDbExternalConfigHelper.NAMESPACE, entry.getNameSpace());
		result.put(MongoDbExternalConfigHelper.KEY, entry.getKey());
		result.put(MongoDbExternalConfigHelper.VALUE, entry.getValue());
		return result;
	}

	private static DBCollection getSystemDbExternalConfigCollection(EcmContext context) {
		Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
		DB db = MongoDbReader
				.getSystemDbFromMetaDataMasterMongo(mongoMaster,context);
		return MongoDbReader.getCollection(db, "externalConfig", null, context);
	}
}
