/*
 * Runs MongoDB reads, writes and index builds for a cluster context, fetching the client from
 * ClusterGroupRepoMongoClients on every call instead of holding it here. Every write, including
 * index creation, first passes EcmServerTime.checkWriteAllowed. Invalid-context failures are
 * wrapped in CmisRuntimeException. Other runtime errors are rethrown unchanged, and unless they
 * are duplicate-key errors or caused by an invalid context, the context's connection is dropped
 * first. waitForReplication polls replSetGetStatus every 100 ms until the slowest usable member's
 * optime is more than 30 seconds past the moment polling began, and aborts if the client's server
 * address changes meanwhile.
 */
package com.sap.ecm.gateway.clustergrouprepo.mongo;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.CommandResult;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DuplicateKeyException;
import com.mongodb.ServerAddress;
import com.mongodb.WriteResult;
import com.sap.ecm.gateway.clustergrouprepo.ClusterGroupRepoLocalEntry;
import com.sap.ecm.gateway.clustergrouprepo.transport.ClusterGroupRepoTransportEntryHelper;
import com.sap.ecm.gateway.commons.mongobasic.Member;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.server.internal.EcmServerTime;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

public class ClusterGroupRepoMongoDb {

    /**
     * Margin in milliseconds that a timestamp must lie behind the oldest member optime to count as
     * durable. For example, with an oldest optime of 1,000,000 ms only timestamps below 970,000 ms
     * pass.
     */
    public static final long BUFFER_FOR_DURABILITY = 30 * 1000; // 30 seconds

    /**
     * Sentinel meaning "cannot rely on the data"; since isDurable subtracts the buffer from it, no
     * current timestamp is ever durable against it.
     */
    private static final long OLDEST_TIMESTAMP = -1;

    private static final String MEMBERS = "members";

    /**
     * Admin command whose reply lists the replica set members, with their state and optime, under
     * "members".
     */
    private static final String REPL_SET_GET_STATUS = "replSetGetStatus";

    // =============================================================================================
    // Read Operations
    // =============================================================================================

    public static DBObject findOne(
            ClusterGroupRepoMongoData mongoData,
            String dbName,
            String collName,
            DBObject query,
            ClusterGroupRepoContext clusterContext) {

        // Returns the first document matching the query, or null when none matches.
        try {
            DBCollection collection = getCollection(mongoData, dbName, collName, clusterContext);

            return collection.findOne(query);
        }
        catch (ClusterGroupRepoInvalidContextException e) {
            // An invalid context is a caller problem, so it is wrapped without touching the cached
            // connection.
            throw new CmisRuntimeException(e.getMessage(), e);
        }
        catch (RuntimeException e) {
            // The helper hands back the same exception, so the original type and stack reach the
            // caller.
            throw handleRuntimeExeption(e, clusterContext);
        }
    }

    /**
     * Returns every match as a new list, capped at maxItems when that is not null, and an empty
     * list when nothing matches; no projection, sort, hint, time limit or skip is applied.
     */
    public static List<DBObject> find(
            ClusterGroupRepoMongoData mongoData,
            String dbName,
            String collName,
            DBObject query,
            Integer maxItems,
            ClusterGroupRepoContext clusterContext) {

        try {

            DBCollection collection = getCollection(mongoData, dbName, collName, clusterContext);

            DBObject keys = null;
            DBObject sortBy = null;
            String mongoIndexHint = null;
            // -1 keeps maxTime unset, because getCursor only applies values above 1.
            int socketTimeout = -1;
            Integer skipCount = null;

            DBCursor cursor = getCursor(collection, query, keys, sortBy, mongoIndexHint, socketTimeout, skipCount, maxItems);

            List<DBObject> result = new LinkedList<DBObject>();

            if (cursor != null) {
                for (DBObject dbObject : cursor) {
                    result.add(dbObject);
                }
                // Closing after full iteration releases the server-side cursor.
                cursor.close();
                return result;
            }
            return result;

        }
        catch (ClusterGroupRepoInvalidContextException e) {
            throw new CmisRuntimeException(e.getMessage(), e);
        }
        catch (RuntimeException e) {
            throw handleRuntimeExeption(e, clusterContext);
        }
    }

    // =============================================================================================
    // Write Operations
    // =============================================================================================

