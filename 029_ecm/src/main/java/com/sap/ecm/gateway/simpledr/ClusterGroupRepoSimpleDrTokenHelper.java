/*
 * Stores and reads SimpleDrToken records, each a token string with a creation timestamp, in the
 * SimpleDrTokenColl collection of the LandscapeRepoDB database, going through
 * ClusterGroupRepoMongoDb with the local entry's Mongo data and the cluster context. toDbObject
 * and fromDBObject map tokens to and from documents with the fields "token" and "timestamp", for
 * use by insert and getEntries. ensureIndexes asks for a unique index on "token" only while
 * SimpleDrManager is active, and remove deletes by token value.
 */
package com.sap.ecm.gateway.simpledr;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.sap.ecm.gateway.clustergrouprepo.ClusterGroupRepoLocalEntry;
import com.sap.ecm.gateway.clustergrouprepo.mongo.ClusterGroupRepoGlobalContext;
import com.sap.ecm.gateway.clustergrouprepo.mongo.ClusterGroupRepoMongoDb;

import java.util.LinkedList;
import java.util.List;

public class ClusterGroupRepoSimpleDrTokenHelper {
    private static final String SIMPLE_DR_TOKEN_COLL = "SimpleDrTokenColl";

    private static final String TOKEN = "token";
    private static final String TIMESTAMP = "timestamp";
    
    public static void ensureIndexes(ClusterGroupRepoLocalEntry localEntry, ClusterGroupRepoGlobalContext clusterContext){

        // only create indexes if needed
        if(!SimpleDrManager.isActive()){
            // While simple DR is inactive, no index is requested.
            return;
        }
        
        final String key = TOKEN;
        final String collName = SIMPLE_DR_TOKEN_COLL;
        
        // The index is requested on the token field, so it does not cover the timestamp.
        ClusterGroupRepoMongoDb.ensureUniqueIndexForKey(localEntry.getMongoData(), "LandscapeRepoDB", collName, key, clusterContext);        
    }

    public static void insert(ClusterGroupRepoLocalEntry localEntry, SimpleDrToken entry, ClusterGroupRepoGlobalContext clusterContext){
        
        final String collName = SIMPLE_DR_TOKEN_COLL;
        
        DBObject dbo = toDbObject(entry);
        
        ClusterGroupRepoMongoDb.insert(localEntry.getMongoData(), "LandscapeRepoDB", collName, dbo, clusterContext);
    }
    
    public static List<SimpleDrToken> getEntries(ClusterGroupRepoLocalEntry localEntry, String token, ClusterGroupRepoGlobalContext clusterContext){
        
        DBObject query = new BasicDBObject();
        
        // A null token leaves the query empty, so every token document is returned.
        if(token != null){
            query.put(TOKEN, token);
        }

        final String collName = SIMPLE_DR_TOKEN_COLL;
        
        List<DBObject> dbos = ClusterGroupRepoMongoDb.find(localEntry.getMongoData(), "LandscapeRepoDB", collName, query, null, clusterContext);
        
        List<SimpleDrToken> result = new LinkedList<SimpleDrToken>();
        
        for (DBObject nextDbo : dbos) {

            // Each document becomes a new SimpleDrToken, and the LinkedList keeps the order that
            // find returned.
            result.add(fromDBObject(nextDbo));
            
        }
        
        return result;
    }

    public static void remove(ClusterGroupRepoLocalEntry localEntry, String token, ClusterGroupRepoGlobalContext clusterContext){
        DBObject query = new BasicDBObject();
        // A null token builds the query {token: null}, which in MongoDB matches documents whose
        // token is null or missing.
        query.put(TOKEN, token);
        
        final String collName = SIMPLE_DR_TOKEN_COLL;
        
        ClusterGroupRepoMongoDb.remove(localEntry.getMongoData(), "LandscapeRepoDB", collName, query, true, clusterContext);
        
    }

    private static SimpleDrToken fromDBObject(DBObject dbo){
        // Gives null for a null document, so a null could end up in the list from getEntries.
        if(dbo == null){
            return null;
        }
        
        String token = (String) dbo.get(TOKEN);
        // The cast needs the stored timestamp to be a Long, so a value stored as another numeric
        // type throws ClassCastException.
        Long creationTime = (Long)dbo.get(TIMESTAMP);
        
        SimpleDrToken result = new SimpleDrToken(token, creationTime);
        
        return result;
    }
    
    private static DBObject toDbObject(SimpleDrToken entry){
        BasicDBObject result = new BasicDBObject();
        
        result.put(TOKEN, entry.getToken());
        // Stored as a Long, which matches the cast in fromDBObject.
        result.put(TIMESTAMP, Long.valueOf(entry.getCreationTime()));

        return result;
    }

}
