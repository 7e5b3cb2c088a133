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
import java.util.Map;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;

/**
 * This is the helper class to handle {@link TransferRequest} entries in MongoDB.
 */
public class MongoDbTransferRequestHelper {

    private static final String ACCOUNT = "account";
    private static final String REPOSITORY_ID = "repositoryId";
    private static final String SOURCE_URL = "sourceUrl";
    private static final String TARGET_URL = "targetUrl";
    private static final String TARGET_ACCOUNT = "targetAccount";
    private static final String TENANT_MAPPING = "tenantMapping";
    private static final String INTERRUPTED = "interrupted";
    private static final String SOURCE_TENANT = "sourceTenant";
    private static final String TARGET_TENANT = "targetTenant";

    /**
     * creates necessary indexes. Does nothing if {@link TransferManager#isActive()} does return
     * <code>false</code>.
     */
    public static void ensuresIndexes(EcmContext ecmContext) {
        // Index creation is skipped entirely when transfer is inactive, so uniqueness of account
        // plus repositoryId only holds if this ran while transfer was active.
        if (!TransferManager.isActive()) {
            return;
        }
        DBCollection coll = getSystemDbTransportRepositoryConfigCollection(ecmContext);
        List<String> keys = new ArrayList<String>();
        keys.add(ACCOUNT);
        keys.add(REPOSITORY_ID);
        // The unique index on account plus repositoryId is what lets getEntry, update and remove
        // treat that pair as identifying a single request.
        MongoDbWriter.ensureUniqueIndexForKeys(null, null, coll, keys, ecmContext);
    }

    /**
     * Inserts the {@link TransferRequest} in MongoDb
     * 
     * @param entry {@link TransferRequest}
     */
    public static void insert(TransferRequest entry, EcmContext ecmContext) {
        DBCollection coll = getSystemDbTransportRepositoryConfigCollection(ecmContext);
        DBObject dbo = toDBObject(entry);
        MongoDbWriter.insert(null, null, dbo, coll, ecmContext);
    }

    /**
     * returns a {@link TransferRequest} entry for the given paramenter
     * 
     * @param account the account id
     * @param repositoryId the repository id
     * @param ecmContext the {@link EcmContext}
     * @return {@link TransferRequest} for the given parameters
     */
    public static TransferRequest getEntry(String account, String repositoryId, EcmContext ecmContext) {
        DBCollection coll = getSystemDbTransportRepositoryConfigCollection(ecmContext);
        DBObject query = new BasicDBObject();
        query.put(ACCOUNT, account);
        query.put(REPOSITORY_ID, repositoryId);
        DBObject dbo = MongoDbReader.findOne(coll, query, ecmContext);
        // Returns null when no document matches, because fromDBObject passes a null document
        // through.
        return fromDBObject(dbo);
    }

