package com.sap.ecm.gateway.clustergrouprepo;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.sap.ecm.gateway.clustergrouprepo.mongo.ClusterGroupRepoGlobalContext;
import com.sap.ecm.gateway.clustergrouprepo.mongo.ClusterGroupRepoMongoDb;

import java.util.ArrayList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

/**
 * Helper to read, cluster url and cluster setting id from the MongoDB and insert or update this entries and ensure indices
 */
public class ClusterGroupRepoClusterEntryHelper {
    /** Name of the collection in MongoDB */
    private static final String CLUSTER_GROUP_COLL = "ClusterGroupColl";

    /** Name of the cluster url property in the MongoDB entry */
    private static final String CLUSTER_URL = "clusterUrl";

    /** Name of the account settings id property in the MongoDB entry */
    private static final String ACCOUNT_SETTINGS_ID = "accountSettingsId";
    
    /**
     * Ensures a unique index on the cluster url
     * 
     * @param localEntry the local Mongo DB entry
     * @param clusterContext the cluster context object (needed for checking the cluster)
     */
    public static void ensureIndexes(ClusterGroupRepoLocalEntry localEntry, ClusterGroupRepoGlobalContext clusterContext) {
        String key = CLUSTER_URL;
        String collName = CLUSTER_GROUP_COLL;

        // One document per cluster URL, so a second insert for the same cluster fails instead of
        // adding a duplicate.
        ClusterGroupRepoMongoDb.ensureUniqueIndexForKey(localEntry.getMongoData(), ClusterGroupRepoDbNames.LANDSCAPE_REPO_DB, collName, key, clusterContext);
    }
    
    /**
     * Reads the cluster entry for given cluster url
     * 
     * @param localEntry the local Mongo DB entry
     * @param clusterContext the cluster context object (needed for checking of matching cluster)
     * 
     * @return the cluster entry or null
     */
    public static ClusterGroupRepoClusterEntry getEntry(ClusterGroupRepoLocalEntry localEntry, ClusterGroupRepoGlobalContext clusterContext) {
        DBObject query = new BasicDBObject();
        // Always the local cluster's own URL, so each cluster reads only its own entry.
        query.put(CLUSTER_URL, localEntry.getClusterUrl());
        
        String collName = CLUSTER_GROUP_COLL;
        DBObject dbo = ClusterGroupRepoMongoDb.findOne(localEntry.getMongoData(), ClusterGroupRepoDbNames.LANDSCAPE_REPO_DB, collName, query, clusterContext);

        ClusterGroupRepoClusterEntry result = fromDBObject(dbo);
        return result;
    }
    
    /**
     * Reads the cluster entries for a cluster group
     * 
     * @param localEntry the local mongo DB entry for a cluster
     * @param clusterContext the cluster context object (needed for checking of matching cluster)
     * 
     * @return the matching entries or empty list
     */
    public static List<ClusterGroupRepoClusterEntry> getEntries(ClusterGroupRepoLocalEntry localEntry, ClusterGroupRepoGlobalContext clusterContext) {
        // An empty query matches every cluster in the group, not only the local one.
        DBObject query = new BasicDBObject();
        String collName = CLUSTER_GROUP_COLL;
        List<DBObject> dbos = ClusterGroupRepoMongoDb.find(localEntry.getMongoData(), ClusterGroupRepoDbNames.LANDSCAPE_REPO_DB, collName, query, null, clusterContext);

        List<ClusterGroupRepoClusterEntry> result = new ArrayList<>();
        for (DBObject dbo : dbos) {
            ClusterGroupRepoClusterEntry next = fromDBObject(dbo);
            result.add(next);
        }
        return result;
    }

