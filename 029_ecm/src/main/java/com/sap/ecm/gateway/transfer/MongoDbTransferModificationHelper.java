/*
 * Records per-object modification entries for transfer in a modifications collection of a tenant's
 * metadata database, keyed by the tenant's collection uuid. Each entry holds an object id, an
 * optional version series id and a modification date. objectId is unique and modificationDate is
 * indexed, so getEntries can scan a date range in ascending order. update and remove match the
 * whole entry as built by toDbObject, so they expect the entry exactly as read; removeAllBefore
 * prunes by date.
 */
package com.sap.ecm.gateway.transfer;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbReader;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbSearchResults;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbWriter;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.EcmContext;

import java.math.BigInteger;
import java.util.LinkedList;
import java.util.List;

public class MongoDbTransferModificationHelper {

    private static final String VERSION_SERIES_ID = "versionSeriesId";
    private static final String OBJECT_ID = "objectId";
    private static final String MODIFICATION_DATE = "modificationDate";

    /**
     * Skipped while transfer is inactive. The unique index on objectId keeps one entry per object,
     * so inserting a second entry for the same object is rejected by the database.
     */
    public static void ensureIndexes(String repositoryId, TenantInfoMongo tenantInfo, EcmContext context) {

        if (!TransferManager.isActive())
            return;

        DBCollection coll = getModificationsCollection(tenantInfo, context);

        MongoDbWriter.ensureUniqueIndexForKey(repositoryId, tenantInfo.getCollectionUuid(), coll, OBJECT_ID, context);

        MongoDbWriter.ensureIndexForKey(repositoryId, tenantInfo.getCollectionUuid(), coll, MODIFICATION_DATE, context);
    }

