/*
 * Stores, looks up and deletes transfer tokens as documents in the TransferTokenColl collection of
 * the LandscapeRepoDB database. That database is reached through the Mongo data of a cluster group
 * local entry together with a global cluster context. Each token becomes a document with a token
 * string and a timestamp; toDBObject and fromDBObject convert between the two forms. ensureIndexes
 * keeps the token field unique while transfer is active.
 */
package com.sap.ecm.gateway.transfer;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.sap.ecm.gateway.clustergrouprepo.ClusterGroupRepoLocalEntry;
import com.sap.ecm.gateway.clustergrouprepo.mongo.ClusterGroupRepoGlobalContext;
import com.sap.ecm.gateway.clustergrouprepo.mongo.ClusterGroupRepoMongoDb;

import java.util.LinkedList;
import java.util.List;

public class ClusterGroupRepoTransferTokenHelper {

    private static final String TRANSFER_TOKEN_COLL = "TransferTokenColl";
    private static final String TOKEN = "token";
    private static final String TIMESTAMP = "timestamp";

    /**
     * Does nothing while TransferManager reports transfer as inactive; otherwise the unique index
     * on token makes Mongo reject a second insert with the same token string instead of storing a
     * duplicate.
     */
    public static void ensureIndexes(ClusterGroupRepoLocalEntry localEntry, ClusterGroupRepoGlobalContext clusterContext) {

        if (!TransferManager.isActive())
            return;

        String key = TOKEN;
        String collName = TRANSFER_TOKEN_COLL;

        ClusterGroupRepoMongoDb.ensureUniqueIndexForKey(localEntry.getMongoData(), "LandscapeRepoDB", collName, key,
                clusterContext);
    }

    public static void insert(ClusterGroupRepoLocalEntry localEntry, TransferToken entry,
            ClusterGroupRepoGlobalContext clusterContext) {

        String collName = TRANSFER_TOKEN_COLL;

        DBObject dbo = toDBObject(entry);

        ClusterGroupRepoMongoDb.insert(localEntry.getMongoData(), "LandscapeRepoDB", collName, dbo, clusterContext);
    }

    /**
     * A null token leaves the query empty, so every stored token is returned; otherwise only the
     * matching document is returned, and once the index exists there is at most one.
     */
    public static List<TransferToken> getEntries(ClusterGroupRepoLocalEntry localEntry, String token,
            ClusterGroupRepoGlobalContext clusterContext) {

        DBObject query = new BasicDBObject();

        if (token != null)
            query.put(TOKEN, token);

        String collName = TRANSFER_TOKEN_COLL;

        List<DBObject> dbos = ClusterGroupRepoMongoDb.find(localEntry.getMongoData(), "LandscapeRepoDB", collName, query, null, clusterContext);

        List<TransferToken> result = new LinkedList<TransferToken>();

        for (DBObject nextDbo : dbos) {

            result.add(fromDBObject(nextDbo));
        }

        return result;
    }

    /**
     * Unlike getEntries, the token is always put into the query, so a null token matches documents
     * whose token field is null or missing rather than all documents.
     */
    public static void remove(ClusterGroupRepoLocalEntry localEntry, String token, ClusterGroupRepoGlobalContext clusterContext) {

        DBObject query = new BasicDBObject();

        query.put(TOKEN, token);

        String collName = TRANSFER_TOKEN_COLL;

        ClusterGroupRepoMongoDb.remove(localEntry.getMongoData(), "LandscapeRepoDB", collName, query, true, clusterContext);
    }

    private static TransferToken fromDBObject(DBObject dbo) {

        if (dbo == null)
            return null;

        String token = (String) dbo.get(TOKEN);

        // The cast expects the Long that toDBObject writes from getCreationTime.
        Long creationTime = (Long) dbo.get(TIMESTAMP);

        TransferToken result = new TransferToken(token, creationTime);
        return result;
    }

    private static DBObject toDBObject(TransferToken entry) {

        BasicDBObject result = new BasicDBObject();

        result.put(TOKEN, entry.getToken());
        result.put(TIMESTAMP, entry.getCreationTime());

        return result;
    }

}