    /**
     * Inserts the cluster entry in MongoDB
     * 
     * @param localEntry the local MongoDB entry
     * @param entry the cluster entry to insert
     * @param clusterContext the cluster context object (needed for checking of matching cluster)
     */
    public static void insert(ClusterGroupRepoLocalEntry localEntry, ClusterGroupRepoClusterEntry entry, ClusterGroupRepoGlobalContext clusterContext) {
        verifyMatchingCluster(localEntry, entry);
        
        String collName = CLUSTER_GROUP_COLL;
        DBObject dbo = toDbObject(entry);
        ClusterGroupRepoMongoDb.insert(localEntry.getMongoData(), ClusterGroupRepoDbNames.LANDSCAPE_REPO_DB, collName, dbo, clusterContext);
    }

    private static void verifyMatchingCluster(ClusterGroupRepoLocalEntry localEntry, ClusterGroupRepoClusterEntry entry) {
        // Prevents a cluster from writing an entry for another cluster's URL.
        if( !localEntry.getClusterUrl().equals(entry.getClusterUrl()) ) {
            throw new CmisRuntimeException(
                new StringBuilder("Not matching cluster ")
                .append(localEntry.getClusterUrl()).append(" and ")
                .append(entry.getClusterUrl()).toString());
            
        }
    }
    
    /**
     * Updates the cluster entry in MongoDB
     * 
     * @param localEntry the local MongoDB entry
     * @param entry the cluster entry to update
     * @param clusterContext the cluster context object (needed for checking of matching cluster)
     */
    public static void update(ClusterGroupRepoLocalEntry localEntry, ClusterGroupRepoClusterEntry entry, ClusterGroupRepoGlobalContext clusterContext) {
        verifyMatchingCluster(localEntry, entry);

        DBObject query = new BasicDBObject();
        // Same key as the unique index, so at most one document is affected.
        query.put(CLUSTER_URL, entry.getClusterUrl());

        String collName = CLUSTER_GROUP_COLL;

        DBObject dbo = toDbObject(entry);
        ClusterGroupRepoMongoDb.update(localEntry.getMongoData(), ClusterGroupRepoDbNames.LANDSCAPE_REPO_DB, collName, query, dbo, true, clusterContext);
    }

    /**
     * Removes the entry in MongoDB for given key cluster url
     * 
     * @param localEntry the local MongoDB entry
     * @param clusterContext the cluster context object (needed for checking of matching cluster)
     */
    public static void remove(ClusterGroupRepoLocalEntry localEntry, ClusterGroupRepoGlobalContext clusterContext) {
        DBObject query = new BasicDBObject();
        query.put(CLUSTER_URL, localEntry.getClusterUrl());
        
        String collName = CLUSTER_GROUP_COLL;
        
        ClusterGroupRepoMongoDb.remove(localEntry.getMongoData(), ClusterGroupRepoDbNames.LANDSCAPE_REPO_DB, collName, query, true, clusterContext);
    }
    
    /**
     * Converts the DBObject to a cluster entry object
     * 
     * @param dbo the DBObject from MongoDB
     * @return the cluster entry object
     */
    private static ClusterGroupRepoClusterEntry fromDBObject(DBObject dbo) {
        if (dbo == null) {
            return null;
        }

        String clusterUrl = (String)dbo.get(CLUSTER_URL);
        // A document without the field gives a null settings id.
        String accountSettingsId = (String)dbo.get(ACCOUNT_SETTINGS_ID);
        ClusterGroupRepoClusterEntry result = new ClusterGroupRepoClusterEntry(clusterUrl, accountSettingsId);
        
        return result;
    }

    
    /**
     * Converts the cluster entry object to a DBObject
     * 
     * @param entry the cluster entry object
     * @return  the DBObject
     */
    private static DBObject toDbObject(ClusterGroupRepoClusterEntry entry) {
        BasicDBObject result = new BasicDBObject();
        result.put(CLUSTER_URL, entry.getClusterUrl());
        result.put(ACCOUNT_SETTINGS_ID, entry.getAccountSettingsId());
        
        return result;
    }
}
