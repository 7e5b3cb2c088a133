/*
 * Stores, looks up, counts and removes records that each tie a zone, a content DB name and a
 * content id to a creation time, in the "multiDcUnfinished" collection of the system DB reached
 * through the metadata master Mongo connection. Every public method fetches that collection
 * afresh, builds its query from the same field-name constants and converts documents through
 * toDbObject and fromDBObject. Lookups must name fields as a prefix of zone, contentDbName,
 * contentId, and removal by content DB name repeats until no match is counted.
 */
package com.sap.ecm.gateway.multidc;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbReader;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbWriter;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Tracer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;

/* Keeps unfinished multi DC entries per zone, content DB name and content id
 *  in the system DB collection "multiDcUnfinished".
 */

public class MultiDcUnfinishedHelper {

    /**
     * These document field names are shared by writes, queries, the sort key and the index key
     * list, so renaming one changes the stored format.
     */
    private final static String ZONE = "zone";

    private final static String CONTENT_DB_NAME = "contentDbName";
    private final static String CONTENT_ID = "contentId";
    private final static String CREATION_TIME = "creationTime";

    private static Logger logger = Logger.getLogger(MultiDcUnfinishedHelper.class);

    /**
     * Does nothing unless MultiDcManager reports multi DC as active; otherwise it hands the three
     * key fields, in zone, contentDbName, contentId order, to ensureUniqueIndexForKeys.
     */
    public static void ensuresIndexes(EcmContext context) {
        if (!MultiDcManager.isActive()) {
            return;
        }
        DBCollection coll = getSystemDbMultiDcUnfinishedCollection(context);
        List<String> keys = new ArrayList<String>();
        keys.add(ZONE);
        keys.add(CONTENT_DB_NAME);
        keys.add(CONTENT_ID);
        MongoDbWriter.ensureUniqueIndexForKeys(null, null, coll, keys, context);
    }

    /**
     * Builds the entry with the three-argument constructor, so its creation time comes from that
     * constructor, and returns the same object that was written.
     */
    public static MultiDcUnfinished insert(String zone, String contentDbName, String contentId, EcmContext context) {
        DBCollection coll = getSystemDbMultiDcUnfinishedCollection(context);
        MultiDcUnfinished entry = new MultiDcUnfinished(zone, contentDbName, contentId);
        DBObject dbo = toDbObject(entry);
        MongoDbWriter.insert(null, null, dbo, coll, context);
        return entry;
    }

    /**
     * Every entry is converted first and then written with a single insert call.
     */
    public static void insert(List<MultiDcUnfinished> entries, EcmContext context) {
        DBCollection coll = getSystemDbMultiDcUnfinishedCollection(context);
        List<DBObject> dbos = new LinkedList<DBObject>();
        for (MultiDcUnfinished entry : entries) {
            dbos.add(toDbObject(entry));
        }
        MongoDbWriter.insert(null, null, dbos, coll, context);
    }

    public static List<MultiDcUnfinished> getEntries(String zone, String contentDbName, String contentId, EcmContext context) {
        DBCollection coll = getSystemDbMultiDcUnfinishedCollection(context);
        // Fields may only be given as a prefix of zone, contentDbName, contentId: (z, null, null)
        // and (z, d, null) pass, while (null, d, null), (z, null, c) and (null, null, c) are
        // rejected. All three null matches every entry.
        if ((zone == null && contentDbName != null) || (contentDbName == null && contentId != null)) {
            throw new CmisInvalidArgumentException("query not allowed - zone: " + zone + " - contentDbName: " + contentDbName + " - contentId: " + contentId);
        }
        DBObject query = new BasicDBObject();
        if (zone != null) {
            query.put(ZONE, zone);
        }
        if (contentDbName != null) {
            query.put(CONTENT_DB_NAME, contentDbName);
        }
        if (contentId != null) {
            query.put(CONTENT_ID, contentId);
        }
        List<DBObject> dboList = MongoDbReader.findDboList(coll, query, context);
        List<MultiDcUnfinished> entryList = new LinkedList<MultiDcUnfinished>();
        for (DBObject dbo : dboList) {
            entryList.add(fromDBObject(dbo));
        }
        return entryList;
    }

    /**
     * Returns at most maxNumber entries of one zone and content DB, sorted ascending by contentId
     * and strictly after lowerContentId; a null lowerContentId starts at the smallest id. Passing
     * the last returned contentId as the next lowerContentId continues without repeating it,
     * because $gt excludes equal ids.
     */
    public static List<MultiDcUnfinished> getEntriesAfterContentId(String zone, String contentDbName, String lowerContentId, int maxNumber, EcmContext context) {
        DBCollection coll = getSystemDbMultiDcUnfinishedCollection(context);
        if (zone == null || contentDbName == null) {
            throw new CmisInvalidArgumentException("zone or contentDbName is missing");
        }
        DBObject query = new BasicDBObject();
        query.put(ZONE, zone);
        query.put(CONTENT_DB_NAME, contentDbName);
        if (lowerContentId != null) {
            query.put(CONTENT_ID, new BasicDBObject("$gt", lowerContentId));
        }
        DBObject orderByContentId = new BasicDBObject(CONTENT_ID, Integer.valueOf(1));
        List<DBObject> dboList = MongoDbReader.findDboList(coll, query, maxNumber, orderByContentId, context);
        List<MultiDcUnfinished> entryList = new LinkedList<MultiDcUnfinished>();
        for (DBObject dbo : dboList) {
            entryList.add(fromDBObject(dbo));
        }
        return entryList;
    }