    /**
     * Returns a {@link List} of {@link TransferRequest} for given parameters.
     * 
     * @param account the account id
     * @param repositoryId the repository id
     * @param sourceUrl the source url
     * @param targetUrl the target url
     * @param targetAccount the target account
     * @param ecmContext the {@link EcmContext}
     * @return List of {@link TransferRequest} which are matching the parameters
     */
    public static List<TransferRequest> getEntries(String account, String repositoryId, String sourceUrl,
            String targetUrl, String targetAccount, EcmContext ecmContext) {
        DBCollection coll = getSystemDbTransportRepositoryConfigCollection(ecmContext);

        // Each null argument leaves its field out of the query, so passing all nulls matches every
        // stored request.
        DBObject query = new BasicDBObject();
        if (account != null) {
            query.put(ACCOUNT, account);
        }
        if (repositoryId != null) {
            query.put(REPOSITORY_ID, repositoryId);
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

        // The result is empty, never null, when nothing matches.
        List<DBObject> dboList = MongoDbReader.findDboList(coll, query, ecmContext);
        List<TransferRequest> result = new LinkedList<TransferRequest>();
        for (DBObject dbo : dboList) {
            result.add(fromDBObject(dbo));
        }

        return result;
    }

    /**
     * @param account the {@link TransferRequest}s account parameter
     * @param repositoryId the {@link TransferRequest}s repositoryId parameter.
     * @param ecmContext the {@link EcmContext}
     * @return <code>true</code> if an {@link TransferRequest} for the account and repositoryId does already exists.
     *         Otherwise <code>false</code> is returned.
     */
    public static boolean exists(String account, String repositoryId, EcmContext ecmContext) {
        if (count(account, repositoryId, ecmContext) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Counts number of {@link TransferRequest}s which match the given parameters.
     * 
     * @param account the {@link TransferRequest}s account parameter.
     * @param repositoryId the {@link TransferRequest}s repositoryId parameter.
     * @param ecmContext the {@link EcmContext}
     * @return number of matching {@link TransferRequest}s.
     */
    public static long count(String account, String repositoryId, EcmContext ecmContext) {
        DBCollection coll = getSystemDbTransportRepositoryConfigCollection(ecmContext);
        // A repositoryId without an account is rejected, presumably because repository ids are
        // only meaningful within an account; account alone, or both null (counting everything), is
        // allowed.
        if (account == null && repositoryId != null) {
            throw new CmisInvalidArgumentException(String.format(
                    "Query not allowed. Account: %s, repositoryId: %s", account, repositoryId));
        }
        DBObject query = new BasicDBObject();
        if (account != null) {
            query.put(ACCOUNT, account);
        }
        if (repositoryId != null) {
            query.put(REPOSITORY_ID, repositoryId);
        }
        return MongoDbReader.countDboList(coll, query, ecmContext);
    }

    /**
     * Updates a {@link TransferRequest} in MongoDb for the given parameters.
     * 
     * @param entry the {@link TransferRequest} to update
     * @param ecmContext the {@link EcmContext}
     */
    public static void update(TransferRequest entry, EcmContext ecmContext) {
        DBCollection coll = getSystemDbTransportRepositoryConfigCollection(ecmContext);
        DBObject query = new BasicDBObject();
        query.put(ACCOUNT, entry.getAccount());
        query.put(REPOSITORY_ID, entry.getRepositoryId());
        DBObject dbo = toDBObject(entry);
        // The whole document is replaced by the freshly built one, so fields that toDBObject
        // omits, such as an empty tenant mapping or a false interrupted flag, disappear from the
        // stored document.
        MongoDbWriter.update(null, null, coll, null, dbo, query, 1, ecmContext);
    }

    /**
     * Removes a {@link TransferRequest} in MongoDb for the given parameters.
     * 
     * @param account the {@link TransferRequest}s account parameter.
     * @param repositoryId the {@link TransferRequest}s repositoryId parameter.
     * @param ecmContext the {@link EcmContext}
     */
    public static void remove(String account, String repositoryId, EcmContext ecmContext) {
        DBCollection coll = getSystemDbTransportRepositoryConfigCollection(ecmContext);
        DBObject query = new BasicDBObject();
        query.put(ACCOUNT, account);
        query.put(REPOSITORY_ID, repositoryId);
        // A failed removal is tolerated when the document is gone afterwards, for example when it
        // was never there or a concurrent caller deleted it; it is rethrown only if the document
        // still exists.
        try {
            MongoDbWriter.removeOneWithCheck(null, null, coll, query, ecmContext);
        } catch (RuntimeException e) {
            // check if we can throw the exception
            DBObject findOne = MongoDbReader.findOne(coll, query, ecmContext);
            if (findOne == null) {
                // throw only the exception if there still a dbo existing.
                return;
            }
            // exception should have been thrown, rethrow
            throw e;
        }
    }

    /**
     * Returns null for a null document. A missing tenant mapping becomes null and a missing
     * interrupted flag becomes false.
     */
    private static TransferRequest fromDBObject(DBObject dbo) {
        if (dbo == null) {
            return null;
        }
        String account = (String) dbo.get(ACCOUNT);
        String repositoryId = (String) dbo.get(REPOSITORY_ID);
        String sourceUrl = (String) dbo.get(SOURCE_URL);
        String targetUrl = (String) dbo.get(TARGET_URL);
        String targetAccount = (String) dbo.get(TARGET_ACCOUNT);
        // Tenant mappings are stored as a list of sourceTenant/targetTenant pairs rather than as
        // an embedded map.
        TransferTenantMapping tenantMapping = tenantMappingFromDBObject((List<DBObject>) dbo.get(TENANT_MAPPING));
        boolean interrupted = toBoolean(dbo.get(INTERRUPTED));

        return new TransferRequest(account, repositoryId, sourceUrl, targetUrl, targetAccount, tenantMapping,
                interrupted);
    }

    private static DBObject toDBObject(TransferRequest entry) {
        BasicDBObject dbo = new BasicDBObject();
        dbo.put(ACCOUNT, entry.getAccount());
        dbo.put(REPOSITORY_ID, entry.getRepositoryId());
        dbo.put(SOURCE_URL, entry.getSourceUrl());
        dbo.put(TARGET_URL, entry.getTargetUrl());
        dbo.put(TARGET_ACCOUNT, entry.getTargetAccount());
        // Null and empty mappings are both left out, so after a round trip an empty mapping comes
        // back as null.
        if (entry.getTenantMapping() != null && !entry.getTenantMapping().isEmpty()) {
            dbo.put(TENANT_MAPPING, tenantMappingToDBObject(entry.getTenantMapping()));
        }
        // Only true is written; absence is read back as false by toBoolean, keeping documents
        // small.
        if (entry.isInterrupted()) {
            dbo.put(INTERRUPTED, entry.isInterrupted());
        }
        return dbo;
    }

    /**
     * A later pair with the same sourceTenant overwrites an earlier one, assuming
     * TransferTenantMapping behaves like a map as its put and entrySet suggest.
     */
    private static TransferTenantMapping tenantMappingFromDBObject(List<DBObject> dboList) {
        if (dboList == null || dboList.isEmpty()) {
            return null;
        }
        TransferTenantMapping tenantMapping = new TransferTenantMapping();
        for (DBObject dbo : dboList) {
            String sourceTenant = (String) dbo.get(SOURCE_TENANT);
            String targetTenant = (String) dbo.get(TARGET_TENANT);
            tenantMapping.put(sourceTenant, targetTenant);
        }
        return tenantMapping;
    }

    private static List<DBObject> tenantMappingToDBObject(TransferTenantMapping tenantMapping) {
        List<DBObject> result = new ArrayList<DBObject>();
        for (Map.Entry<String, String> entry : tenantMapping.entrySet()) {
            DBObject dbo = new BasicDBObject();
            dbo.put(SOURCE_TENANT, entry.getKey());
            dbo.put(TARGET_TENANT, entry.getValue());
            result.add(dbo);
        }
        return result;
    }

    private static boolean toBoolean(Object value) {
        // A stored value that is not a Boolean fails here with a ClassCastException.
        return value == null ? false : ((Boolean) value).booleanValue();
    }

    /**
     * determines the mongo db collection for transfer requests
     * 
     * @param ecmContext the {@link EcmContext}
     * @return {@link DBCollection} for transfer requests
     */
    private static DBCollection getSystemDbTransportRepositoryConfigCollection(EcmContext ecmContext) {
        // Reads and writes go to the metadata master only, so a request written here is visible to
        // an immediate read, with no lag from a secondary.
        final Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(ecmContext);
        final DB db = MongoDbReader.getSystemDbFromMetaDataMasterMongo(mongoMaster, ecmContext);
        return MongoDbReader.getCollection(db, "transferRequests", null, ecmContext);
    }
}
