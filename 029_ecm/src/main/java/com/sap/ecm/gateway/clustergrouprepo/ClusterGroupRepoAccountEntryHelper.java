package com.sap.ecm.gateway.clustergrouprepo;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.sap.ecm.gateway.clustergrouprepo.mongo.ClusterGroupRepoGlobalContext;
import com.sap.ecm.gateway.clustergrouprepo.mongo.ClusterGroupRepoMongoDb;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

/**
 * Helper class to read and write RepositoryConfig entries to the MongoDB and ensure indices
 */
public class ClusterGroupRepoAccountEntryHelper {

    /**
     * Collection and field names as stored in MongoDB; renaming any of them leaves existing
     * documents and indices unreadable under the new name.
     */
    private static final String ACCOUNT_COLL = "accountColl";

    private static final String ACCOUNT = "account";

    private static final String UNIQUE_NAME = "name";

    private static final String REP_ID = "repId";

    private static final String CLUSTER_URL = "clusterUrl";

    private static final String MARKED_DELETION = "markedDel";

    /**
     * Ensures all unique indices on the repository config entries - indices over account, name
     * account, repositoryId
     * repositoryId, clusterUrl and an normal index over clusterUrl,account 
     * 
     * @param localEntry the ClusterGroupRepoLocalStore entry
     * @param clusterContext 
     */
    public static void ensureIndexes(ClusterGroupRepoLocalEntry localEntry, ClusterGroupRepoGlobalContext clusterContext) {
        String collName = ACCOUNT_COLL;
        
        ArrayList<String> keys = new ArrayList<>();
        // unique index over account, name
        keys.add(ACCOUNT);
        keys.add(UNIQUE_NAME);
        // The same list object must not be reused after a call, so each index gets a fresh list
        // below; key order also sets the index field order.
        ClusterGroupRepoMongoDb.ensureUniqueIndexForKeys(localEntry.getMongoData(), ClusterGroupRepoDbNames.LANDSCAPE_REPO_DB, collName, keys, clusterContext);

        // unique index over repositoryId, account
        keys = new ArrayList<>();
        keys.add(REP_ID);
        keys.add(ACCOUNT);
        ClusterGroupRepoMongoDb.ensureUniqueIndexForKeys(localEntry.getMongoData(), ClusterGroupRepoDbNames.LANDSCAPE_REPO_DB, collName, keys, clusterContext);
        
        // unique index over clusterUrl, repositoryId
        keys = new ArrayList<>();
        keys.add(CLUSTER_URL);
        keys.add(REP_ID);
        ClusterGroupRepoMongoDb.ensureUniqueIndexForKeys(localEntry.getMongoData(), ClusterGroupRepoDbNames.LANDSCAPE_REPO_DB, collName, keys, clusterContext);

        // Non-unique, since one cluster holds many repositories of one account; it serves the
        // cluster plus optional account lookup.
        keys = new ArrayList<>();
        keys.add(CLUSTER_URL);
        keys.add(ACCOUNT);
        // Calling this again on every start is expected to be harmless as long as the ensure
        // methods only create missing indices.
        ClusterGroupRepoMongoDb.ensureIndexForKeys(localEntry.getMongoData(), ClusterGroupRepoDbNames.LANDSCAPE_REPO_DB, collName, keys, clusterContext);
    }
    
    /**
     * Reads the entry for given key account, uniqueName
     * 
     * @param localEntry the local store representing a cluster
     * @param account the account (key for entry)
     * @param uniqueName the unique name of the repository (key for entry)
     * @param clusterContext 
     * 
     * @return the matching entry or null
     */
    public static ClusterGroupRepoAccountEntry getEntryByName(ClusterGroupRepoLocalEntry localEntry, String account, String uniqueName, ClusterGroupRepoGlobalContext clusterContext) {
        DBObject query = new BasicDBObject();
        query.put(ACCOUNT, account);
        query.put(UNIQUE_NAME, uniqueName);

        String collName = ACCOUNT_COLL;
        DBObject dbo = ClusterGroupRepoMongoDb.findOne(localEntry.getMongoData(), ClusterGroupRepoDbNames.LANDSCAPE_REPO_DB, collName, query, clusterContext);

        ClusterGroupRepoAccountEntry result = fromDBObject(dbo);
        return result;
    }
    
