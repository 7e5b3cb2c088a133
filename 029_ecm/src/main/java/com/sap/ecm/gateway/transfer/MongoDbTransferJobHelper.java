/*
 * Persists transfer jobs in the transferJobs collection of the system database on the metadata
 * master Mongo, mapping each TransferJob to a flat document and back. Six fields (account, repoId,
 * tenant, contentDbName, sourceUrl, targetUrl) form a unique index, so at most one job exists per
 * such combination. Reads accept partial criteria and leave out null filters. update and remove
 * match the identity fields plus the changeToken, which update replaces with a fresh ObjectId each
 * time, so callers must pass the job as last read or as returned by update.
 */
package com.sap.ecm.gateway.transfer;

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

public class MongoDbTransferJobHelper {

    private static final String ACCOUNT = "account";
    private static final String REPO_ID = "repoId";
    private static final String TENANT = "tenant";
    private static final String CONTENT_DB_NAME = "contentDbName";
    private static final String SOURCE_URL = "sourceUrl";
    private static final String TARGET_URL = "targetUrl";
    private static final String REPLICATION_PROGRESS = "replicationProgress";
    private static final String MODEL_REPLICATED = "modelReplicated";
    private static final String TARGET_ACCOUNT = "targetAccount";
    private static final String TARGET_TENANT = "targetTenant";
    private static final String ERROR_DATE = "errorDate";
    private static final String ERROR_MESSAGE = "errorMessage";
    private static final String ERROR_OBJECT_ID = "errorObjectId";
    private static final String ERROR_VERSION_SERIRES_ID = "errorVersionSeriesId";
    private static final String CHANGE_TOKEN = "changeToken";
    private static final String JOB_CREATION_DATE = "jobCreationDate";

    /**
     * Runs only while transfer is active. The compound unique index covers the same six identity
     * fields that createQuery matches on, so an insert repeating an existing combination is
     * rejected by the database.
     */
    public static void ensuresIndexes(EcmContext context) {

        if (!TransferManager.isActive())
            return;

        DBCollection coll = getSystemDbTransportTenantRepoJobCollection(context);

        List<String> keys = new ArrayList<String>();

        keys.add(ACCOUNT);
        keys.add(REPO_ID);
        keys.add(TENANT);
        keys.add(CONTENT_DB_NAME);
        keys.add(SOURCE_URL);
        keys.add(TARGET_URL);

        MongoDbWriter.ensureUniqueIndexForKeys(null, null, coll, keys, context);
    }

    /**
     * The document is written as built by toDbObject, so a job without a change token is stored
     * without that field; the first update still matches it because a null query value in Mongo
     * matches a missing field.
     */
    public static void insert(TransferJob entry, EcmContext context) {

        DBCollection coll = getSystemDbTransportTenantRepoJobCollection(context);

        DBObject dbo = toDbObject(entry);

        MongoDbWriter.insert(null, null, dbo, coll, context);
    }

    /**
     * Each null argument drops its filter, so passing null for all three returns every job in the
     * collection, and passing only an account returns that account's jobs across all repositories
     * and tenants.
     */
    public static List<TransferJob> getEntries(String account, String repositoryId, String tenantId, EcmContext context) {

        DBCollection coll = getSystemDbTransportTenantRepoJobCollection(context);

        DBObject query = new BasicDBObject();

        addOptionalParameter(query, ACCOUNT, account);
        addOptionalParameter(query, REPO_ID, repositoryId);
        addOptionalParameter(query, TENANT, tenantId);

        List<DBObject> dboList = MongoDbReader.findDboList(coll, query, context);

        List<TransferJob> result = new LinkedList<TransferJob>();

        for (DBObject dbo : dboList) {

            result.add(fromDBObject(dbo));
        }

        return result;
    }

    /**
     * Looks the job up by its identity and target fields while ignoring its change token, so it
     * finds the stored version even when the passed copy is stale.
     */
    public static TransferJob getEntry(TransferJob job, EcmContext context) {

        return getEntry(job.getAccount(), job.getRepositoryId(), job.getTenantId(), job.getContentDbName(),
                job.getSourceUrl(), job.getTargetUrl(), job.getTargetAccount(), job.getTargetTenant(),
                context);
    }

    /**
     * The first four fields are always matched, so a null among them only matches documents where
     * that field is null or missing; the last four filter only when non-null. If several documents
     * match, findOne yields one of them, and no match gives null through fromDBObject.
     */
    public static TransferJob getEntry(String account, String repoId, String tenant, String contentDbName,
            String sourceUrl, String targetUrl, String targetAccount, String targetTenant, EcmContext context) {

        DBCollection coll = getSystemDbTransportTenantRepoJobCollection(context);

        BasicDBObject query = new BasicDBObject();

        query.put(ACCOUNT, account);
        query.put(REPO_ID, repoId);
        query.put(TENANT, tenant);
        query.put(CONTENT_DB_NAME, contentDbName);

        addOptionalParameter(query, SOURCE_URL, sourceUrl);
        addOptionalParameter(query, TARGET_URL, targetUrl);
        addOptionalParameter(query, TARGET_ACCOUNT, targetAccount);
        addOptionalParameter(query, TARGET_TENANT, targetTenant);

        DBObject dbo = MongoDbReader.findOne(coll, query, context);
        TransferJob result = fromDBObject(dbo);
        return result;
    }

    /**
     * Adds the pair only for a non-null value, so absent values leave the field out of the query
     * or document entirely.
     */
    private static void addOptionalParameter(DBObject query, String key, Object value) {

        if (value != null) {

            query.put(key, value);
        }
    }

