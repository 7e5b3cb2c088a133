/*
 * Maps the strategy entry to and from Mongo documents in the collection "strategyColl", going
 * through ClusterGroupMongoDb with the caller's local entry. Every query selects by the type
 * field. That field always holds TYPE_VALUE_STRATEGY, so each method works on the one strategy
 * document. getStrategyEntry is what the redirection manager calls on each refresh.
 */
package com.sap.ecm.gateway.clustergroup;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.List;

public class ClusterGroupStrategyHelper {
    private static final String STRATEGY_COLL = "strategyColl";

    private static final String TYPE = "type";
    private static final String STRATEGY_OWNER_CLUSTER_URL = "strategyOwnerClusterUrl";
    private static final String CLUSTER_URL_FOR_NEW_ACCOUNTS = "clusterUrlForNewAccounts";
    private static final String RESTRICTED_ACCOUNTS = "restrictedAccounts";

    /**
     * Ensures that the index exists.
     * @param localEntry
     */
    public static void ensureIndexes(ClusterGroupLocalEntry localEntry) {
        // Unique on type, which keeps a second strategy document from being inserted.
        String collName = STRATEGY_COLL;
        String key = TYPE;
        ClusterGroupMongoDb.ensureUniqueIndexForKey(localEntry, collName, key);
    }

    /**
     * retrieves entry from DB
     * @param localEntry
     * @return found entry or null   
     */
    public static ClusterGroupStrategyEntry getStrategyEntry(ClusterGroupLocalEntry localEntry) {
        DBObject query = new BasicDBObject();
        query.put(TYPE, ClusterGroupStrategyEntry.TYPE_VALUE_STRATEGY);

        String collName = STRATEGY_COLL;
        // When no document matches, findOne gives null here, and fromDBObject turns that into a
        // null entry.
        DBObject dbo = ClusterGroupMongoDb.findOne(localEntry, collName, query);
        ClusterGroupStrategyEntry result = fromDBObject(dbo);
        return result;
    }
    
    public static void insert(ClusterGroupLocalEntry localEntry, ClusterGroupStrategyEntry entry) {
        String collName = STRATEGY_COLL;
        DBObject dbo = toDbObject(entry);
        ClusterGroupMongoDb.insert(localEntry, collName, dbo);
    }

    public static void update(ClusterGroupLocalEntry localEntry, ClusterGroupStrategyEntry entry) {
        DBObject query = new BasicDBObject();
        // The entry's type is always the strategy constant, so this replaces the one strategy
        // document.
        query.put(TYPE, entry.getType());

        String collName = STRATEGY_COLL;
        DBObject newDbo = toDbObject(entry);
        ClusterGroupMongoDb.update(localEntry, collName, query, newDbo, true);
    }

    /**
     * After this runs, getStrategyEntry returns null and redirection falls back to having no url
     * for new accounts.
     */
    public static void removeStrategyOwnerEntry(ClusterGroupLocalEntry localEntry) {
        // query for strategy owner entry
        DBObject query = new BasicDBObject();
        query.put(TYPE, ClusterGroupStrategyEntry.TYPE_VALUE_STRATEGY);

        String collName = STRATEGY_COLL;
        ClusterGroupMongoDb.remove(localEntry, collName, query, true);
    }

    /**
     * Fields missing from the document come back as null. A restrictedAccounts value stored as
     * something other than a list makes the cast throw ClassCastException.
     */
    private static ClusterGroupStrategyEntry fromDBObject(DBObject dbo) {
        if (dbo == null) {
            return null;
        }

        String strategyOwnerClusterUrl = (String) dbo.get(STRATEGY_OWNER_CLUSTER_URL);
        String clusterUrlForNewAccounts =  (String) dbo.get(CLUSTER_URL_FOR_NEW_ACCOUNTS);
        List<String> restrictedAccounts = (List<String>) dbo.get(RESTRICTED_ACCOUNTS);

        ClusterGroupStrategyEntry result = new ClusterGroupStrategyEntry(strategyOwnerClusterUrl, clusterUrlForNewAccounts, restrictedAccounts);
        return result;
    }

    private static DBObject toDbObject(ClusterGroupStrategyEntry entry) {
        BasicDBObject result = new BasicDBObject();
        result.put(TYPE, entry.getType());
        result.put(STRATEGY_OWNER_CLUSTER_URL, entry.getStrategyOwnerClusterUrl());
        result.put(CLUSTER_URL_FOR_NEW_ACCOUNTS, entry.getClusterUrlForNewAccounts());
       
        // A null list is left out of the document rather than stored. It reads back as null,
        // meaning "no restriction", which keeps it distinct from an empty list.
        if(entry.getRestrictedAccounts() != null) {
            result.put(RESTRICTED_ACCOUNTS, entry.getRestrictedAccounts());
        }
        
        return result;
    }

}