    public static boolean exists(String zone, String contentDbName, String contentId, EcmContext context) {
        // Goes through count, so it follows the same prefix rule and throws the same exception.
        if (count(zone, contentDbName, contentId, context) > 0) {
            return true;
        }
        return false;
    }

    public static long count(String zone, String contentDbName, String contentId, EcmContext context) {
        DBCollection coll = getSystemDbMultiDcUnfinishedCollection(context);
        // Same validation and query building as getEntries, but the reader returns a count instead
        // of loading documents.
        if ((zone == null && contentDbName != null) || (contentDbName == null && contentId != null)) {
            throw new CmisInvalidArgumentException("query not allowed - zone: " + zone + " - contentDbName: " + contentDbName + " - contentId: " + contentId);
        }
        DBObject query = new BasicDBObject();
        if (zone != null) {
            query.put(ZONE, zone);
        }
        if (contentDbName != null) {
            query.put(CONTENT_DB_NAME, contentDbName);
        }
        if (contentId != null) {
            query.put(CONTENT_ID, contentId);
        }
        return MongoDbReader.countDboList(coll, query, context);
    }

    public static void remove(MultiDcUnfinished entry, EcmContext context) {
        DBCollection coll = getSystemDbMultiDcUnfinishedCollection(context);
        DBObject query = new BasicDBObject();
        // Matches on all three key fields of the entry, not on its creation time.
        query.put(ZONE, entry.getZone());
        query.put(CONTENT_DB_NAME, entry.getContentDbName());
        query.put(CONTENT_ID, entry.getContentId());
        MongoDbWriter.removeOneWithCheck(null, null, coll, query, context);
    }

    public static void removeEntriesForContentDbName(String zone, String contentDbName, EcmContext context) {
        DBCollection coll = getSystemDbMultiDcUnfinishedCollection(context);
        DBObject query = new BasicDBObject();
        query.put(ZONE, zone);
        query.put(CONTENT_DB_NAME, contentDbName);

        // The loop runs only while matches remain, so with no entries no removal is issued; exists
        // gets a null contentId, so a null zone with a non-null contentDbName throws
        // CmisInvalidArgumentException here.
        int counter = 0;
        // try to remove all, at most 10 times
        while (exists(zone, contentDbName, null, context) && counter < 10) {
            MongoDbWriter.removeAll(null, null, coll, query, context);
            counter++;
        }
        // If entries still remain after ten removeAll rounds, the failure is logged and thrown
        // rather than returned silently.
        if (exists(zone, contentDbName, null, context)) {
            String message = String.format("Failed to remove unfinished entries of contentDbName: %s in zone %s", contentDbName, zone);
            Tracer.logError(logger, message, null, null, context);
            throw new CmisRuntimeException(message);
        }
    }

    // ==== FUNCTIONS ====

    private static MultiDcUnfinished fromDBObject(DBObject dbo) {
        // A null document yields a null entry; creationTime must be stored as a Long, as
        // toDbObject writes it, because it is cast and unboxed.
        if (dbo == null) {
            return null;
        }
        String zone = (String) dbo.get(ZONE);
        String contentDbName = (String) dbo.get(CONTENT_DB_NAME);
        String contentId = (String) dbo.get(CONTENT_ID);
        long creationTime = ((Long) dbo.get(CREATION_TIME)).longValue();
        return new MultiDcUnfinished(zone, contentDbName, contentId, creationTime);
    }

    private static DBObject toDbObject(MultiDcUnfinished entry) {
        BasicDBObject result = new BasicDBObject();
        result.put(ZONE, entry.getZone());
        result.put(CONTENT_DB_NAME, entry.getContentDbName());
        result.put(CONTENT_ID, entry.getContentId());
        // Boxed as Long so that the Long cast in fromDBObject reads it back.
        result.put(CREATION_TIME, Long.valueOf(entry.getCreationTime()));
        return result;
    }

    // ==== HELPER METHODS ====

    private static DBCollection getSystemDbMultiDcUnfinishedCollection(EcmContext context) {
        // Resolved again on every call from the master-only metadata Mongo; no collection handle
        // is kept in this class.
        Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
        DB db = MongoDbReader.getSystemDbFromMetaDataMasterMongo(mongoMaster, context);
        return MongoDbReader.getCollection(db, "multiDcUnfinished", null, context);
    }

}
