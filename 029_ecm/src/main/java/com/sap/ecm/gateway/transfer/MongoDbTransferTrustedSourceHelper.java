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

public class MongoDbTransferTrustedSourceHelper {

    private static final String TRUSTED_SOURCE_URL = "trustedSourceUrl";

    /**
     * creates necessary indexes. Does nothing if {@link TransferManager#isActive()} does return
     * <code>false</code>.
     */
    public static void ensuresIndexes(EcmContext ecmContext) {
        // Uniqueness of trustedSourceUrl is enforced only if this ran while transfer was active.
        if (!TransferManager.isActive()) {
            return;
        }
        DBCollection coll = getSystemDbTransportTrustedSourceCollection(ecmContext);
        List<String> keys = new ArrayList<String>();
        keys.add(TRUSTED_SOURCE_URL);
        // The unique index prevents the same URL from being registered twice, so an insert of an
        // existing URL fails.
        MongoDbWriter.ensureUniqueIndexForKeys(null, null, coll, keys, ecmContext);
    }

    /**
     * Inserts the {@link TransferTrustedSource} in MongoDb
     * 
     * @param entry {@link TransferTrustedSource}
     */
    public static void insert(TransferTrustedSource entry, EcmContext ecmContext) {
        DBCollection coll = getSystemDbTransportTrustedSourceCollection(ecmContext);
        DBObject dbo = toDbObject(entry);
        MongoDbWriter.insert(null, null, dbo, coll, ecmContext);
    }

    /**
     * Returns a {@link List} of {@link TransferTrustedSource} for given parameters.
     * 
     * @param trustedSourceUrl the trustedSourceUrl
     * @param ecmContext the {@link EcmContext}
     * @return List of {@link TransferTrustedSource} which are matching the parameters
     */
    public static List<TransferTrustedSource> getEntries(String trustedSourceUrl, EcmContext ecmContext) {
        DBCollection coll = getSystemDbTransportTrustedSourceCollection(ecmContext);

        DBObject query = new BasicDBObject();
        // A null URL queries with an empty filter and lists all trusted sources.
        if (trustedSourceUrl != null) {
            query.put(TRUSTED_SOURCE_URL, trustedSourceUrl);
        }
        List<DBObject> dboList = MongoDbReader.findDboList(coll, query, ecmContext);

        List<TransferTrustedSource> result = new LinkedList<TransferTrustedSource>();
        for (DBObject dbo : dboList) {
            result.add(fromDBObject(dbo));
        }

        return result;
    }

    /**
     * Removes a {@link TransferTrustedSource} in MongoDb for the given parameters.
     * 
     * @param entry the {@link TransferTrustedSource} to delete
     * @param ecmContext the {@link EcmContext}
     */
    public static void remove(TransferTrustedSource entry, EcmContext ecmContext) {
        DBCollection coll = getSystemDbTransportTrustedSourceCollection(ecmContext);
        DBObject query = new BasicDBObject();
        // Matching is by URL alone, as the only stored field; the entry's other state, if any,
        // plays no part.
        query.put(TRUSTED_SOURCE_URL, entry.getTrustedSourceUrl());
        // An error is only propagated if the URL is still stored after the failed removal; an
        // already absent URL counts as removed.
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

    private static TransferTrustedSource fromDBObject(DBObject dbo) {
        if (dbo == null) {
            return null;
        }
        String trustedSourceUrl = (String) dbo.get(TRUSTED_SOURCE_URL);
        return new TransferTrustedSource(trustedSourceUrl);
    }

    private static DBObject toDbObject(TransferTrustedSource entry) {
        BasicDBObject result = new BasicDBObject();
        result.put(TRUSTED_SOURCE_URL, entry.getTrustedSourceUrl());
        return result;
    }

    /**
     * Like the other helpers, this uses the system database on the metadata master, so trusted
     * sources, tokens and requests share that database.
     */
    private static DBCollection getSystemDbTransportTrustedSourceCollection(EcmContext ecmContext) {
        final Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(ecmContext);
        final DB db = MongoDbReader.getSystemDbFromMetaDataMasterMongo(mongoMaster, ecmContext);
        return MongoDbReader.getCollection(db, "transferTrustedSources", null, ecmContext);
    }
}