    /**
     * Any RuntimeException while reaching the master, the tenant database or the collection is
     * taken as Mongo being unavailable: the master is reset through resetMaster and null is
     * returned to the caller.
     */
    private static DBCollection getModificationsCollection(TenantInfoMongo tenantInfo, EcmContext context) {

        try {
            Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);

            DB db = MongoDbReader.getDbFromMetaDataMasterMongo(mongoMaster, tenantInfo.getMetaDataDbName(), context);

            return MongoDbReader.getCollection(db, "modifications", tenantInfo.getCollectionUuid(), context);
        } catch (RuntimeException e) {
            // mongo is not available
            EcmConfigForMongoDbMaster.resetMaster(null, e, true, context);
            return null;
        }
    }

    public static void dropCollection(String repositoryId, TenantInfoMongo tenantInfo, EcmContext context) {

        DBCollection coll = getModificationsCollection(tenantInfo, context);

        MongoDbWriter.drop(repositoryId, tenantInfo, coll, context);
    }

    public static void insert(String repositoryId, TenantInfoMongo tenantInfo, TransferItem entry, EcmContext context) {

        DBCollection coll = getModificationsCollection(tenantInfo, context);

        BasicDBObject dbo = toDbObject(entry);

        MongoDbWriter.insert(repositoryId, tenantInfo.getCollectionUuid(), dbo, coll, context);
    }

    /**
     * The query is the full old entry, so the update only matches while objectId, modificationDate
     * and, if set, versionSeriesId still equal what the caller read. A null newVersionSeriesId
     * keeps the old one; for example, old (vs1, obj7, 100) with null and 250 becomes (vs1, obj7,
     * 250).
     */
    public static void update(String repositoryId, TenantInfoMongo tenantInfo, TransferItem oldEntry, String newVersionSeriesId,
            long newModificationDate, EcmContext context) {

        DBCollection coll = getModificationsCollection(tenantInfo, context);

        BasicDBObject query = toDbObject(oldEntry);

        String versionSeriesId = newVersionSeriesId != null ? newVersionSeriesId : oldEntry.getVersionSeriesId();
        TransferItem newEntry = new TransferItem(versionSeriesId, oldEntry.getObjectId(), newModificationDate);

        BasicDBObject newDbo = toDbObject(newEntry);

        MongoDbWriter.update(repositoryId, tenantInfo.getCollectionUuid(), coll, oldEntry.getObjectId(), newDbo, query, 1, context);
    }

    /**
     * Matches on objectId alone; since that key is unique there is at most one entry, and no match
     * yields null.
     */
    public static TransferItem getEntry(String repositoryId, TenantInfoMongo tenantInfo, String objectId, EcmContext context) {

        DBCollection coll = getModificationsCollection(tenantInfo, context);

        BasicDBObject query = new BasicDBObject(OBJECT_ID, objectId);

        DBObject dbo = MongoDbReader.findOne(coll, query, context);
        TransferItem result = fromDBObject(dbo);
        return result;
    }

    /**
     * Builds up to two range conditions joined by $and and sorts ascending by date; maxItems is
     * passed on to findInMongoDb. For example, from=100, includeFrom=false, to=200, includeTo=true
     * gives modificationDate > 100 and <= 200. With both bounds null, the empty query matches
     * every entry.
     */
    public static List<TransferItem> getEntries(String repositoryId, TenantInfoMongo tenantInfo, Long from,
            boolean includeFrom, Long to, boolean includeTo, BigInteger maxItems, EcmContext context) {

        DBCollection coll = getModificationsCollection(tenantInfo, context);

        List<DBObject> list = new LinkedList<DBObject>();

        if (from != null) {

            String fromOperator = includeFrom ? "$gte" : "$gt";
            list.add(new BasicDBObject(MODIFICATION_DATE, new BasicDBObject(fromOperator, from)));
        }
        if (to != null) {

            String toOperator = includeTo ? "$lte" : "$lt";
            list.add(new BasicDBObject(MODIFICATION_DATE, new BasicDBObject(toOperator, to)));
        }
        BasicDBObject query = new BasicDBObject();

        if (!list.isEmpty()) {

            query.put("$and", list);
        }

        BasicDBObject orderBy = new BasicDBObject(MODIFICATION_DATE, 1);

        MongoDbSearchResults dboList = MongoDbReader.findInMongoDb(maxItems, null, query, orderBy, coll, repositoryId,
                tenantInfo, null, null, null, context);

        LinkedList<TransferItem> result = new LinkedList<TransferItem>();

        for (DBObject dbo : dboList.getSearchResults()) {

            TransferItem modification = fromDBObject(dbo);
            result.add(modification);
        }

        return result;
    }

    /**
     * The bound is exclusive: with before=1000 an entry dated 1000 is kept and one dated 999 is
     * removed.
     */
    public static void removeAllBefore(String repositoryId, TenantInfoMongo tenantInfo, long before,
            EcmContext context) {

        DBCollection coll = getModificationsCollection(tenantInfo, context);

        BasicDBObject query = new BasicDBObject(MODIFICATION_DATE, new BasicDBObject("$lt", before));

        MongoDbWriter.removeAll(repositoryId, tenantInfo.getCollectionUuid(), coll, query, context);
    }

    /**
     * The query is the whole entry, so only an unchanged record is removed; one whose date update
     * has since moved no longer matches.
     */
    public static void remove(String repositoryId, TenantInfoMongo tenantInfo, TransferItem entry,
            EcmContext context) {

        DBCollection coll = getModificationsCollection(tenantInfo, context);

        BasicDBObject query = toDbObject(entry);

        try {
            MongoDbWriter.removeOneWithCheck(repositoryId, tenantInfo.getCollectionUuid(), coll, query, context);
        } catch (RuntimeException e) {
            // the entry may already have been removed by a parallel deletion
            DBObject findOne = MongoDbReader.findOne(coll, query, context);
            // Absence counts as success; an entry that is still present means the removal truly
            // failed, so the original exception propagates.
            if (findOne == null)
                return;

            throw e;
        }

    }

    private static TransferItem fromDBObject(DBObject dbo) {

        if (dbo == null)
            return null;

        String versionSeriesId = (String) dbo.get(VERSION_SERIES_ID);

        String objectId = (String) dbo.get(OBJECT_ID);

        // Unboxes the stored Long directly, so every entry is expected to carry a modification
        // date, as toDbObject always writes one.
        long modificationDate = (Long) dbo.get(MODIFICATION_DATE);

        TransferItem result = new TransferItem(versionSeriesId, objectId, modificationDate);
        return result;
    }

    /**
     * versionSeriesId is left out when null, which also makes queries built from such an entry
     * ignore that field.
     */
    private static BasicDBObject toDbObject(TransferItem entry) {

        BasicDBObject result = new BasicDBObject();

        if (entry.getVersionSeriesId() != null)
            result.put(VERSION_SERIES_ID, entry.getVersionSeriesId());

        result.put(OBJECT_ID, entry.getObjectId());

        result.put(MODIFICATION_DATE, entry.getModificationDate());

        return result;
    }

}
