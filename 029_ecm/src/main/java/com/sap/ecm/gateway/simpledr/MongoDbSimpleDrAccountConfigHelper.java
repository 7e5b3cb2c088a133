/*
 * Persists SimpleDr account configurations as documents in the simpleDrAccountConfig collection of
 * the system database on the metadata master MongoDB. Each public method first resolves that
 * collection through getSystemDbSimpleDrAccountConfigCollection. It then converts between
 * SimpleDrAccountConfig and documents with toDbObject and fromDBObjectToSimpleDrAccountConfig.
 * Update and remove locate a document by its account field alone, the same single key that
 * ensuresIndexes passes for a unique index when SimpleDrManager reports active.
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

public class MongoDbSimpleDrAccountConfigHelper {
  private final static String ACCOUNT = "account";
  private final static String SOURCE_URL = "sourceUrl";
  private final static String TARGET_URL = "targetUrl";
  private final static String TARGET_ACCOUNT = "targetAccount";
  private final static String INTERRUPTED_REPOS = "interruptedRepos";
  
  /**
   * Does nothing while SimpleDrManager is inactive, so callers may invoke it unconditionally at
   * startup; otherwise it requests a unique index keyed on account only.
   */
  public static void ensuresIndexes(EcmContext context) {
    if(!SimpleDrManager.isActive()) {
      return;
    }
    DBCollection coll = getSystemDbSimpleDrAccountConfigCollection(context);
    List<String> keys = new ArrayList<String>();
    keys.add(ACCOUNT);
    MongoDbWriter.ensureUniqueIndexForKeys(null, null, coll, keys, context);
  }

  public static void insert(SimpleDrAccountConfig entry, EcmContext context)  {
    DBCollection coll = getSystemDbSimpleDrAccountConfigCollection(context);
    DBObject dbo = toDbObject(entry);
    MongoDbWriter.insert(null, null, dbo, coll, context);
  }

  /**
   * Each null argument leaves its field out of the filter. For example, account and targetUrl
   * given with the other two null matches only documents holding both values. All four null yields
   * an empty query that returns every configuration. Results keep the order in which findDboList
   * yields them.
   */
  public static List<SimpleDrAccountConfig> getEntries(String account, String sourceUrl, String targetUrl, String targetAccount, EcmContext context) {
    DBObject query = new BasicDBObject();
    if (account != null) {
      query.put(ACCOUNT, account);
    }
    if (sourceUrl != null) {
      query.put(SOURCE_URL, sourceUrl);
    }
    if (targetUrl != null) {
      query.put(TARGET_URL, targetUrl);
    }
    if (targetAccount != null) {
      query.put(TARGET_ACCOUNT, targetAccount);
    }
    DBCollection coll = getSystemDbSimpleDrAccountConfigCollection(context);
    List<DBObject> dboList = MongoDbReader.findDboList(coll, query, context);
    List<SimpleDrAccountConfig> result = new LinkedList<SimpleDrAccountConfig>();

    for (DBObject nextDbo : dboList) {
      result.add(fromDBObjectToSimpleDrAccountConfig(nextDbo));
    }
    return result;
  }

  public static void update(SimpleDrAccountConfig entry, EcmContext context) {
    DBCollection coll = getSystemDbSimpleDrAccountConfigCollection(context);
    DBObject query = new BasicDBObject();
    // Matching is on account alone, so every other field stored for that account comes from entry
    // as rebuilt by toDbObject.
    query.put(ACCOUNT, entry.getAccount());
    DBObject dbo = toDbObject(entry);
    MongoDbWriter.update(null, null, coll, null, dbo, query, 1, context);
  }

  public static void remove(String account, EcmContext context) {
    DBCollection coll = getSystemDbSimpleDrAccountConfigCollection(context);
    DBObject query = new BasicDBObject();
    query.put(ACCOUNT, account);
    // If the removal throws, the document is looked up again. When it is gone, the exception is
    // dropped, so removing an absent or concurrently removed account counts as success. When it is
    // still present, the original exception is rethrown.
    try{
      MongoDbWriter.removeOneWithCheck(null, null, coll, query, context);
    }catch(RuntimeException e){
      DBObject findOne = MongoDbReader.findOne(coll, query, context);
      if(findOne == null){
        return;
      }
      throw e;
    }
  }

  private static SimpleDrAccountConfig fromDBObjectToSimpleDrAccountConfig(DBObject dbo) {
    if (dbo == null) {
      return null;
    }
    String account = (String) dbo.get(ACCOUNT);
    String sourceUrl = (String) dbo.get(SOURCE_URL);
    String targetUrl = (String) dbo.get(TARGET_URL);
    String targetAccount = (String) dbo.get(TARGET_ACCOUNT);
    // Read as an unchecked list of strings; a document without the field yields null here, not an
    // empty list.
    @SuppressWarnings("unchecked")
    List<String> interruptedRepos = (List<String>) dbo.get(INTERRUPTED_REPOS);
    SimpleDrAccountConfig result = new SimpleDrAccountConfig(account, sourceUrl, targetUrl, targetAccount, interruptedRepos);
    return result;
  }

  private static DBObject toDbObject(SimpleDrAccountConfig entry) {
    BasicDBObject result = new BasicDBObject();
    result.put(ACCOUNT, entry.getAccount());
    result.put(SOURCE_URL, entry.getSourceUrl());
    result.put(TARGET_URL, entry.getTargetUrl());
    result.put(TARGET_ACCOUNT, entry.getTargetAccount());
    // A null or empty list writes no interruptedRepos field at all, so an entry saved with an
    // empty list reads back with null.
    if(entry.getInterruptedRepos() != null && !entry.getInterruptedRepos().isEmpty()){
      result.put(INTERRUPTED_REPOS, entry.getInterruptedRepos());
    }
    return result;
  }

  private static DBCollection getSystemDbSimpleDrAccountConfigCollection(EcmContext context) {
    // Resolved anew on every call, going from the master-only metadata connection to its system
    // database and then to the collection by name.
    Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
    DB db = MongoDbReader.getSystemDbFromMetaDataMasterMongo(mongoMaster, context);
    return MongoDbReader.getCollection(db, "simpleDrAccountConfig", null, context);
  }
}
