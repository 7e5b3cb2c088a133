/*
 * Stores replication jobs in the simpleDrTenantRepoJobs collection of the system database on the
 * metadata master MongoDB. Each job is identified by account, repository, tenant, content
 * database, and source and target URL. Writes are guarded by a change token: update and remove
 * match a job by its identity fields plus its current changeToken, and update stores a copy with a
 * fresh token and returns that copy. A caller must therefore pass only the most recently returned
 * or read instance to update or remove; an older instance stops matching once another update has
 * stored a new token. Reading tolerates documents lacking progress, date or token fields.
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

import org.bson.types.ObjectId;

public class MongoDbSimpleDrTenantRepoJobHelper {

  private final static String ACCOUNT = "account";
  private final static String REPO_ID = "repoId";
  private final static String TENANT = "tenant";
  private final static String CONTENT_DB_NAME = "contentDbName";
  private final static String SOURCE_URL = "sourceUrl";
  private final static String TARGET_URL = "targetUrl";
  private final static String REPLICATION_PROGRESS = "replicationProgress";
  private final static String TARGET_ACCOUNT = "targetAccount";
  private final static String CONTROL_PROGRESS = "controlProgress";
  private final static String ACTIVE_REPLICATION_DATE = "activeReplicationDate";
  private final static String ACTIVE_CREATION_DATE = "activeCreationDate";
  private final static String LAST_REPLICATION_DATE = "lastReplicationDate";
  private final static String LAST_CREATION_DATE = "lastCreationDate";
  private final static String CHANGE_TOKEN = "changeToken";
  private final static String JOB_CREATION_DATE = "jobCreationDate";

  /**
   * No-op when SimpleDrManager is inactive. The unique key covers the six identity fields, but not
   * targetAccount or changeToken.
   */
  public static void ensuresIndexes(EcmContext context) {
    if(!SimpleDrManager.isActive()) {
      return;
    }
    DBCollection coll = getSystemDbSimpleDrTenantRepoJobCollection(context);
    List<String> keys = new ArrayList<String>();
    keys.add(ACCOUNT);
    keys.add(REPO_ID);
    keys.add(TENANT);
    keys.add(CONTENT_DB_NAME);
    keys.add(SOURCE_URL);
    keys.add(TARGET_URL);
    MongoDbWriter.ensureUniqueIndexForKeys(null, null, coll, keys, context);
  }
  
  public static void insert(SimpleDrTenantRepoJob entry, EcmContext context)  {
    DBCollection coll = getSystemDbSimpleDrTenantRepoJobCollection(context);
    DBObject dbo = toDbObject(entry);
    MongoDbWriter.insert(null, null, dbo, coll, context);
  }

  /**
   * The empty filter returns every job in the collection, converted in the order read.
   */
  public static List<SimpleDrTenantRepoJob> getEntries(EcmContext context) {
    DBObject query = new BasicDBObject();
    DBCollection coll = getSystemDbSimpleDrTenantRepoJobCollection(context);
    List<DBObject> dboList = MongoDbReader.findDboList(coll, query, context);
    List<SimpleDrTenantRepoJob> result = new LinkedList<SimpleDrTenantRepoJob>();
 
    for(DBObject nextDbo: dboList) {
      result.add(fromDBObjectToSimpleReplicationTenantRepoJob(nextDbo));
    }
    return result;
  }
  
  /**
   * Matches seven fields including targetAccount, which createQuery does not use; a null document
   * from findOne is turned into a null result by the converter.
   */
  public static SimpleDrTenantRepoJob getEntry(String account, String repoId, String tenant, String contentDbName, String sourceUrl, 
          String targetUrl, String targetAccount, EcmContext context) {
    DBCollection coll = getSystemDbSimpleDrTenantRepoJobCollection(context);
    BasicDBObject query = new BasicDBObject();
    query.put(ACCOUNT, account);
    query.put(REPO_ID, repoId);
    query.put(TENANT, tenant);
    query.put(CONTENT_DB_NAME, contentDbName);
    query.put(SOURCE_URL, sourceUrl);
    query.put(TARGET_URL, targetUrl);
    query.put(TARGET_ACCOUNT, targetAccount);
    DBObject dbo = MongoDbReader.findOne(coll, query, context);
    SimpleDrTenantRepoJob result = fromDBObjectToSimpleReplicationTenantRepoJob(dbo);
    return result;
  }

  /**
   * Attention!!! A new token is created for the entry. This token must be used henceforth.
   * 
   * @param entry the job to update, matched by its current change token
   * @param context the context
   * @return a copy of the entry carrying the new change token
   */
  public static SimpleDrTenantRepoJob update(SimpleDrTenantRepoJob entry, EcmContext context) {
    DBCollection coll = getSystemDbSimpleDrTenantRepoJobCollection(context);
    // The query carries the token entry currently holds; if another update has already replaced
    // that token in the store, this query no longer matches the stored job.
    DBObject query = createQuery(entry);
    // entry itself keeps its old token; only the copy receives the new one, which is why the copy
    // is returned.
    SimpleDrTenantRepoJob newEntry = new SimpleDrTenantRepoJob(entry); // the new token has to be unique
    // ObjectId.get() combines time, a machine and process part, and a counter, so its 24-character
    // hex string differs on each call.
    newEntry.setChangeToken(ObjectId.get().toString());
    DBObject dbo = toDbObject(newEntry);
    MongoDbWriter.update(null, null, coll, entry.getRepositoryId(), dbo, query, 1, context);
    return newEntry;
  }

  public static void remove(SimpleDrTenantRepoJob entry, EcmContext context) {
    DBCollection coll = getSystemDbSimpleDrTenantRepoJobCollection(context);
    // Because changeToken is part of the match, entry must be the instance last returned by update
    // or last read from the store.
    DBObject query = createQuery(entry);
    MongoDbWriter.removeOneWithCheck(null, null, coll, query, context);
  }

  /**
   * Identity fields plus changeToken; targetAccount is not matched. A null token becomes a null
   * condition, which matches documents without the field, the way toDbObject stores a null token.
   */
  private static DBObject createQuery(SimpleDrTenantRepoJob entry) {
    DBObject query = new BasicDBObject();
    query.put(ACCOUNT, entry.getAccount());
    query.put(REPO_ID, entry.getRepositoryId());
    query.put(TENANT, entry.getTenantId());
    query.put(CONTENT_DB_NAME, entry.getContentDbName());
    query.put(SOURCE_URL, entry.getSourceUrl());
    query.put(TARGET_URL, entry.getTargetUrl());
    query.put(CHANGE_TOKEN, entry.getChangeToken());
    return query;
  }

  private static SimpleDrTenantRepoJob fromDBObjectToSimpleReplicationTenantRepoJob(DBObject dbo) {
    if(dbo == null) {
      return null;
    }
    String account = (String) dbo.get(ACCOUNT);
    String repositoryId = (String) dbo.get(REPO_ID);
    String tenant = (String) dbo.get(TENANT);
    String contentDbName = (String) dbo.get(CONTENT_DB_NAME);
    String sourceUrl = (String) dbo.get(SOURCE_URL);
    String targetUrl = (String) dbo.get(TARGET_URL);
    // Progress and date fields missing from older documents read as 0 through toLong instead of
    // failing on unboxing.
    long replicationProgress = toLong(dbo.get(REPLICATION_PROGRESS));
    String targetAccount = (String) dbo.get(TARGET_ACCOUNT);
    long controlProgress = toLong(dbo.get(CONTROL_PROGRESS));
    long activeCreationDate = toLong(dbo.get(ACTIVE_CREATION_DATE));
    long activeReplicationDate = toLong(dbo.get(ACTIVE_REPLICATION_DATE));
    long lastCreationDate = toLong(dbo.get(LAST_CREATION_DATE));
    long lastReplicationDate = toLong(dbo.get(LAST_REPLICATION_DATE));
    String changeToken = (String) dbo.get(CHANGE_TOKEN);
    // Unlike the other numbers, a missing job creation date falls back to the current time rather
    // than 0.
    long jobCreationDate = toLongOrCurrentDate(dbo.get(JOB_CREATION_DATE));
    SimpleDrTenantRepoJob result = new SimpleDrTenantRepoJob(account, repositoryId, tenant, contentDbName, sourceUrl, targetUrl, replicationProgress, targetAccount, controlProgress, activeCreationDate, activeReplicationDate, lastCreationDate, lastReplicationDate, changeToken, jobCreationDate);
    return result;
  }
  
  /**
   * Missing values read as 0; present values must be stored as Long or the cast throws
   * ClassCastException.
   */
  private static long toLong(Object value){
    if(value == null){
      return 0;
    }
    return (Long) value;
  }
  
  /**
   * A document without jobCreationDate reads back with the time of the read, so two reads can
   * differ until an update stores the value through toDbObject.
   */
  private static long toLongOrCurrentDate(Object value){
    if(value == null){
      return System.currentTimeMillis();
    }
    return (Long) value;
  }

  private static DBObject toDbObject(SimpleDrTenantRepoJob entry) {
    BasicDBObject result = new BasicDBObject();
    result.put(ACCOUNT, entry.getAccount());
    result.put(REPO_ID, entry.getRepositoryId());
    result.put(TENANT, entry.getTenantId());
    result.put(CONTENT_DB_NAME, entry.getContentDbName());
    result.put(SOURCE_URL, entry.getSourceUrl());
    result.put(TARGET_URL, entry.getTargetUrl());
    result.put(REPLICATION_PROGRESS, entry.getReplicationProgress());
    result.put(TARGET_ACCOUNT, entry.getTargetAccount());
    result.put(CONTROL_PROGRESS, entry.getControlProgress());
    result.put(ACTIVE_REPLICATION_DATE, entry.getActiveReplicationDate());
    result.put(ACTIVE_CREATION_DATE, entry.getActiveCreationDate());
    result.put(LAST_REPLICATION_DATE, entry.getLastReplicationDate());
    result.put(LAST_CREATION_DATE, entry.getLastCreationDate());
    // A null token leaves the field out instead of storing null; the null condition from
    // createQuery still matches such a document.
    if(entry.getChangeToken() != null){
      result.put(CHANGE_TOKEN, entry.getChangeToken());
    }
    // Always written, so after any update a job's creation date is fixed in the store.
    result.put(JOB_CREATION_DATE, entry.getJobCreationDate());
    return result;
  }

  /**
   * Resolved anew on every call: master-only metadata connection, its system database, then the
   * collection by name.
   */
  private static DBCollection getSystemDbSimpleDrTenantRepoJobCollection(EcmContext context) {
    Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
    DB db = MongoDbReader.getSystemDbFromMetaDataMasterMongo(mongoMaster, context);
    return MongoDbReader.getCollection(db, "simpleDrTenantRepoJobs", null, context);
  }
}
