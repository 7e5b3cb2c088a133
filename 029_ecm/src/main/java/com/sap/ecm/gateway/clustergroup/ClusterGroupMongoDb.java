/*
 * Keeps MongoDB clients for the landscape database in a static map keyed by the cluster group
 * change token, and offers find, insert, update, remove and index helpers over its collections.
 * Each helper goes through getCollection, getLandscapeDb and getInitAndCheckMongoClient. The first
 * call for a change token therefore builds and checks a client, and later calls reuse it. A client
 * is closed here only when its initial check fails; cached clients stay open in the map.
 */
package com.sap.ecm.gateway.clustergroup;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;
import com.mongodb.WriteConcern;
import com.mongodb.WriteResult;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

public class ClusterGroupMongoDb {

    public static final String LANDCAPE_DB = "LandscapeDB";

    /**
     * Shared by every thread; getInitAndCheckMongoClient reads and writes it under the class lock.
     */
    private static HashMap<String, MongoClient> changeTokenMongoClients = new HashMap<String, MongoClient>();

    /**
     * Returns the cached client for the entry's change token, or builds one. Because the method is
     * synchronized, two concurrent first calls for one token cannot both create clients.
     */
    public static synchronized MongoClient getInitAndCheckMongoClient(ClusterGroupLocalEntry localEntry) {
        MongoClient mongoClient = changeTokenMongoClients.get(localEntry.getChangeTokenForClusterGroup());
        if (mongoClient == null) {
            try {
                mongoClient = getMongoClient(localEntry.getMongoLandscapeAddresses(), localEntry.getMongoLandscapeUser(), localEntry.getMongoLandscapePassword());
                // Listing collection names forces a round trip, so an unreachable server or bad
                // credentials fail here instead of on first use.
                mongoClient.getDB(LANDCAPE_DB).getCollectionNames();
            } catch (RuntimeException e) {
                if (mongoClient != null) {
                    // A client that failed its check is closed and never cached, so the next call
                    // tries again from scratch.
                    mongoClient.close();
                }
                throw e;
            }
            changeTokenMongoClients.put(localEntry.getChangeTokenForClusterGroup(), mongoClient);
        }
        return mongoClient;
    }

    /**
     * Builds a client for a comma-separated list of host or host:port entries. A blank list throws
     * CmisInvalidArgumentException; pieces are not trimmed, so a space after a comma becomes part
     * of the host name.
     */
    private static MongoClient getMongoClient(String mongoLandscapeAddresses, String mongoLandscapeUser, String mongoLandscapePassword) {
        if (mongoLandscapeAddresses == null || mongoLandscapeAddresses.trim().isEmpty()) {
            throw new CmisInvalidArgumentException("mongoLandscapeAddresses is empty");
        }
        String[] mongoLandscapeAddressesArray = mongoLandscapeAddresses.split(",");
        List<ServerAddress> serverAddresses = new ArrayList<ServerAddress>();
        for (int i = 0; i < mongoLandscapeAddressesArray.length; i++) {
            serverAddresses.add(new ServerAddress(mongoLandscapeAddressesArray[i]));
        }
        @SuppressWarnings("deprecation")
        WriteConcern writeConcern = new WriteConcern(1, 0, false, false);
        MongoClientOptions clientOptions = getMongoClientOptions();
        MongoClient mongoClient;
        // Credentials are used only when both user and password are set; with either null, the
        // client connects without authentication.
        if (mongoLandscapeUser == null || mongoLandscapePassword == null) {
            mongoClient = new MongoClient(serverAddresses, clientOptions);
        } else {
            @SuppressWarnings("deprecation")
            MongoCredential credentials = MongoCredential.createMongoCRCredential(mongoLandscapeUser, "admin", mongoLandscapePassword.toCharArray());
            List<MongoCredential> credentialList = new ArrayList<MongoCredential>();
            credentialList.add(credentials);
            mongoClient = new MongoClient(serverAddresses, credentialList, clientOptions);
        }
        mongoClient.setWriteConcern(writeConcern);
        // Reads go to the primary, so a read right after a write sees that write.
        mongoClient.setReadPreference(ReadPreference.primary());
        return mongoClient;
    }

    private static MongoClientOptions getMongoClientOptions() {
        MongoClientOptions.Builder builder = MongoClientOptions.builder();
        // With 200 connections per host and a multiplier of 5, up to 1000 threads may wait for a
        // connection before further requests are rejected.
        builder.connectionsPerHost(200);
        builder.threadsAllowedToBlockForConnectionMultiplier(5);

        // A local run gives up connecting after 5 s instead of 60 s; reads time out after 60 s in
        // both cases.
        if (EcmConfig.runsLocal()) {
            builder.connectTimeout(5000);
            builder.socketTimeout(60000);
        } else {
            builder.connectTimeout(60000);
            builder.socketTimeout(60000);
        }
        MongoClientOptions mongoClientOptions = builder.build();
        return mongoClientOptions;

    }