    public static void insert(
            ClusterGroupRepoMongoData mongoData,
            String dbName,
            String collName,
            DBObject dbo,
            ClusterGroupRepoContext clusterContext) {

        // The write check runs before any connection is fetched, so a refused write never reaches
        // the database.
        checkWriteOperation();

        try {
            DBCollection collection = getCollection(mongoData, dbName, collName, clusterContext);

            collection.insert(dbo);
        }
        catch (ClusterGroupRepoInvalidContextException e) {
            throw new CmisRuntimeException(e.getMessage(), e);
        }
        catch (RuntimeException e) {
            throw handleRuntimeExeption(e, clusterContext);
        }
    }

    public static void update(
            ClusterGroupRepoMongoData mongoData,
            String dbName,
            String collName,
            DBObject query,
            DBObject newDbo,
            boolean checkIfModified,
            ClusterGroupRepoContext clusterContext) {

        checkWriteOperation();

        WriteResult writeResult = null;

        try {

            DBCollection collection = getCollection(mongoData, dbName, collName, clusterContext);

            // No upsert and no multi-update: at most the first matching document is changed, so
            // getN is 0 or 1.
            writeResult = collection.update(query, newDbo, false, false);

        }
        catch (ClusterGroupRepoInvalidContextException e) {
            throw new CmisRuntimeException(e.getMessage(), e);
        }
        catch (RuntimeException e) {
            throw handleRuntimeExeption(e, clusterContext);
        }

        // writeResult is set here, because any exception in the try block has already been
        // rethrown.
        if (checkIfModified) {
            int n = writeResult.getN();
            if (n != 1) {
                throw new CmisRuntimeException("update failed");
            }
        }

    }

    /**
     * Removes every document matching the query; with checkIfRemoved, exactly one must have been
     * removed.
     */
    public static void remove(
            ClusterGroupRepoMongoData mongoData,
            String dbName,
            String collName,
            DBObject query,
            boolean checkIfRemoved,
            ClusterGroupRepoContext clusterContext) {

        checkWriteOperation();

        WriteResult writeResult = null;
        try {

            DBCollection collection = getCollection(mongoData, dbName, collName, clusterContext);

            writeResult = collection.remove(query);

        }
        catch (ClusterGroupRepoInvalidContextException e) {
            throw new CmisRuntimeException(e.getMessage(), e);
        }
        catch (RuntimeException e) {
            throw handleRuntimeExeption(e, clusterContext);
        }

        // The check runs after the removal, so a query matching two documents deletes both and
        // then throws.
        if (checkIfRemoved) {

            int n = writeResult.getN();
            if (n != 1) {
                throw new CmisRuntimeException("update failed");
            }
        }

    }

    // =============================================================================================
    // Index Operations
    // =============================================================================================

    public static void ensureUniqueSparseIndexForKey(
            ClusterGroupRepoMongoData mongoData,
            String dbName,
            String collName,
            String key,
            ClusterGroupRepoContext clusterContext) {

        ArrayList<String> keys = new ArrayList<String>();
        keys.add(key);

        // Unique plus sparse rejects duplicate values among documents that have the key, while any
        // number of documents may lack it.
        ensureIndexForKeys(mongoData, dbName, collName, keys, true, true, clusterContext);
    }

    public static void ensureUniqueSparseIndexForKeys(
            ClusterGroupRepoMongoData mongoData,
            String dbName,
            String collName,
            List<String> keys,
            ClusterGroupRepoContext clusterContext) {

        ensureIndexForKeys(mongoData, dbName, collName, keys, true, true, clusterContext);
    }

    public static void ensureUniqueIndexForKey(
            ClusterGroupRepoMongoData mongoData,
            String dbName,
            String collName,
            String key,
            ClusterGroupRepoContext clusterContext) {

        ArrayList<String> keys = new ArrayList<String>();
        keys.add(key);

        ensureIndexForKeys(mongoData, dbName, collName, keys, true, false, clusterContext);
    }

    public static void ensureUniqueIndexForKeys(
            ClusterGroupRepoMongoData mongoData,
            String dbName,
            String collName,
            List<String> keys,
            ClusterGroupRepoContext clusterContext) {

        ensureIndexForKeys(mongoData, dbName, collName, keys, true, false, clusterContext);
    }

    /**
     * Builds a plain ascending index with neither the unique nor the sparse option; this ArrayList
     * overload differs from the private List variant only by its shorter parameter list.
     */
    public static void ensureIndexForKeys(
            ClusterGroupRepoMongoData mongoData,
            String dbName,
            String collName,
            ArrayList<String> keys,
            ClusterGroupRepoContext clusterContext) {

        ensureIndexForKeys(mongoData, dbName, collName, keys, false, false, clusterContext);
    }

