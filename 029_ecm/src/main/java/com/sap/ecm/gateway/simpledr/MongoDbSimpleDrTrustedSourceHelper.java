/*
 * Keeps the list of trusted-source URLs as one-field documents in the simpleDrTrustedSource
 * collection of the system database on the metadata master Mongo, and lists, inserts and removes
 * them. Each public method looks up that collection through the same private helper. Entries are
 * converted to and from documents that hold only the trustedSourceUrl field. ensuresIndexes
 * requests a unique index on that field, but only while simple DR is active. remove does not fail
 * when the entry is already gone.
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

public class MongoDbSimpleDrTrustedSourceHelper {

    /**
     * Field name shared by stored documents, queries and the index.
     */
    private static final String TRUSTED_SOURCE_URL = "trustedSourceUrl";


    public static void ensuresIndexes(EcmContext context) {
        // Returns without touching the database when simple DR is inactive, so no index is
        // requested in that state.
        if(!SimpleDrManager.isActive()) return;
        DBCollection coll = getSystemDbSimpleDrTrustedSourceCollection(context);
        List<String> keys = new ArrayList<String>();
        keys.add(TRUSTED_SOURCE_URL);
        MongoDbWriter.ensureUniqueIndexForKeys(null, null, coll, keys, context);
    }

    public static void insert(SimpleDrTrustedSource entry, EcmContext context) {
        DBCollection coll = getSystemDbSimpleDrTrustedSourceCollection(context);
        DBObject dbo = toDbObject(entry);
        MongoDbWriter.insert(null, null, dbo, coll, context);
    }

    public static List<SimpleDrTrustedSource> getEntries(String trustedSourceUrl, EcmContext context) {
        DBObject query = new BasicDBObject();
        // A null URL leaves the query empty, which matches every document, so getEntries(null,
        // context) lists all trusted sources.
        if(trustedSourceUrl != null) query.put(TRUSTED_SOURCE_URL, trustedSourceUrl);
        DBCollection coll = getSystemDbSimpleDrTrustedSourceCollection(context);
        List<DBObject> dboList = MongoDbReader.findDboList(coll, query, context);
        List<SimpleDrTrustedSource> result = new LinkedList<SimpleDrTrustedSource>();
        for(DBObject nextDbo : dboList) {
            result.add(fromDBObjectToSimpleDrAccountConfig(nextDbo));
        }
        return result;
    }


    public static void remove(SimpleDrTrustedSource entry, EcmContext context) {
        DBCollection coll = getSystemDbSimpleDrTrustedSourceCollection(context);
        DBObject query = new BasicDBObject();
        query.put(TRUSTED_SOURCE_URL, entry.getTrustedSourceUrl());
        try {
            MongoDbWriter.removeOneWithCheck(null, null, coll, query, context);
        } catch( RuntimeException e) {
            // A failed removal is rethrown only if the entry can still be found afterwards; if it
            // is already gone, for example removed in between, the exception is swallowed and
            // remove behaves as a no-op.
            DBObject findOne = MongoDbReader.findOne(coll, query, context);
            if(findOne != null) throw e;
        }
    }

    private static SimpleDrTrustedSource fromDBObjectToSimpleDrAccountConfig(DBObject dbo) {
        // Only the URL field is read, so any other fields stored in the document are ignored.
        if(dbo == null) return null;
        String trustedSourceUrl = (String)dbo.get(TRUSTED_SOURCE_URL);
        SimpleDrTrustedSource result = new SimpleDrTrustedSource(trustedSourceUrl);
        return result;
    }

    private static DBObject toDbObject(SimpleDrTrustedSource entry) {
        BasicDBObject result = new BasicDBObject();
        result.put(TRUSTED_SOURCE_URL, entry.getTrustedSourceUrl());
        return result;
    }

    private static DBCollection getSystemDbSimpleDrTrustedSourceCollection(EcmContext context) {
        // Resolves the master-only metadata connection on every call instead of keeping the
        // collection in a field.
        Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
        DB db = MongoDbReader.getSystemDbFromMetaDataMasterMongo(mongoMaster, context);
        return MongoDbReader.getCollection(db, "simpleDrTrustedSource", null, context);
    }

}