    public static DBObject findOne(ClusterGroupLocalEntry localEntry, String collName, DBObject query) {
        DBCollection collection = getCollection(localEntry, collName);
        return collection.findOne(query);
    }

    /**
     * Every cursor option is left unset, so this is a plain query that returns all matching
     * documents in server order, copied into a list before the cursor is closed.
     */
    public static List<DBObject> find(ClusterGroupLocalEntry localEntry, String collName, DBObject query) {
        DBCollection collection = getCollection(localEntry, collName);
        DBObject keys = null;
        DBObject sortBy = null;
        String mongoIndexHint = null;
        int socketTimeout = -1;
        Integer skipCount = null;
        Integer maxItems = null;
        DBCursor cursor = getCursor(collection, query, keys, sortBy, mongoIndexHint, socketTimeout, skipCount, maxItems);
        List<DBObject> result = new LinkedList<DBObject>();
        if (cursor != null) {
            for (DBObject dbObject : cursor) {
                result.add(dbObject);
            }
            cursor.close();
        }
        return result;
    }

    public static void insert(ClusterGroupLocalEntry localEntry, String collName, DBObject dbo) {
        DBCollection collection = getCollection(localEntry, collName);
        collection.insert(dbo);
    }

    public static void update(ClusterGroupLocalEntry localEntry, String collName, DBObject query, DBObject newDbo, boolean checkIfModified) {
        DBCollection collection = getCollection(localEntry, collName);
        // No upsert and no multi: at most the first matching document is replaced by newDbo.
        WriteResult writeResult = collection.update(query, newDbo, false, false);
        if (checkIfModified) {
            int count = writeResult.getN();
            // With checking on, zero matches also count as failure and throw.
            if (count != 1) {
                throw new CmisRuntimeException("update failed");
            }
        }
    }

    public static void remove(ClusterGroupLocalEntry localEntry, String collName, DBObject query, boolean checkIfRemoved) {
        DBCollection collection = getCollection(localEntry, collName);
        // DBCollection.remove deletes every match. With checking on, a query matching two
        // documents deletes both and then throws.
        WriteResult writeResult = collection.remove(query);
        if (checkIfRemoved) {
            int count = writeResult.getN();
            if (count != 1) {
                throw new CmisRuntimeException("update failed");
            }
        }
    }

    public static void ensureUniqueIndexForKey(ClusterGroupLocalEntry localEntry, String collName, String key) {
        ensureIndexForKey(localEntry, collName, key, true);
    }

    public static void ensureIndexForKey(ClusterGroupLocalEntry localEntry, String collName, String key) {
        ensureIndexForKey(localEntry, collName, key, false);
    }

    /**
     * Builds a single-field ascending index in the background, unique when asked; createIndex
     * leaves an existing identical index in place.
     */
    private static void ensureIndexForKey(ClusterGroupLocalEntry localEntry, String collName, String key, boolean unique) {
        DBCollection collection = getCollection(localEntry, collName);
        BasicDBObject options = new BasicDBObject();
        options.put("background", true);
        if (unique) {
            options.put("unique", true);
        }
        BasicDBObject indexKeys = new BasicDBObject();
        indexKeys.put(key, 1);
        collection.createIndex(indexKeys, options);
    }

    private static DBCollection getCollection(ClusterGroupLocalEntry localEntry, String collName) {
        DB landscapeDb = getLandscapeDb(localEntry);
        DBCollection collection = landscapeDb.getCollection(collName);
        return collection;
    }

    private static DB getLandscapeDb(ClusterGroupLocalEntry localEntry) {
        MongoClient mongoClient = ClusterGroupMongoDb.getInitAndCheckMongoClient(localEntry);
        DB landscapeDb = mongoClient.getDB(LANDCAPE_DB);
        return landscapeDb;
    }

    /**
     * Null query means all documents. Each later option is applied only when set; socketTimeout
     * must be above 1 to set a server time limit in milliseconds.
     */
    private static DBCursor getCursor(DBCollection coll, DBObject query, DBObject keys, DBObject sortBy, String mongoIndexHint, int socketTimeout, Integer skipCount, Integer maxItems) {
        DBCursor cursor = null;
        if (query != null) {
            if (keys == null) {
                cursor = coll.find(query);
            } else {
                cursor = coll.find(query, keys);
            }
        } else {
            cursor = coll.find();
        }
        if (sortBy != null) {
            cursor = cursor.sort(sortBy);
        }
        if (mongoIndexHint != null) {
            cursor = cursor.hint(mongoIndexHint);
        }
        if (socketTimeout > 1) {
            cursor = cursor.maxTime(socketTimeout, TimeUnit.MILLISECONDS);
        }
        if (skipCount != null) {
            cursor = cursor.skip(skipCount);
        }
        if (maxItems != null) {
            cursor = cursor.limit(maxItems);
        }
        return cursor;
    }

    /**
     * Returns the live map itself, not a copy.
     */
    public static HashMap<String, MongoClient> getChangeTokenMongoClients() {
        return changeTokenMongoClients;
    }

}