    public static void ensureIndexForKey(
            ClusterGroupRepoMongoData mongoData,
            String dbName,
            String collName,
            String key,
            ClusterGroupRepoContext clusterContext) {

        ArrayList<String> keys = new ArrayList<String>();
        keys.add(key);

        ensureIndexForKeys(mongoData, dbName, collName, keys, false, false, clusterContext);
    }

    // =============================================================================================
    // Private implementions
    // =============================================================================================

    private static void ensureIndexForKeys(
            ClusterGroupRepoMongoData mongoData,
            String dbName,
            String collName,
            List<String> keys,
            boolean unique,
            boolean sparse,
            ClusterGroupRepoContext clusterContext) {

        // Index creation counts as a write, so it is subject to the same write check as insert,
        // update and remove.
        checkWriteOperation();

        try {

            DBCollection collection = getCollection(mongoData, dbName, collName, clusterContext);

            DBObject options = new BasicDBObject();
            // A background build lets other operations on the collection go on while the index is
            // built.
            options.put("background", Boolean.TRUE);

            if (unique) {
                options.put("unique", Boolean.TRUE);
            }

            if (sparse) {
                options.put("sparse", Boolean.TRUE);
            }

            DBObject indexKeys = new BasicDBObject();
            // Each key gets ascending order, and compound key order follows list order: ["a","b"]
            // gives {a:1, b:1}.
            for (String key : keys) {
                indexKeys.put(key, Integer.valueOf(1));
            }

            // An existing index with the same keys and options is left as it is.
            collection.createIndex(indexKeys, options);
        }
        catch (ClusterGroupRepoInvalidContextException e) {
            throw new CmisRuntimeException(e.getMessage(), e);
        }
        catch (RuntimeException e) {
            throw handleRuntimeExeption(e, clusterContext);
        }
    }

    /**
     * Any exception thrown by the check propagates before a collection is resolved.
     */
    private static void checkWriteOperation() {

        EcmServerTime.checkWriteAllowed();
    }

    /**
     * If the cause of a {@link RuntimeException} is a {@link ClusterGroupRepoInvalidContextException}, or the exception
     * is a {@link DuplicateKeyException}, it does nothing.
     * Otherwise it removes the cachedClient in order to trigger a new connect to the database.
     */
    private static RuntimeException handleRuntimeExeption(RuntimeException e, ClusterGroupRepoContext clusterContext) {

        // Only the direct cause is inspected; a deeper invalid-context cause still leads to
        // dropping the connection.
        Throwable cause = e.getCause();
        if (cause != null) {

            if (cause instanceof ClusterGroupRepoInvalidContextException) {

                return e;

            }
        }

        // A duplicate key error is a server reply to a valid request, so the connection is kept.
        if (e instanceof com.mongodb.DuplicateKeyException) {

            return e;

        }

        // close the connection because usually the connection is broken
        ClusterGroupRepoMongoClients.removeConnection(clusterContext);

        // The caller throws the returned object, so the method always hands back the exception it
        // received.
        return e;
    }

    // ===============================================================================================
    // DB Connections
    // ===============================================================================================

    private static DBCollection getCollection(
            ClusterGroupRepoMongoData mongoData,
            String dbName,
            String collName,
            ClusterGroupRepoContext clusterContext)
            throws ClusterGroupRepoInvalidContextException {

        // The collection is resolved per operation, so each call goes through
        // ClusterGroupRepoMongoClients for the current client.
        DB landscapeDb = getDb(mongoData, dbName, clusterContext);
        return landscapeDb.getCollection(collName);
    }

    private static DB getDb(ClusterGroupRepoMongoData mongoData, String dbName, ClusterGroupRepoContext clusterContext)
            throws ClusterGroupRepoInvalidContextException {

        MongoClientWrapper mongoClientWrapper = ClusterGroupRepoMongoClients.getMongoClientWrapper(mongoData, clusterContext);

        return mongoClientWrapper.getMongoClient().getDB(dbName);
    }

    private static DB getAdminDb(ClusterGroupRepoMongoData mongoData, ClusterGroupRepoContext clusterContext)
            throws ClusterGroupRepoInvalidContextException {

        MongoClientWrapper mongoClientWrapper = ClusterGroupRepoMongoClients.getMongoClientWrapper(mongoData, clusterContext);

        // replSetGetStatus is an admin command and must run against the admin database.
        return mongoClientWrapper.getMongoClient().getDB("admin");
    }