    /**
     * Reads the entry for given key repositoryId, account (account should be checked as key repoId is not unique across accounts!)
     * 
     * @param localEntry the local store representing a cluster
     * @param account the account (key for entry)
     * @param repositoryId the repositoryId of the repository (key for entry)
     * @param clusterContext 
     * 
     * @return the matching entry or null
     */
    public static ClusterGroupRepoAccountEntry getEntryByRepositoryId(ClusterGroupRepoLocalEntry localEntry, String account, String repositoryId, ClusterGroupRepoGlobalContext clusterContext) {
        DBObject query = new BasicDBObject();
        // Both keys are needed because the same repository id may exist in several accounts; the
        // unique index on repId and account makes the result a single document.
        query.put(REP_ID, repositoryId);
        query.put(ACCOUNT,  account);
        
        String collName = ACCOUNT_COLL;
        DBObject dbo = ClusterGroupRepoMongoDb.findOne(localEntry.getMongoData(), ClusterGroupRepoDbNames.LANDSCAPE_REPO_DB, collName, query, clusterContext);
        
        ClusterGroupRepoAccountEntry result = fromDBObject(dbo);
        return result;
    }
    
    /**
     * Reads the entries for a given cluster URl (or account combined with clusterUrl)
     * 
     * @param localEntry the local store representing a cluster
     * @param clusterUrl the url of the cluster
     * @param account the optional account id (null if all accounts of a cluster should be found)
     * @param clusterContext 
     * 
     * @return the matching entries or empty list
     */
    public static List<ClusterGroupRepoAccountEntry> getEntriesForCluster(ClusterGroupRepoLocalEntry localEntry, String clusterUrl, String account, ClusterGroupRepoGlobalContext clusterContext) {
        DBObject query = new BasicDBObject();
        query.put(CLUSTER_URL, clusterUrl);
        // A null account means every account on the cluster; an empty string would instead match
        // only documents whose account is empty.
        if (account != null) {
            query.put(ACCOUNT, account);
        }

        String collName = ACCOUNT_COLL;
        List<DBObject> dbos = ClusterGroupRepoMongoDb.find(localEntry.getMongoData(), ClusterGroupRepoDbNames.LANDSCAPE_REPO_DB, collName, query, null, clusterContext);
        List<ClusterGroupRepoAccountEntry> result = new LinkedList<ClusterGroupRepoAccountEntry>();
        // Each document is rebuilt through the validating constructor, so one stored document with
        // a missing required field makes the whole call throw.
        for (DBObject nextDbo : dbos) {
            result.add(fromDBObject(nextDbo));
        }
        return result;
    }

    /**
     * Inserts the entry in MongoDB 
     * 
     * @param localEntry the local store representing a cluster
     * @param entry the entry to insert
     * @param clusterContext 
     */
    public static void insert(ClusterGroupRepoLocalEntry localEntry, ClusterGroupRepoAccountEntry entry, ClusterGroupRepoGlobalContext clusterContext) {
        verifyMatchingCluster(localEntry, entry);
        String collName = ACCOUNT_COLL;

        DBObject dbo = toDbObject(entry);
        ClusterGroupRepoMongoDb.insert(localEntry.getMongoData(), ClusterGroupRepoDbNames.LANDSCAPE_REPO_DB, collName, dbo, clusterContext);
    }
    
    private static void verifyMatchingCluster(ClusterGroupRepoLocalEntry localEntry, ClusterGroupRepoAccountEntry entry) {
        // Throws a NullPointerException if the local entry has no URL; a null entry URL simply
        // fails the match.
        if( !localEntry.getClusterUrl().equals(entry.getClusterUrl()) ) {
            throw new CmisRuntimeException(
                new StringBuilder("Not matching cluster ")
                .append(localEntry.getClusterUrl()).append(" and ")
                .append(entry.getClusterUrl()).toString());
            
        }
    }

