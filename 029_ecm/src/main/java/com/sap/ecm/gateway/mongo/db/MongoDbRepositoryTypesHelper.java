/*
 * Keeps one document per repository in the "repTypes" collection of the system database on the
 * metadata master Mongo instance, holding the repository's type definitions under the "types" key
 * and keyed by "repId". Every public method first resolves that collection through
 * getSystemDbRepositoryTypesCollection. insertOrUpdate converts the types with
 * MongoDbTypeDefinitionHelper and writes them. getRepositoryModel reads them back into type
 * definitions, remove deletes the entry, and ensureIndexes puts a unique index on "repId".
 */
package com.sap.ecm.gateway.mongo.db;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbReader;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbWriter;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.data.typedefinition.AbstractTypeDefinitionMongo;

import java.util.ArrayList;
import java.util.List;

public class MongoDbRepositoryTypesHelper extends MongoDbHelper {
	private static final String REP_ID = "repId";
	private static final String TYPES = "types";
	
	/**
	 * Builds the whole replacement document first, then looks up any existing entry by repId. A
	 * hit updates through the same query; a miss inserts. For example, three types produce {repId,
	 * types:[three documents]}.
	 */
	public static void insertOrUpdate(String repositoryId, List<AbstractTypeDefinitionMongo> typeList, EcmContext context) {
		DBObject newTypesEntry = toDbObject(repositoryId, typeList);
		
		DBObject query = new BasicDBObject();
		query.put(REP_ID, repositoryId);
		DBCollection repTypesColl = getSystemDbRepositoryTypesCollection(context);
		DBObject oldTypesEntry = MongoDbReader.findOne(repTypesColl, query, context);
		
		if(oldTypesEntry != null) {
			MongoDbWriter.update(null, null, repTypesColl, repositoryId, newTypesEntry, query, 1, context);
		} else {
			MongoDbWriter.insert(null, null, newTypesEntry, repTypesColl, context);
		}
	}
	
	/**
	 * Resolves the master connection and system database again on every call rather than caching
	 * them.
	 */
	public static DBCollection getSystemDbRepositoryTypesCollection(EcmContext context) {
		Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
		DB db	= MongoDbReader.getSystemDbFromMetaDataMasterMongo(mongoMaster, context);
		
		return MongoDbReader.getCollection(db, "repTypes", null, context);
	}
	
	/**
	 * "types" is only written for a non-empty list, so a null or empty list stores just repId;
	 * reading that entry back yields an empty list.
	 */
	private static DBObject toDbObject(String repositoryId, List<AbstractTypeDefinitionMongo> typeList) {
		BasicDBObject result = new BasicDBObject();
		result.put(REP_ID, repositoryId);
		
		ArrayList<BasicDBObject> types = toDbObject(typeList);
		if (types.size() > 0)
			result.put(TYPES,  types);
		
		return result;
	}
	
	/**
	 * Keeps the order of typeList, and returns an empty list rather than null when typeList is
	 * null.
	 */
	private static ArrayList<BasicDBObject> toDbObject(List<AbstractTypeDefinitionMongo> typeList) {
		ArrayList<BasicDBObject> result = new ArrayList<BasicDBObject>();
		if (typeList != null) {
			for (AbstractTypeDefinitionMongo typeDefinition : typeList) {
				BasicDBObject dbObject = MongoDbTypeDefinitionHelper.toDbObject(typeDefinition);
				
				result.add(dbObject);
			}
			
			return result;
		}
		else
			return result;
	}
	
	/**
	 * The unique repId index backs the one-entry-per-repository lookups that insertOrUpdate,
	 * getRepositoryModel and remove make with findOne.
	 */
	public static void ensureIndexes(EcmContext context) {
		DBCollection repTypesColl = getSystemDbRepositoryTypesCollection(context);
		MongoDbWriter.ensureUniqueIndexForKey(null, null, repTypesColl, REP_ID, context);
	}
	
	/**
	 * Returns an empty list, never null, when the repository has no stored entry.
	 */
	public static List<AbstractTypeDefinitionMongo> getRepositoryModel(String repositoryId, EcmContext context) {
		DBObject query = new BasicDBObject();
		query.put(REP_ID, repositoryId);
		DBCollection repTypesColl = getSystemDbRepositoryTypesCollection(context);
		DBObject repTypesDbo = MongoDbReader.findOne(repTypesColl, query, context);
		
		List<AbstractTypeDefinitionMongo> result = fromDBObjectToTypeDefinitionList(repTypesDbo);
		
		return result;
	}
	
	@SuppressWarnings("unchecked")
	private static List<AbstractTypeDefinitionMongo> fromDBObjectToTypeDefinitionList(final DBObject dbo) {
		if (dbo == null)
			return new ArrayList<AbstractTypeDefinitionMongo>();
		
		List<AbstractTypeDefinitionMongo> result = new ArrayList<AbstractTypeDefinitionMongo>();
		// Relies on "types" being a list of documents, the shape toDbObject writes; any other
		// shape fails the casts here or below.
		List<Object> types = (List<Object>) dbo.get(TYPES);
		
		if (types != null) {
			for (Object  typeObject : types) {
				DBObject typeDbo = (DBObject) typeObject;
				AbstractTypeDefinitionMongo typeDef = MongoDbTypeDefinitionHelper.fromDBObjectToTypeDefinition(typeDbo, false, null);
				result.add(typeDef);			
			}
			
			return result;
		}
		else
			return result;
	}
	
	/**
	 * The lookup makes removing an unknown repository a no-op.
	 */
	public static void remove(String repositoryId, EcmContext context) {
		DBObject query = new BasicDBObject();
		query.put(REP_ID, repositoryId);
		DBCollection repTypesColl = getSystemDbRepositoryTypesCollection(context);
		DBObject typesEntry = MongoDbReader.findOne(repTypesColl, query, context);
		
		if(typesEntry != null)
			MongoDbWriter.removeOneWithCheck(null, null, repTypesColl, query, context);
	}

}