    // ========================================================================================
    // get DBCursors
    // ========================================================================================

    private static DBCursor getCursor(
            DBCollection coll,
            DBObject query,
            DBObject keys,
            DBObject sortBy,
            String mongoIndexHint,
            int socketTimeout,
            Integer skipCount,
            Integer maxItems) {

        // Builds a cursor step by step, applying each option only when it is set.
        DBCursor cursor = null;

        // A null query reads the whole collection, and keys are then ignored.
        if (query != null) {
            if (keys == null) {
                cursor = coll.find(query);
            }
            else {
                cursor = coll.find(query, keys);
            }

        }
        else {
            cursor = coll.find();
        }

        if (sortBy != null) {
            cursor = cursor.sort(sortBy);
        }

        if (mongoIndexHint != null) {
            cursor = cursor.hint(mongoIndexHint);
        }

        // Only values above 1 become a server time limit in milliseconds; 0, 1 and -1 leave the
        // query unlimited.
        if (socketTimeout > 1) {
            cursor = cursor.maxTime(socketTimeout, TimeUnit.MILLISECONDS);
        }

        // The server applies skip before limit whatever the call order, so skip 10 with limit 5
        // returns matches 11 to 15.
        if (skipCount != null) {
            cursor = cursor.skip(skipCount);
        }
        if (maxItems != null) {
            cursor = cursor.limit(maxItems);
        }

        return cursor;
    }

    /**
     * First confirms the client still points at the same server (host and port), then asks the
     * replica set for member status and judges the timestamp against it.
     */
    private static boolean isDurable(
            ClusterGroupRepoMongoData mongoData,
            long timeStamp,
            ServerAddress masterAddressBefore,
            ClusterGroupRepoContext clusterContext)
            throws ClusterGroupRepoInvalidContextException {

        if (masterAddressBefore != null) {
            ServerAddress currentMaster = getAddress(mongoData, clusterContext);
            // A null address or any host or port difference throws instead of waiting, since the
            // timestamp was taken against the earlier server.
            if (currentMaster == null || !masterAddressBefore.getHost().equals(currentMaster.getHost()) || masterAddressBefore.getPort() != currentMaster.getPort()) {
                throw new CmisRuntimeException("master changed");
            }
        }

        DB adminDb = getAdminDb(mongoData, clusterContext);

        CommandResult result = adminDb.command(REPL_SET_GET_STATUS);

        // If the reply has no member list, the helper uses the current time, so the check passes
        // only once 30 seconds have elapsed since the timestamp.
        BasicDBList member = (BasicDBList) result.get(MEMBERS);
        return isDurable(member, timeStamp);

    }

    /**
     * True only when the timestamp is strictly more than 30 seconds older than the oldest usable
     * optime. With an oldest optime of 1,000,000 ms, 960,000 gives true and 975,000 gives false.
     */
    public static boolean isDurable(BasicDBList member, long timeStampInMillis) {

        Long timeOfLatestServerInMillis = getTimeOfLatestServerInMillis(member);

        if (timeStampInMillis < timeOfLatestServerInMillis - BUFFER_FOR_DURABILITY) {
            return true;
        }
        else {
            return false;
        }

    }

    /**
     * Returns the smallest optime in milliseconds among members in state 1 or 2, or -1 if any
     * member is in another state or none is in state 1. It returns the current time when the list
     * is null.
     */
    private static Long getTimeOfLatestServerInMillis(BasicDBList member) {

        // Starting from the current time caps the result at the moment of the call, even if a
        // member reports a later optime.
        long currentTime = Long.valueOf(System.currentTimeMillis());
        if (member == null) {
            return currentTime;
        }
        boolean masterAvailable = false;

        long oldestTimestamp = currentTime;

        for (int i = 0; i < member.size(); i++) {
            DBObject nextMember = (DBObject) member.get(i);
            int state = (Integer) nextMember.get("state");
            // In replica set status, state 1 is primary and state 2 is secondary.
            if (state == 1) {
                masterAvailable = true;
            }

            if (state == 1 || state == 2) {
                long nextTimeInMillis = getTimeInMilliSeconds(nextMember);
                // A member with no optime yields -1 here, which then becomes the minimum. For
                // example, members at 1000 s and 990 s give 990,000 ms.
                if (nextTimeInMillis < oldestTimestamp) {
                    oldestTimestamp = nextTimeInMillis;
                }

            }
            else {
                // state must be 1 or 2. Otherwise one cannot relay on data
                oldestTimestamp = OLDEST_TIMESTAMP;
            }

        }

        if (!masterAvailable) {
            // no Master
            return OLDEST_TIMESTAMP;
        }
        else {
            return oldestTimestamp;
        }

    }