    /**
     * Treats 0 as absent for long values; toLong turns a missing field back into 0 on read, so a 0
     * survives a write and read without being stored.
     */
    private static void addOptionalParameter(DBObject query, String key, long value) {

        if (value != 0) {

            query.put(key, value);
        }
    }

    /**
     * Optimistic write: the query is built from the passed entry, including the change token it
     * carries, and the document written is a copy with a new token from ObjectId.get(). If another
     * writer has already replaced the token, the query no longer matches. The returned copy holds
     * the new token and is the one to use for any later update or remove.
     */
    public static TransferJob update(TransferJob entry, EcmContext context) {

        DBCollection coll = getSystemDbTransportTenantRepoJobCollection(context);

        DBObject query = createQuery(entry);

        // The copy leaves the caller's object untouched; the query built above still holds the old
        // change token.
        TransferJob newEntry = TransferJob.copy(entry);

        newEntry.setChangeToken(ObjectId.get().toString());

        DBObject dbo = toDbObject(newEntry);

        MongoDbWriter.update(null, null, coll, entry.getRepositoryId(), dbo, query, 1, context);

        return newEntry;
    }

    /**
     * Matches the identity fields plus the change token, so an entry whose token has since been
     * replaced by update finds no document to remove.
     */
    public static void remove(TransferJob entry, EcmContext context) {

        DBCollection coll = getSystemDbTransportTenantRepoJobCollection(context);

        DBObject query = createQuery(entry);

        MongoDbWriter.removeOneWithCheck(null, null, coll, query, context);
    }

    /**
     * Leaves out targetAccount and targetTenant, which are not in the unique index; null values
     * are put as they are, so a null change token matches a stored job without one.
     */
    private static DBObject createQuery(TransferJob entry) {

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

    private static TransferJob fromDBObject(DBObject dbo) {

        if (dbo == null)
            return null;

        String account = (String) dbo.get(ACCOUNT);
        String repositoryId = (String) dbo.get(REPO_ID);
        String tenant = (String) dbo.get(TENANT);
        String contentDbName = (String) dbo.get(CONTENT_DB_NAME);
        String sourceUrl = (String) dbo.get(SOURCE_URL);
        String targetUrl = (String) dbo.get(TARGET_URL);
        String targetAccount = (String) dbo.get(TARGET_ACCOUNT);
        String targetTenant = (String) dbo.get(TARGET_TENANT);
        // Missing numeric and boolean fields fall back to 0 and false through toLong and
        // toBoolean; present values must be stored as Long and Boolean for the casts to succeed.
        long replicationProgress = toLong(dbo.get(REPLICATION_PROGRESS));
        boolean modelReplicated = toBoolean(dbo.get(MODEL_REPLICATED));
        long errorDate = toLong(dbo.get(ERROR_DATE));
        String errorMessage = (String) dbo.get(ERROR_MESSAGE);
        String errorObjectId = (String) dbo.get(ERROR_OBJECT_ID);
        String errorVersionSeriesId = (String) dbo.get(ERROR_VERSION_SERIRES_ID);
        String changeToken = (String) dbo.get(CHANGE_TOKEN);
        // A job stored without a creation date gets the current time on each read, so the value
        // differs between reads until an update writes it back through toDbObject.
        long jobCreationDate = toLongOrCurrentDate(dbo.get(JOB_CREATION_DATE));

        TransferJob result = new TransferJob(account, repositoryId, tenant, contentDbName, sourceUrl, targetUrl,
                targetAccount, targetTenant, replicationProgress, modelReplicated, errorDate, errorMessage,
                errorObjectId, errorVersionSeriesId, changeToken, jobCreationDate);

        return result;
    }

    private static boolean toBoolean(Object value) {

        return value == null ? false : (Boolean) value;
    }

    private static long toLong(Object value) {

        return value == null ? 0 : (Long) value;
    }

    private static long toLongOrCurrentDate(Object value) {

        return value == null ? System.currentTimeMillis() : (Long) value;
    }

    /**
     * Identity, target and progress fields are always written, even when null; the error fields
     * and the change token are written only when present.
     */
    private static DBObject toDbObject(TransferJob entry) {

        BasicDBObject result = new BasicDBObject();

        result.put(ACCOUNT, entry.getAccount());
        result.put(REPO_ID, entry.getRepositoryId());
        result.put(TENANT, entry.getTenantId());
        result.put(CONTENT_DB_NAME, entry.getContentDbName());
        result.put(SOURCE_URL, entry.getSourceUrl());
        result.put(TARGET_URL, entry.getTargetUrl());
        result.put(TARGET_ACCOUNT, entry.getTargetAccount());
        result.put(TARGET_TENANT, entry.getTargetTenant());
        result.put(REPLICATION_PROGRESS, entry.getReplicationProgress());
        result.put(MODEL_REPLICATED, entry.isModelReplicated());

        addOptionalParameter(result, ERROR_DATE, entry.getErrorDate());
        addOptionalParameter(result, ERROR_MESSAGE, entry.getErrorMessage());
        addOptionalParameter(result, ERROR_OBJECT_ID, entry.getErrorObjectId());
        addOptionalParameter(result, ERROR_VERSION_SERIRES_ID, entry.getErrorVersionSeriesId());
        addOptionalParameter(result, CHANGE_TOKEN, entry.getChangeToken());

        result.put(JOB_CREATION_DATE, entry.getJobCreationDate());

        return result;
    }

    /**
     * Resolves the collection on every call: the master-only metadata Mongo, then its system
     * database, then transferJobs with no collection uuid.
     */
    private static DBCollection getSystemDbTransportTenantRepoJobCollection(EcmContext context) {

        Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);

        DB db = MongoDbReader.getSystemDbFromMetaDataMasterMongo(mongoMaster, context);

        return MongoDbReader.getCollection(db, "transferJobs", null, context);
    }

}