    /**
     * Updates the entry in MongoDB for given key account, uniqueName
     * @param localEntry the local store representing a cluster
     * @param entry the entry to update
     * @param clusterContext 
     */
    public static void updateByName(ClusterGroupRepoLocalEntry localEntry, ClusterGroupRepoAccountEntry entry, ClusterGroupRepoGlobalContext clusterContext) {
        verifyMatchingCluster(localEntry, entry);
        
        DBObject query = new BasicDBObject();
        query.put(ACCOUNT, entry.getAccount());
        query.put(UNIQUE_NAME, entry.getUniqueName());
        // The cluster URL in the query keeps one cluster from overwriting another cluster's entry
        // with the same account and name.
        query.put(CLUSTER_URL, localEntry.getClusterUrl());

        String collName = ACCOUNT_COLL;

        DBObject newDbo = toDbObject(entry);
        // toDbObject leaves out the deletion mark when it is null, so a full document replacement
        // would drop a stored mark.
        ClusterGroupRepoMongoDb.update(localEntry.getMongoData(), ClusterGroupRepoDbNames.LANDSCAPE_REPO_DB, collName, query, newDbo, true, clusterContext);
    }

    /**
     * Removes the entry in MongoDB for given key account, uniqueName
     * @param localEntry the local store representing a cluster
     * @param account the account (key for entry)
     * @param uniqueName the unique name of the repository (key for entry)
     * @param clusterContext 
     */
    public static void removeByName(ClusterGroupRepoLocalEntry localEntry, String account, String uniqueName, ClusterGroupRepoGlobalContext clusterContext) {
        DBObject query = new BasicDBObject();
        query.put(ACCOUNT, account);
        query.put(UNIQUE_NAME, uniqueName);
        // Restricting to the local cluster URL means entries owned by other clusters in the group
        // are never removed here.
        query.put(CLUSTER_URL, localEntry.getClusterUrl());

        String collName = ACCOUNT_COLL;

        ClusterGroupRepoMongoDb.remove(localEntry.getMongoData(), ClusterGroupRepoDbNames.LANDSCAPE_REPO_DB, collName, query, true, clusterContext);
    }

    /**
     * Removes the entry in MongoDB for given key repositoryId (account as repositoryId not is globally unique)
     * 
     * @param localEntry the local store representation of a cluster
     * @param account the account id of the entry
     * @param repositoryId the repository id of the entry for removal
     * @param clusterContext 
     */
    public static void removeByRepositoryId(ClusterGroupRepoLocalEntry localEntry, String account, String repositoryId, ClusterGroupRepoGlobalContext clusterContext) {
        DBObject query = new BasicDBObject();
        query.put(ACCOUNT, account);
        query.put(REP_ID, repositoryId);
        query.put(CLUSTER_URL, localEntry.getClusterUrl());
        
        String collName = ACCOUNT_COLL;
        
        ClusterGroupRepoMongoDb.remove(localEntry.getMongoData(), ClusterGroupRepoDbNames.LANDSCAPE_REPO_DB, collName, query, true, clusterContext);
    }

    /**
     * Converts the DBObject to a entry object
     * @param dbo the DBObject from MongoDB
     * @return the entry object
     */
    private static ClusterGroupRepoAccountEntry fromDBObject(DBObject dbo) {
        if (dbo == null) {
            return null;
        }

        String account = (String) dbo.get(ACCOUNT);
        String uniqueName = (String) dbo.get(UNIQUE_NAME);
        String reositoryId = (String) dbo.get(REP_ID);
        String clusterUrl = (String) dbo.get(CLUSTER_URL);
        // The mark must be stored as a 64-bit number; any other numeric type makes this cast throw
        // a ClassCastException.
        Long markedForDeletion = (Long) dbo.get(MARKED_DELETION);
        // A document missing a required field makes the constructor throw instead of returning a
        // partial entry.
        ClusterGroupRepoAccountEntry result = new ClusterGroupRepoAccountEntry(account, uniqueName, reositoryId, clusterUrl, markedForDeletion);
        return result;
    }

    /**
     * Converts the entry object to a DBObject
     * @param entry the entry object
     * @return the DBObject
     */
    private static DBObject toDbObject(ClusterGroupRepoAccountEntry entry) {
        BasicDBObject result = new BasicDBObject();
        result.put(ACCOUNT, entry.getAccount());
        result.put(UNIQUE_NAME, entry.getUniqueName());
        result.put(REP_ID, entry.getRepositoryId());
        result.put(CLUSTER_URL, entry.getClusterUrl());
        // The field is left out rather than stored as null, so "not marked" is read back as a
        // missing field.
        if(entry.getMarkedForDeletionTime() != null) {
            result.put(MARKED_DELETION, entry.getMarkedForDeletionTime());
        }

        return result;
    }
}
