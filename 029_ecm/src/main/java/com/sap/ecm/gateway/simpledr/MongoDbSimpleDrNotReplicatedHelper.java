/*
 * Records objects that were not replicated in the simpleDrNotReplicated collection of the system
 * database on the metadata master MongoDB. Each entry is keyed by account, repositoryId, tenantId
 * and objectId, and carries a creationDate. Callers insert one entry per object, then clear
 * entries either singly with remove or in bulk with removeByCreationDate, which drops all entries
 * of one account, repository and tenant older than a cutoff. getEntries reads entries back with
 * optional filters. All access goes through getSystemDbSimpleDrNotReplicatedCollection and the two
 * conversion methods.
 */
package com.sap.ecm.gateway.simpledr;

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

public class MongoDbSimpleDrNotReplicatedHelper {
  private final static String ACCOUNT = "account";
  private final static String REPOSITORY_ID = "repositoryId";
  private final static String TENANT_ID = "tenantId";
  private final static String OBJECT_ID = "objectId";
  private final static String CREATION_DATE = "creationDate";
  
  /**
   * No-op when SimpleDrManager is inactive. Otherwise it requests two unique compound indexes: one
   * on the object identity, and one with creationDate in place of objectId.
   */
  public static void ensuresIndexes(EcmContext context) {
    if(!SimpleDrManager.isActive()) {
      return;
    }
    DBCollection coll = getSystemDbSimpleDrNotReplicatedCollection(context);
    List<String> keys = new ArrayList<String>();
    keys.add(ACCOUNT);
    keys.add(REPOSITORY_ID);
    keys.add(TENANT_ID);
    keys.add(OBJECT_ID);
    MongoDbWriter.ensureUniqueIndexForKeys(null, null, coll, keys, context);
    
    // A fresh list is needed because the first one was already handed to the writer. These keys
    // equal the removeByCreationDate filter fields, with the range field creationDate last.
    keys = new ArrayList<String>();
    keys.add(ACCOUNT);
    keys.add(REPOSITORY_ID);
    keys.add(TENANT_ID);
    keys.add(CREATION_DATE);
    MongoDbWriter.ensureUniqueIndexForKeys(null, null, coll, keys, context);
  }
  
  public static void insert(SimpleDrNotReplicated entry, EcmContext context)  {
    DBCollection coll = getSystemDbSimpleDrNotReplicatedCollection(context);
    DBObject dbo = toDbObject(entry);
    MongoDbWriter.insert(null, null, dbo, coll, context);
  }
  
  /**
   * Every identity field goes into the filter; unlike getEntries, a null argument is put as a null
   * value rather than dropped, and MongoDB matches that against a missing or null field.
   */
  public static void remove(String account, String repositoryId, String tenantId, String objectId, EcmContext context)  {
    DBCollection coll = getSystemDbSimpleDrNotReplicatedCollection(context);
    DBObject query = new BasicDBObject();
    query.put(ACCOUNT, account);
    query.put(REPOSITORY_ID, repositoryId);
    query.put(TENANT_ID, tenantId);
    query.put(OBJECT_ID, objectId);
    MongoDbWriter.removeOneWithCheck(null, null, coll, query, context);
  }
  
  public static void removeByCreationDate(String account, String repositoryId, String tenantId, long creationDate, EcmContext context)  {
    DBCollection coll = getSystemDbSimpleDrNotReplicatedCollection(context);
    DBObject query = new BasicDBObject();
    query.put(ACCOUNT, account);
    query.put(REPOSITORY_ID, repositoryId);
    query.put(TENANT_ID, tenantId);
    // $lt is strict: with creationDate 1000, an entry stamped 999 is removed and one stamped 1000
    // is kept.
    query.put(CREATION_DATE, new BasicDBObject("$lt", creationDate));
    MongoDbWriter.removeAll(null, null, coll, query, context);
  }
  
  /**
   * Each null argument drops its filter, so calling with all four null returns the whole
   * collection.
   */
  public static List<SimpleDrNotReplicated> getEntries(String account, String repositoryId, String tenantId, String objectId, EcmContext context) {
    DBObject query = new BasicDBObject();
    if(account != null){
      query.put(ACCOUNT, account);
    }
    if(repositoryId != null){
      query.put(REPOSITORY_ID, repositoryId);
    }
    if(tenantId != null){
      query.put(TENANT_ID, tenantId);
    }
    if(objectId != null){
      query.put(OBJECT_ID, objectId);
    }
    DBCollection coll = getSystemDbSimpleDrNotReplicatedCollection(context);
    List<DBObject> dboList = MongoDbReader.findDboList(coll, query, context);
    List<SimpleDrNotReplicated> result = new LinkedList<SimpleDrNotReplicated>();

    for(DBObject nextDbo: dboList) {
      result.add(fromDBObjectToSimpleDrNotReplicated(nextDbo));
    }
    return result;
  }
  
  private static SimpleDrNotReplicated fromDBObjectToSimpleDrNotReplicated(DBObject dbo) {
    if(dbo == null) {
      return null;
    }
    String account = (String) dbo.get(ACCOUNT);
    String repositoryId = (String) dbo.get(REPOSITORY_ID);
    String tenantId = (String) dbo.get(TENANT_ID);
    String objectId = (String) dbo.get(OBJECT_ID);
    // The cast and unboxing require creationDate to be present and stored as a Long; a missing
    // field fails here.
    long creationDate = (Long) dbo.get(CREATION_DATE);
    SimpleDrNotReplicated result = new SimpleDrNotReplicated(account, repositoryId, tenantId, objectId, creationDate);
    return result;
  }

  private static DBObject toDbObject(SimpleDrNotReplicated entry) {
    BasicDBObject result = new BasicDBObject();
    result.put(ACCOUNT, entry.getAccount());
    result.put(REPOSITORY_ID, entry.getRepositoryId());
    result.put(TENANT_ID, entry.getTenantId());
    result.put(OBJECT_ID, entry.getObjectId());
    // Stored as the entry's creation date so removeByCreationDate can compare it numerically
    // against a cutoff.
    result.put(CREATION_DATE, entry.getCreationDate());
    return result;
  }

  /**
   * Resolved anew on every call: master-only metadata connection, its system database, then the
   * collection by name.
   */
  private static DBCollection getSystemDbSimpleDrNotReplicatedCollection(EcmContext context) {
    Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
    DB db = MongoDbReader.getSystemDbFromMetaDataMasterMongo(mongoMaster, context);
    return MongoDbReader.getCollection(db, "simpleDrNotReplicated", null, context);
  }
}
