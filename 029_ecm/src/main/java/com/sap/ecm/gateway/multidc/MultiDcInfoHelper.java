/*
 * Reads and writes the one multi-DC record kept in the multiDcInfo collection of the system
 * database on the metadata master Mongo. Every written document carries the identifier
 * MultiDcInfo. When multi-DC is active, ensuresIndexes puts a unique index on that field. The
 * update methods read the current record, copy it with one flag changed and a fresh modification
 * time, and write it back to the document matched by identifier. toDbObject and fromDBObject map
 * between MultiDcInfo and its document: they leave out null strings and false flags, and read
 * missing ones back as null or false.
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

import java.util.ArrayList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

class MultiDcInfoHelper {

    private static final String IDENTIFIER = "identifier";
    private static final String MULTI_DC_INFO = "MultiDcInfo";
    private static final String START_DATE = "startDate";
    private static final String MODIFICATION_DATE = "modificationDate";
    private static final String CONNECTION_INFO_1 = "connectionInfo1";
    private static final String CONNECTION_INFO_2 = "connectionInfo2";
    private static final String ZONE = "zone";
    private static final String URL = "url";
    private static final String PROXY_HOST = "proxyHost";
    private static final String PROXY_PORT = "proxyPort";
    private static final String INTERRUPTED = "interrupted";
    private static final String DIRECT_REPLICATION_INTERRUPTED = "directReplicationInterrupted";

    static void ensuresIndexes(EcmContext context) {
        // Skipped when multi-DC is not active, so no index is created on such systems.
        if (!MultiDcManager.isActive()) {
            return;
        }
        DBCollection coll = getSystemDbMultiDcInfoCollection(context);
        List<String> keys = new ArrayList<>();
        keys.add(IDENTIFIER);
        MongoDbWriter.ensureUniqueIndexForKeys(null, null, coll, keys, context);
    }

    /**
     * Writes a new document; once the identifier index exists, a second record with the same
     * identifier is rejected.
     */
    static void insert(MultiDcInfo entry, EcmContext context) {
        DBCollection coll = getSystemDbMultiDcInfoCollection(context);
        DBObject dbo = toDbObject(entry);
        MongoDbWriter.insert(null, null, dbo, coll, context);
    }

    /**
     * Looks the stored record up only by identifier and writes the document built from newEntry,
     * so the values held in oldEntry play no part in the match.
     */
    private static MultiDcInfo update(MultiDcInfo oldEntry, MultiDcInfo newEntry, EcmContext context) {
        DBCollection coll = getSystemDbMultiDcInfoCollection(context);
        DBObject query = new BasicDBObject();
        query.put(IDENTIFIER, MULTI_DC_INFO);
        DBObject dbo = toDbObject(newEntry);
        MongoDbWriter.update(null, null, coll, "updateInterrupted", dbo, query, 1, false, context);
        return newEntry;
    }

    static void updateInterrupted(boolean interrupted, EcmContext context) {
        // Reads straight from the database, not through MultiDcInfoCache, so the copy starts from
        // the stored state. A missing record fails the call with a CmisRuntimeException.
        MultiDcInfo oldEntry = getEntry(context);
        if (oldEntry == null) {
            throw new CmisRuntimeException("Multi DC is not started");
        }
        // Every field except interrupted and modificationDate is carried over. For example, an
        // entry with startDate 1000 keeps 1000, while modificationDate becomes the current clock.
        MultiDcInfo newEntry = new MultiDcInfo(oldEntry.getConnectionInfo1(), oldEntry.getConnectionInfo2(), interrupted, oldEntry.isDirectReplicationInterrupted(), oldEntry.getStartDate(), System.currentTimeMillis());
        update(oldEntry, newEntry, context);
    }

    static void updateDirectReplicationInterrupted(boolean directReplicationInterrupted, EcmContext context) {
        MultiDcInfo oldEntry = getEntry(context);
        if (oldEntry == null) {
            throw new CmisRuntimeException("Multi DC is not started");
        }
        // Same copy as in updateInterrupted, except that here only directReplicationInterrupted
        // takes the new value.
        MultiDcInfo newEntry = new MultiDcInfo(oldEntry.getConnectionInfo1(), oldEntry.getConnectionInfo2(), oldEntry.isInterrupted(), directReplicationInterrupted, oldEntry.getStartDate(), System.currentTimeMillis());
        update(oldEntry, newEntry, context);
    }

    static MultiDcInfo getEntry(EcmContext context) {
        DBCollection coll = getSystemDbMultiDcInfoCollection(context);
        // No filter is passed, so the result is whichever document the reader returns; a null
        // result becomes a null MultiDcInfo.
        DBObject dbo = MongoDbReader.findOne(coll, context);
        return fromDBObject(dbo);
    }

    static void remove(EcmContext context) {
        DBCollection coll = getSystemDbMultiDcInfoCollection(context);
        DBObject query = new BasicDBObject();
        // The empty query names no identifier, so whichever document it matches is the one
        // removed.
        MongoDbWriter.removeOneWithCheck(null, null, coll, query, context);
    }

    private static MultiDcInfo fromDBObject(DBObject dbo) {
        if (dbo == null) {
            return null;
        }
        // Missing dates read as 0 and missing flags as false, mirroring what toDbObject leaves
        // out.
        long startDate = toLong(dbo.get(START_DATE));
        long modificationDate = toLong(dbo.get(MODIFICATION_DATE));
        // The cast expects the connection infos to be stored as embedded documents; an absent one
        // stays null.
        DBObject connectionDbo1 = (DBObject) dbo.get(CONNECTION_INFO_1);
        DBObject connectionDbo2 = (DBObject) dbo.get(CONNECTION_INFO_2);
        MultiDcConnectionInfo connectionInfo1 = connectionInfoFromDBObject(connectionDbo1);
        MultiDcConnectionInfo connectionInfo2 = connectionInfoFromDBObject(connectionDbo2);
        boolean interrupted = toBoolean(dbo.get(INTERRUPTED));
        boolean directReplicationInterrupted = toBoolean(dbo.get(DIRECT_REPLICATION_INTERRUPTED));
        return new MultiDcInfo(connectionInfo1, connectionInfo2, interrupted, directReplicationInterrupted, startDate, modificationDate);
    }

    private static MultiDcConnectionInfo connectionInfoFromDBObject(DBObject dbo) {
        if (dbo == null) {
            return null;
        }
        String zone = (String) dbo.get(ZONE);
        String url = (String) dbo.get(URL);
        String proxyHost = (String) dbo.get(PROXY_HOST);
        String proxyPort = (String) dbo.get(PROXY_PORT);
        return new MultiDcConnectionInfo(zone, url, proxyHost, proxyPort);
    }

    private static DBObject toDbObject(MultiDcInfo entry) {
        BasicDBObject dbo = new BasicDBObject();
        dbo.put(IDENTIFIER, MULTI_DC_INFO);
        dbo.put(START_DATE, entry.getStartDate());
        dbo.put(MODIFICATION_DATE, entry.getModificationDate());
        // connectionInfoToDbObject dereferences its argument, so an entry passed here needs both
        // connection infos set.
        dbo.put(CONNECTION_INFO_1, connectionInfoToDbObject(entry.getConnectionInfo1()));
        dbo.put(CONNECTION_INFO_2, connectionInfoToDbObject(entry.getConnectionInfo2()));
        // False flags are left out rather than stored, so these keys appear only while a flag is
        // set. fromDBObject turns their absence back into false.
        putIfTrue(dbo, INTERRUPTED, entry.isInterrupted());
        putIfTrue(dbo, DIRECT_REPLICATION_INTERRUPTED, entry.isDirectReplicationInterrupted());
        return dbo;
    }

    private static DBObject connectionInfoToDbObject(MultiDcConnectionInfo connectionInfo) {
        BasicDBObject dbo = new BasicDBObject();
        put(dbo, ZONE, connectionInfo.getZone());
        put(dbo, URL, connectionInfo.getUrl());
        put(dbo, PROXY_HOST, connectionInfo.getProxyHost());
        put(dbo, PROXY_PORT, connectionInfo.getProxyPort());
        return dbo;
    }

    /**
     * Null values are dropped. For example, a connection without a proxy stores only zone and url,
     * and connectionInfoFromDBObject reads the missing keys back as null.
     */
    private static void put(BasicDBObject dbo, String key, Object value) {
        if (value != null) {
            dbo.put(key, value);
        }
    }

    private static void putIfTrue(BasicDBObject dbo, String key, boolean value) {
        if (value) {
            dbo.put(key, value);
        }
    }

    private static boolean toBoolean(Object value) {
        // Null means absent and maps to false; any stored value must be a Boolean or the cast
        // fails.
        return value == null ? false : (Boolean) value;
    }

    private static long toLong(Object value) {
        // The unboxing cast needs a stored Long; an absent value gives 0.
        return value == null ? 0 : (long) value;
    }

    /**
     * Resolved on every call from the metadata master Mongo, so each helper method works against
     * the master's system database.
     */
    private static DBCollection getSystemDbMultiDcInfoCollection(EcmContext context) {
        Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
        DB db = MongoDbReader.getSystemDbFromMetaDataMasterMongo(mongoMaster, context);
        return MongoDbReader.getCollection(db, "multiDcInfo", null, context);
    }

}