    /**
     * Converts the member optime from seconds to milliseconds, or returns -1 when the optime is
     * absent.
     */
    private static long getTimeInMilliSeconds(DBObject nextMember) {
        long timeInMillis = OLDEST_TIMESTAMP;

        Integer tmpTime = Member.getOptTimeInSeconds(nextMember);
        if (tmpTime != null) {
            // The long factor keeps the product from overflowing int: 3,000,000 s gives
            // 3,000,000,000 ms, above Integer.MAX_VALUE.
            timeInMillis = tmpTime * 1000L;
        }
        return timeInMillis;
    }

    private static ServerAddress getAddress(ClusterGroupRepoMongoData mongoData, ClusterGroupRepoContext clusterContext)
            throws ClusterGroupRepoInvalidContextException {

        MongoClientWrapper mongoClientWrapper = ClusterGroupRepoMongoClients.getMongoClientWrapper(mongoData, clusterContext);

        // The server address the client currently reports; waitForReplication compares it before
        // and during polling.
        return mongoClientWrapper.getMongoClient().getAddress();
    }

    /**
     * Blocks until the replica set is judged durable for the current time, or until an exception
     * ends the loop. Runtime errors here are not passed through handleRuntimeExeption, so the
     * connection is not dropped.
     */
    public static void waitForReplication(ClusterGroupRepoMongoData mongoData, ClusterGroupRepoContext clusterContext) {

        try {

            ServerAddress masterAddressBefore = getAddress(mongoData, clusterContext);
            if (masterAddressBefore == null) {
                throw new CmisRuntimeException("no master available");
            }

            // The reference time is taken after the address check, and each poll compares member
            // optimes against it.
            long timeAfterInsert = System.currentTimeMillis();

            // Each iteration re-runs the address comparison and replSetGetStatus, so a server
            // change is caught between polls.
            while (!isDurable(mongoData, timeAfterInsert, masterAddressBefore, clusterContext)) {
                EcmUtils.sleep(100);
            }
        }

        catch (ClusterGroupRepoInvalidContextException e) {
            throw new CmisRuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Exposes the context's client wrapper directly, wrapping an invalid-context error like the
     * data operations do.
     */
    public static MongoClientWrapper getMongoClientForTesting(ClusterGroupRepoMongoData mongoData, ClusterGroupRepoContext clusterContext) {
        try {
            return ClusterGroupRepoMongoClients.getMongoClientWrapper(mongoData, clusterContext);
        }
        catch (ClusterGroupRepoInvalidContextException e) {
            throw new CmisRuntimeException(e.getMessage(), e);
        }
    }

    // ===============================================================================================
    // Return Contexts
    // ===============================================================================================

    public static ClusterGroupRepoGlobalContext initAndGetGlobalClusterContext(ClusterGroupRepoLocalEntry localEntry) {

        // The global context is built from the mongo data of the given local entry.
        MongoClientWrapper mongoClientWrapper = ClusterGroupRepoMongoClients.initAndGetClusterContext(localEntry.getMongoData());

        return new ClusterGroupRepoGlobalContext(mongoClientWrapper);

    }

    public static ClusterGroupRepoLocalContext initAndGetLocalClusterContext() {

        // Unlike the global and source contexts, the local context also keeps the mongo data it
        // was built from.
        ClusterGroupRepoMongoData localMongoData = ClusterGroupRepoMongoClients.getLocalMongoData();
        MongoClientWrapper mongoClientWrapper = ClusterGroupRepoMongoClients.initAndGetClusterContext(localMongoData);

        return new ClusterGroupRepoLocalContext(mongoClientWrapper, localMongoData);
    }

    public static ClusterGroupRepoSourceClusterContext initAndGetSourceClusterContext(ClusterGroupRepoTransportEntryHelper.ClusterGroupRepoTransportEntry transportEntry) {

        // Connects to the source cluster named in the transport entry.
        MongoClientWrapper mongoClientWrapper = ClusterGroupRepoMongoClients.initAndGetClusterContext(transportEntry.getSourceMongoData());

        return new ClusterGroupRepoSourceClusterContext(mongoClientWrapper);
    }

}
