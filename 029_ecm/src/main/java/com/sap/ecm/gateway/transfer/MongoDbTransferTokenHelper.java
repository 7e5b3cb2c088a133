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

public class MongoDbTransferTokenHelper {

    private static final String TOKEN = "token";
    private static final String TIMESTAMP = "timestamp";

    /**
     * creates necessary indexes. Does nothing if {@link TransferManager#isActive()} does return
     * <code>false</code>.
     */
    public static void ensuresIndexes(EcmContext ecmContext) {
        // With transfer inactive no unique index is created, so duplicate tokens are not prevented
        // by the database.
        if (!TransferManager.isActive()) {
            return;
        }
        DBCollection coll = getSystemDbTransferTokenCollection(ecmContext);
        List<String> keys = new ArrayList<String>();
        keys.add(TOKEN);
        // The unique index on token makes a second insert of the same token fail, and lets remove
        // target a single document.
        MongoDbWriter.ensureUniqueIndexForKeys(null, null, coll, keys, ecmContext);
    }

    /**
     * Inserts the {@link TransferToken} in MongoDb
     * 
     * @param entry {@link TransferToken}
     */
    public static void insert(TransferToken entry, EcmContext ecmContext) {
        DBCollection coll = getSystemDbTransferTokenCollection(ecmContext);
        DBObject dbo = toDBObject(entry);
        MongoDbWriter.insert(null, null, dbo, coll, ecmContext);
    }

    /**
     * Returns a {@link List} of {@link TransferToken} for given parameters.
     * 
     * @param token the token
     * @param ecmContext the {@link EcmContext}
     * @return List of {@link TransferToken} which are matching the parameters
     */
    public static List<TransferToken> getEntries(String token, EcmContext ecmContext) {

        // A null token leaves the query empty and returns every stored token; otherwise at most
        // one entry is expected because of the unique index.
        DBObject query = new BasicDBObject();
        if (token != null) {
            query.put(TOKEN, token);
        }
        DBCollection coll = getSystemDbTransferTokenCollection(ecmContext);
        List<DBObject> dboList = MongoDbReader.findDboList(coll, query, ecmContext);

        List<TransferToken> result = new LinkedList<TransferToken>();
        for (DBObject dbo : dboList) {
            result.add(fromDBObject(dbo));
        }

        return result;
    }

    /**
     * Removes a {@link TransferToken} in MongoDb for the given parameters.
     * 
     * @param token the {@link TransferToken}s token value to delete
     * @param ecmContext the {@link EcmContext}
     */
    public static void remove(String token, EcmContext ecmContext) {
        DBCollection coll = getSystemDbTransferTokenCollection(ecmContext);
        DBObject query = new BasicDBObject();
        query.put(TOKEN, token);
        // Removal failures are swallowed when the token no longer exists afterwards, so removing
        // an already removed token does not raise an error; the original exception is rethrown
        // only if the document is still present.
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

    private static TransferToken fromDBObject(DBObject dbo) {
        if (dbo == null) {
            return null;
        }
        String token = (String) dbo.get(TOKEN);
        // The timestamp must be stored as a Long; a value of any other numeric type fails the
        // cast, and a missing one yields null.
        Long creationTime = (Long) dbo.get(TIMESTAMP);
        TransferToken result = new TransferToken(token, creationTime);
        return result;
    }

    private static DBObject toDBObject(TransferToken entry) {
        BasicDBObject result = new BasicDBObject();
        result.put(TOKEN, entry.getToken());
        // The creation time is stored as returned by the token, so a null value is written as an
        // explicit null field.
        result.put(TIMESTAMP, entry.getCreationTime());
        return result;
    }

    /**
     * determines the mongo db collection for transfer tokens
     * 
     * @param ecmContext the {@link EcmContext}
     * @return {@link DBCollection} for transfer tokens
     */
    private static DBCollection getSystemDbTransferTokenCollection(EcmContext ecmContext) {
        final Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(ecmContext);
        final DB db = MongoDbReader.getSystemDbFromMetaDataMasterMongo(mongoMaster, ecmContext);
        return MongoDbReader.getCollection(db, "transferTokens", null, ecmContext);
    }

}
