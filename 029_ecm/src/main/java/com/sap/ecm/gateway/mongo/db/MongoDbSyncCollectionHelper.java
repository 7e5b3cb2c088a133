/*
 * Keeps cluster-wide settings as single documents in the "Sync" collection of the system database,
 * each under a fixed ObjectId, and mirrors them into in-memory caches in EcmConfig,
 * EcmConfigForMongoDbMaster and Tracer. The sync document works as a cooperative lock: block
 * returns a change token, reblock and unblock need that token, and block date plus token together
 * mark who holds the block. Each setter reads its document, changes it, inserts or updates it, and
 * refreshes the matching cache. The matching update* methods refresh a cache from a map of already
 * loaded documents keyed by the ObjectId string. Only updateSetNumberOfMixedDbs among those may
 * also write to the database.
 */
package com.sap.ecm.gateway.mongo.db;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.mongodb.WriteConcern;
import com.sap.ecm.gateway.commons.exceptions.BlockedException;
import com.sap.ecm.gateway.commons.mongobasic.AdoptionInfo;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.GeneralSystemInfoChanges;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbReader;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbWriter;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.server.internal.GeneralSystemInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

public class MongoDbSyncCollectionHelper {

    /**
     * Used only by the null checks in enableProfiling when building their runtime exceptions.
     */
    static Logger logger = Logger.getLogger(MongoDbSyncCollectionHelper.class);

    private static final String NUM_OF_MIXED_DBS = "numOfMixedDbs";
    
    private static final String TIME = "time";

    private static final String NO_QUOTA_FOR_ACCOUNTS = "noQuotaForAccounts";
    
    private static final String EXPLAIN = "explain";
    
    private static final String ACCOUNTS = "accounts";

    private static final String ENABLED = "enabled";

    private static final String WRITE_TYPE = "writeType";
    
    private static final String NUM_OF_WRITES = "numOfWrites";

    /**
     * The three write types accepted by setWriteConcern and mapped in createWriteConcern: "s"
     * gives a plain acknowledged write, "j" sets the journal flag, "f" sets the fsync flag.
     */
    private static final String TO_SERVER_WITH_FSYNC = "f";

    private static final String TO_SERVER_WITH_JOURNAL = "j";

    private final static String TO_SERVER = "s";

    /**
     * Holds the epoch milliseconds of the last block or reblock; unblock removes the field, and
     * blockPrivate reads its absence as "not blocked".
     */
    final static String BLOCK_DATE = "block_date";

    /**
     * A fresh ObjectId string on every block and unblock; it is put into update queries as a
     * version check, so only the holder of the current token can change the sync document.
     */
    private static final String CHANGE_TOKEN = "change_token";

    /**
     * Each fixed id names one singleton document in the Sync collection; the update* methods look
     * the same documents up in their map by the id's toString form.
     */
    private final static ObjectId SYC_OBJECT_ID = new ObjectId("4f0fcf01f065c551b3459eb2");

    private final static ObjectId PROFILE_OBJECT_ID = new ObjectId("4f0fcf01f065c551b3459eb3");

    private final static ObjectId ACCOUNT_MAPPING_OBJECT_ID = new ObjectId("4f0fcf01f065c551b3459eb5");

    private final static ObjectId WRITE_TYPE_OBJECT_ID = new ObjectId("4f0fcf01f065c551b3459eb6");

    private final static ObjectId USE_CONTENT_STORE_OBJECT_ID = new ObjectId("4f0fcf01f065c551b3459eb8");

    private final static ObjectId DISABLE_QUOTA_OBJECT_ID = new ObjectId("4f0fcf01f065c551b3459eb9");

    private final static ObjectId LAST_UPDATE_CONTENT_STORE_STAT_SYNC = new ObjectId("50e4174035f9c60571b57df1");

    private final static ObjectId LAST_UPDATE_DATA_CLEANER_SYNC = new ObjectId("50e4174035f9c60571b57df2");

    private final static ObjectId NUM_OF_MIXED_DBS_OBJECT_ID = new ObjectId("50e4174035f9c60571b57df3");

    private final static ObjectId GENERAL_SYSTEM_INFO_OBJECT_ID = new ObjectId("50e4174035f9c60571b57df4");

    /**
     * Public and mutable; updateSetNumberOfMixedDbs writes this value when no stored value exists,
     * and a value of zero or less makes it set the config to null instead.
     */
    public static int DEFAULT_MAX_NUM_OF_MIXED_DBS = 100;

    /**
     * Builds the first sync document already blocked, with a fresh token and the current time, so
     * the caller that inserts it holds the block at once.
     */
    static BasicDBObject createSyncDbo() {
        BasicDBObject dbo = new BasicDBObject();
        dbo.put("_id", SYC_OBJECT_ID);
        String changeToken = ObjectId.get().toString();
        dbo.put(CHANGE_TOKEN, changeToken);
        dbo.put(BLOCK_DATE, Long.valueOf(System.currentTimeMillis()));
        return dbo;
    }

    /**
     * Makes up to four attempts: the first three catch BlockedException and sleep 3000 ms each, so
     * the last attempt comes at least 9 seconds after the first; other exceptions are not caught
     * and end the loop at once.
     */
    public static String block(EcmContext context) {
        // try blocking three times before a final attempt
        for (int i = 0; i < 3; i++) {
            try {
                return blockPrivate(context);

            } catch (BlockedException ex) {
                EcmUtils.sleep(3000L);
            }
        }
        // The final attempt is outside the try, so a BlockedException here reaches the caller.
        return blockPrivate(context);
    }

    /**
     * Returns the new change token that the caller must keep for reblock and unblock. A missing
     * sync document is created in the blocked state.
     */
    public static String blockPrivate(EcmContext context) {
        DBCollection syncCollection = getSyncCollection(context);
        BasicDBObject query = new BasicDBObject();
        query.put("_id", SYC_OBJECT_ID);
        DBObject syncObject = MongoDbReader.findOne(syncCollection, query, context);
        if (null == syncObject) {
            BasicDBObject dbo = createSyncDbo();
            // Inserting through MongoDbHelper.syncInsertDbObject, which also gets the system
            // database name, rather than through MongoDbWriter.insert as the other documents do.
            MongoDbHelper.syncInsertDbObject(null, syncCollection.getDB().getName(), null, dbo, syncCollection, context);
            return dbo.getString(CHANGE_TOKEN);
        } else {
            // check if block time has expired
            Long blockTime = (Long) syncObject.get(BLOCK_DATE);
            // No block date means the last holder called unblock, so the block can be taken
            // without waiting.
            if (null != blockTime) {
                // A block counts as live for 10 * 60 * 1000 = 600000 ms; for example a block date
                // 9 minutes old gives delta 540000 and throws, while 11 minutes old gives 660000
                // and the stale block is taken over.
                long delta = System.currentTimeMillis() - blockTime.longValue();
                if (delta < 10 * 60 * 1000) {
                    throw Tracer.createBlockedException("Update failed because system DB is currently blocked", null, context, null);
                }
            }
            // block document for update
            query = new BasicDBObject();
            query.put("_id", SYC_OBJECT_ID);
            query.put(CHANGE_TOKEN, syncObject.get(CHANGE_TOKEN));
            String changeToken = ObjectId.get().toString();
            // The read document is changed in place and written back whole, with a new token and
            // block time that mark this caller as holder.
            syncObject.put(CHANGE_TOKEN, changeToken);
            syncObject.put(BLOCK_DATE, Long.valueOf(System.currentTimeMillis()));
            MongoDbWriter.update(null, null, syncCollection, SYC_OBJECT_ID.toString(), syncObject, query, 0, context);
            return changeToken;
        }
    }

    /**
     * Resets the block date for the holder of the given token, which starts a new 600000 ms window
     * in blockPrivate. The token must come from block, and it stays unchanged here.
     */
    public static void reblock(String changeToken, EcmContext context) {
        DBCollection syncCollection = getSyncCollection(context);
        BasicDBObject query = new BasicDBObject();
        query.put("_id", SYC_OBJECT_ID);
        query.put(CHANGE_TOKEN, changeToken);
        DBObject syncObject = MongoDbReader.findOne(syncCollection, query, context);
        syncObject.put(BLOCK_DATE, Long.valueOf(System.currentTimeMillis()));
        MongoDbWriter.update(null, null, syncCollection, SYC_OBJECT_ID.toString(), syncObject, query, 0, context);
    }

    /**
     * Resets the master counter first, then writes a new token and removes the block date. The old
     * token no longer matches, and the next blockPrivate sees no block. Returns the new token.
     */
    public static String unblock(String changeToken, EcmContext context) {
        // reset mongo counter status
        EcmConfigForMongoDbMaster.resetMongoMasterCounter(context);

        DBCollection syncCollection = getSyncCollection(context);
        BasicDBObject query = new BasicDBObject();
        query.put("_id", SYC_OBJECT_ID);
        query.put(CHANGE_TOKEN, changeToken);
        DBObject syncObject = MongoDbReader.findOne(syncCollection, query, context);
        String newChangeToken = ObjectId.get().toString();
        syncObject.put(CHANGE_TOKEN, newChangeToken);
        syncObject.removeField(BLOCK_DATE);
        MongoDbWriter.update(null, null, syncCollection, SYC_OBJECT_ID.toString(), syncObject, query, 0, context);
        return newChangeToken;
    }

    /**
     * The mapping document has one field per account, each a subdocument of application to target
     * account; for example addAccountMapping("a1", "app", "a2") yields {_id, a1: {app: "a2"}}. An
     * existing entry for the same account and application is overwritten.
     */
    public static void addAccountMapping(String accountToMap, String application, String accountToBeMappedOn, EcmContext context) {
        DBCollection syncCollection = getSyncCollection(context);
        BasicDBObject query = new BasicDBObject();
        query.put("_id", ACCOUNT_MAPPING_OBJECT_ID);
        DBObject dbo = MongoDbReader.findOne(syncCollection, query, context);
        boolean newCreated = false;
        if (null == dbo) {
            dbo = new BasicDBObject();
            newCreated = true;
        }
        dbo.put("_id", ACCOUNT_MAPPING_OBJECT_ID);
        // A first mapping for this account starts an empty subdocument, so other applications
        // already mapped for the account are kept.
        DBObject accountToMapDbo = (DBObject) dbo.get(accountToMap);
        if (null == accountToMapDbo) {
            accountToMapDbo = new BasicDBObject();
        }
        accountToMapDbo.put(application, accountToBeMappedOn);
        dbo.put(accountToMap, accountToMapDbo);
        if (newCreated) {
            MongoDbWriter.insert(null, null, dbo, syncCollection, context);
        } else {
            MongoDbWriter.update(null, null, syncCollection, ACCOUNT_MAPPING_OBJECT_ID.toString(), dbo, query, 1, context);
        }

        // Passing a null map makes updateAccountMapping read the document again, so the cache
        // reflects what was stored.
        updateAccountMapping(syncCollection, null, context);
    }

    /**
     * Adds an account to the list of accounts without quota, refreshing the EcmConfig cache
     * afterwards; the explain field only labels the document.
     */
    public static void addDisableQuota(String account, EcmContext context) {
        DBCollection syncCollection = getSyncCollection(context);
        BasicDBObject query = new BasicDBObject();
        query.put("_id", DISABLE_QUOTA_OBJECT_ID);
        DBObject dbo = MongoDbReader.findOne(syncCollection, query, context);
        boolean newCreated = false;
        if (null == dbo) {
            dbo = new BasicDBObject();
            newCreated = true;
        }
        dbo.put("_id", DISABLE_QUOTA_OBJECT_ID);
        @SuppressWarnings("unchecked")
        List<String> accounts = (List<String>) dbo.get(ACCOUNTS);
        if (null == accounts) {
            accounts = new ArrayList<String>();
        }
        // The contains check keeps each account at most once, so adding twice leaves the list
        // unchanged.
        if (!accounts.contains(account)) {
            accounts.add(account);
            dbo.put(ACCOUNTS, accounts);
        }
        dbo.put(EXPLAIN, NO_QUOTA_FOR_ACCOUNTS);
        if (newCreated) {
            MongoDbWriter.insert(null, null, dbo, syncCollection, context);
        } else {
            MongoDbWriter.update(null, null, syncCollection, DISABLE_QUOTA_OBJECT_ID.toString(), dbo, query, 1, context);
        }
        updateDisableQuota(syncCollection, null, context);
    }

    /**
     * Does nothing when the mapping document or the account's entry is absent. The document itself
     * stays even if it ends up holding only its _id.
     */
    public static void removeAccountMapping(String accountToMap, String application, EcmContext context) {
        DBCollection syncCollection = getSyncCollection(context);
        BasicDBObject query = new BasicDBObject();
        query.put("_id", ACCOUNT_MAPPING_OBJECT_ID);
        DBObject dbo = MongoDbReader.findOne(syncCollection, query, context);
        if (null == dbo) {
            return;
        }
        DBObject accountToMapDbo = (DBObject) dbo.get(accountToMap);
        if (null == accountToMapDbo) {
            return;
        }
        accountToMapDbo.removeField(application);
        // An account whose last application was removed is dropped, so no empty entry reaches
        // createAccountMappingMap.
        if (accountToMapDbo.keySet().isEmpty()) {
            dbo.removeField(accountToMap);
        }
        MongoDbWriter.update(null, null, syncCollection, ACCOUNT_MAPPING_OBJECT_ID.toString(), dbo, query, 1, context);
        updateAccountMapping(syncCollection, null, context);
    }

    /**
     * Does nothing when the document, the list or the account is absent. When the list becomes
     * empty the field is removed, and updateDisableQuota then passes null to EcmConfig.
     */
    public static void removeDisableQuota(String account, EcmContext context) {
        DBCollection syncCollection = getSyncCollection(context);
        BasicDBObject query = new BasicDBObject();
        query.put("_id", DISABLE_QUOTA_OBJECT_ID);
        DBObject dbo = MongoDbReader.findOne(syncCollection, query, context);
        if (null == dbo) {
            return;
        }
        @SuppressWarnings("unchecked")
        List<String> accounts = (List<String>) dbo.get(ACCOUNTS);
        if (null == accounts) {
            return;
        }
        if (!accounts.contains(account)) {
            return;
        }
        // List.remove(Object) removes one occurrence, which is enough because addDisableQuota
        // stores each account once.
        accounts.remove(account);
        if (accounts.isEmpty()) {
            dbo.removeField(ACCOUNTS);
        } else {
            dbo.put(ACCOUNTS, accounts);
        }

        MongoDbWriter.update(null, null, syncCollection, DISABLE_QUOTA_OBJECT_ID.toString(), dbo, query, 1, context);
        updateDisableQuota(syncCollection, null, context);
    }

    /**
     * Takes the document from dboMap when a map is given (bulk refresh), otherwise reads it from
     * syncCollection. A missing document makes createAccountMappingMap return null, which is set
     * into EcmConfig as is.
     */
    public static void updateAccountMapping(DBCollection syncCollection, HashMap<String, DBObject> dboMap, EcmContext context) {
        DBObject dbo = null;
        if (null != dboMap) {
            dbo = dboMap.get(ACCOUNT_MAPPING_OBJECT_ID.toString());
        } else {
            BasicDBObject query = new BasicDBObject();
            query.put("_id", ACCOUNT_MAPPING_OBJECT_ID);
            dbo = MongoDbReader.findOne(syncCollection, query, context);
        }
        HashMap<String, HashMap<String, String>> newAccountMapping = createAccountMappingMap(dbo);
        EcmConfig.setAccountMapping(newAccountMapping);
    }

    @SuppressWarnings("unchecked")
    public static void updateDisableQuota(DBCollection syncCollection, HashMap<String, DBObject> dboMap, EcmContext context) {
        DBObject dbo = null;
        if (null != dboMap) {
            dbo = dboMap.get(DISABLE_QUOTA_OBJECT_ID.toString());
        } else {
            BasicDBObject query = new BasicDBObject();
            query.put("_id", DISABLE_QUOTA_OBJECT_ID);
            dbo = MongoDbReader.findOne(syncCollection, query, context);
        }
        List<String> accounts = null;
        if (null != dbo) {
            accounts = (List<String>) dbo.get(ACCOUNTS);
        }
        EcmConfig.setAccountsWithDisabledQuota(accounts);
    }

    /**
     * Reads from the collection passed in, which may come from either getSyncCollection overload;
     * returns null when there is no mapping document.
     */
    public static HashMap<String, HashMap<String, String>> getAccountMapping(DBCollection syncCollection, EcmContext context) {
        BasicDBObject query = new BasicDBObject();
        query.put("_id", ACCOUNT_MAPPING_OBJECT_ID);
        DBObject dbo = MongoDbReader.findOne(syncCollection, query, context);
        return createAccountMappingMap(dbo);
    }

    /**
     * Never returns null: an empty list stands for a missing document or field, otherwise the
     * stored list is returned.
     */
    public static List<String> getDisableQuota(DBCollection syncCollection, EcmContext context) {
        BasicDBObject query = new BasicDBObject();
        query.put("_id", DISABLE_QUOTA_OBJECT_ID);
        DBObject dbo = MongoDbReader.findOne(syncCollection, query, context);
        if (null == dbo) {
            return new ArrayList<String>();
        } else {
            @SuppressWarnings("unchecked")
            List<String> result = (List<String>) dbo.get(ACCOUNTS);
            if (null == result) {
                return new ArrayList<String>();
            } else {
                return result;
            }
        }
    }

    /**
     * Skips _id and copies each remaining subdocument into a nested HashMap of application to
     * account; for example {_id, a1: {app: "a2"}} becomes {a1: {app: "a2"}}. A null document gives
     * null, not an empty map.
     */
    static HashMap<String, HashMap<String, String>> createAccountMappingMap(DBObject dbo) {
        if (null == dbo) {
            return null;
        }
        HashMap<String, HashMap<String, String>> tmpMapping = new HashMap<String, HashMap<String, String>>();
        for (String accountToMap : dbo.keySet()) {
            if ("_id".equals(accountToMap)) {
                continue;
            }
            DBObject accountMappingDbo = (DBObject) dbo.get(accountToMap);
            if (null != accountMappingDbo && null != accountMappingDbo.keySet() && dbo.keySet().size() > 0) {
                HashMap<String, String> appMapping = new HashMap<String, String>();
                for (String application : accountMappingDbo.keySet()) {
                    appMapping.put(application, (String) accountMappingDbo.get(application));
                }
                tmpMapping.put(accountToMap, appMapping);
            }
        }
        return tmpMapping;
    }

    /**
     * border and enabled are required. User names are trimmed, blanks dropped and the rest joined
     * with commas; for example [" u1 ", "", "u2"] gives "u1,u2". With no names left the user field
     * is omitted.
     */
    public static void enableProfiling(List<String> userSet, Long border, Boolean enabled, EcmContext context) {
        DBCollection syncCollection = getSyncCollection(context);
        if (null == border) {
            throw Tracer.createCmisRuntimeException("border is null", null, context, null, logger);
        }
        if (null == enabled) {
            throw Tracer.createCmisRuntimeException("enabled is null", null, context, null, logger);
        }

        BasicDBObject query = new BasicDBObject();
        query.put("_id", PROFILE_OBJECT_ID);
        DBObject oldDbo = MongoDbReader.findOne(syncCollection, query, context);

        // A new document replaces the old one whole, so a user field from an earlier call
        // disappears when no users are given now.
        BasicDBObject newDbo = new BasicDBObject();
        newDbo.put("_id", PROFILE_OBJECT_ID);
        newDbo.put("border", border);
        newDbo.put(ENABLED, enabled);
        if (null != userSet && userSet.size() > 0) {
            String userString = "";
            for (int i = 0; i < userSet.size(); i++) {
                String nextUser = userSet.get(i);
                if (null == nextUser || nextUser.trim().isEmpty()) {
                    continue;
                }
                if (userString.length() > 0) {
                    userString += ",";
                }
                userString += nextUser.trim();
            }
            if (!userString.isEmpty()) {
                newDbo.put("user", userString);
            }
        }
        if (null == oldDbo) {
            MongoDbWriter.insert(null, null, newDbo, syncCollection, context);
        } else {
            MongoDbWriter.update(null, null, syncCollection, PROFILE_OBJECT_ID.toString(), newDbo, query, 1, context);
        }
        // Tracer gets the list as passed in, not the trimmed string that was stored.
        Tracer.updateProfilingInfo(userSet, border, enabled);
    }

    /**
     * dboMap must not be null. With no profile document the defaults are border -1, disabled and
     * no users. Otherwise the stored comma string is split and blank parts are skipped.
     */
    public static void updateProfilingInfo(HashMap<String, DBObject> dboMap, EcmContext context) {
        DBObject oldDbo = dboMap.get(PROFILE_OBJECT_ID.toString());

        List<String> userSet = new ArrayList<String>();
        Long border = new Long(-1);
        Boolean enabled = false;
        if (null != oldDbo) {
            border = (Long) oldDbo.get("border");
            enabled = (Boolean) oldDbo.get(ENABLED);
            String userListString = (String) oldDbo.get("user");
            if (userListString != null) {
                String[] userSplitArray = userListString.split(",");
                for (int i = 0; i < userSplitArray.length; i++) {
                    if (userSplitArray[i] != null && !userSplitArray[i].trim().isEmpty()) {
                        userSet.add(userSplitArray[i]);
                    }
                }
            }
        }
        Tracer.updateProfilingInfo(userSet, border, enabled);
    }

    /**
     * Rejects a count of zero or less and any write type other than "s", "j" or "f". The in-memory
     * write concern is updated before the document is inserted or updated.
     */
    public static void setWriteConcern(Integer numOfWrites, String writeType, EcmContext context) {
        DBCollection syncCollection = getSyncCollection(context);
        if (numOfWrites == null || numOfWrites.intValue() <= 0) {
            throw new CmisInvalidArgumentException("Invalid number of writes specified: " + numOfWrites);
        }
        if (writeType == null
                || !(TO_SERVER.equals(writeType) || TO_SERVER_WITH_JOURNAL.equals(writeType) || TO_SERVER_WITH_FSYNC
                        .equals(writeType))) {
            throw new CmisInvalidArgumentException("Invalid write type specified: " + writeType);
        }
        BasicDBObject query = new BasicDBObject();
        query.put("_id", WRITE_TYPE_OBJECT_ID);
        DBObject dbo = MongoDbReader.findOne(syncCollection, query, context);
        boolean newCreated = false;
        if (null == dbo) {
            dbo = new BasicDBObject();
            dbo.put("_id", WRITE_TYPE_OBJECT_ID);
            newCreated = true;
        }
        dbo.put(NUM_OF_WRITES, numOfWrites);
        dbo.put(WRITE_TYPE, writeType);
        WriteConcern writeConcern = createWriteConcern(dbo);
        EcmConfig.setWriteConcern(writeConcern);
        EcmConfigForMongoDbMaster.setWriteConcern();
        if (newCreated) {
            MongoDbWriter.insert(null, null, dbo, syncCollection, context);
        } else {
            MongoDbWriter.update(null, null, syncCollection, WRITE_TYPE_OBJECT_ID.toString(), dbo, query, 1, context);
        }
    }

    /**
     * A missing document in the map leads createWriteConcern to its default of one acknowledged
     * write.
     */
    public static void updateWriteConcern(HashMap<String, DBObject> dboMap, EcmContext context) {
        DBObject dbo = dboMap.get(WRITE_TYPE_OBJECT_ID.toString());
        WriteConcern writeConcern = createWriteConcern(dbo);
        EcmConfig.setWriteConcern(writeConcern);
        EcmConfigForMongoDbMaster.setWriteConcern();
    }

    /**
     * Maps the stored pair onto the driver's WriteConcern(w, wtimeout, fsync, journal) with
     * wtimeout 0; for example {numOfWrites: 2, writeType: "j"} gives WriteConcern(2, 0, false,
     * true). A type matching none of the three leaves the result null.
     */
    public static WriteConcern createWriteConcern(DBObject dbo) {
        if (null == dbo) {
            return new WriteConcern(1, 0, false, false);
        } else {
            Integer numOfWrites = (Integer) dbo.get(NUM_OF_WRITES);
            String writeType = (String) dbo.get(WRITE_TYPE);
            WriteConcern writeConcern = null;
            if (writeType.equals(TO_SERVER)) {
                writeConcern = new WriteConcern(numOfWrites, 0, false, false);
            } else if (writeType.equals(TO_SERVER_WITH_JOURNAL)) {
                // journal
                writeConcern = new WriteConcern(numOfWrites, 0, false, true);
            } else if (writeType.equals(TO_SERVER_WITH_FSYNC)) {
                writeConcern = new WriteConcern(numOfWrites, 0, true, false);
            }
            return writeConcern;
        }
    }

    /**
     * Throws CmisObjectNotFoundException when the block date is missing or not positive. Otherwise
     * it divides by 1000 with truncation, so 1234567 ms becomes 1234 s.
     */
    public static int getMainServerBlockDateInSeconds(Mongo mongo, EcmContext context) {
        Long blockTime = MongoDbMainServerHelper.getMainServerBlockDateInMillis(mongo, context);
        if (null == blockTime) {
            throw new CmisObjectNotFoundException("no sync object");
        }
        if (blockTime.longValue() <= 0) {
            throw new CmisObjectNotFoundException("no block time: " + blockTime);
        }
        blockTime = blockTime / 1000;
        return blockTime.intValue();
    }

    /**
     * Creates the document with an explain label when missing. GeneralSystemInfoChanges.adaptDbo
     * applies the changes, the document is stored, and the cache is rebuilt from the same object
     * just written.
     */
    public static void setGeneralSystemInfo(GeneralSystemInfoChanges generalSysInfoChanges, AdoptionInfo adoptionInfo,
            EcmContext context) {
        DBCollection syncCollection = getSyncCollection(context);
        BasicDBObject query = new BasicDBObject();
        query.put("_id", GENERAL_SYSTEM_INFO_OBJECT_ID);
        DBObject dbo = MongoDbReader.findOne(syncCollection, query, context);
        boolean newCreated = false;
        if (null == dbo) {
            dbo = new BasicDBObject();
            dbo.put("_id", GENERAL_SYSTEM_INFO_OBJECT_ID);
            dbo.put(EXPLAIN, "general system info");
            newCreated = true;
        }
        generalSysInfoChanges.adaptDbo(dbo, adoptionInfo);
        if (newCreated) {
            MongoDbWriter.insert(null, null, dbo, syncCollection, context);
        } else {
            MongoDbWriter.update(null, null, syncCollection, GENERAL_SYSTEM_INFO_OBJECT_ID.toString(), dbo, query, 1, context);
        }
        GeneralSystemInfo generalSystemInfo = fromDbToGeneralSystemInfo(dbo);
        EcmConfig.setGeneralSystemInfoCache(generalSystemInfo);
    }

    /**
     * With no document in the map the cache gets a freshly constructed GeneralSystemInfo with its
     * own defaults.
     */
    public static void updateGeneralSystemInfoCache(HashMap<String, DBObject> dboMap, EcmContext context) {
        DBObject dbo = dboMap.get(GENERAL_SYSTEM_INFO_OBJECT_ID.toString());
        if (null == dbo) {
            EcmConfig.setGeneralSystemInfoCache(new GeneralSystemInfo());
        } else {
            GeneralSystemInfo newGeneralSystemInfo = fromDbToGeneralSystemInfo(dbo);
            EcmConfig.setGeneralSystemInfoCache(newGeneralSystemInfo);
        }
    }

    /**
     * Reads the current value directly and writes nothing; a missing document is replaced by an
     * unsaved placeholder, so the result carries the defaults of fromDbToGeneralSystemInfo.
     */
    public static GeneralSystemInfo getGeneralSystemInfo(EcmContext context) {
        DBCollection syncCollection = getSyncCollection(context);
        BasicDBObject query = new BasicDBObject();
        query.put("_id", GENERAL_SYSTEM_INFO_OBJECT_ID);
        DBObject dbo = MongoDbReader.findOne(syncCollection, query, context);
        if (null == dbo) {
            dbo = new BasicDBObject();
            dbo.put("_id", GENERAL_SYSTEM_INFO_OBJECT_ID);
            dbo.put(EXPLAIN, "general system info");
        }
        GeneralSystemInfo generalSystemInfo = fromDbToGeneralSystemInfo(dbo);
        return generalSystemInfo;
    }

    /**
     * Stores the flag first, then sets EcmConfig, so the cache changes only after the insert or
     * update call has returned.
     */
    public static void enableContentStore(boolean enabled, EcmContext context) {
        DBCollection syncCollection = getSyncCollection(context);
        BasicDBObject query = new BasicDBObject();
        query.put("_id", USE_CONTENT_STORE_OBJECT_ID);
        DBObject dbo = MongoDbReader.findOne(syncCollection, query, context);
        boolean newCreated = false;
        if (null == dbo) {
            dbo = new BasicDBObject();
            dbo.put("_id", USE_CONTENT_STORE_OBJECT_ID);
            newCreated = true;
        }
        dbo.put(ENABLED, enabled);
        if (newCreated) {
            MongoDbWriter.insert(null, null, dbo, syncCollection, context);
        } else {
            MongoDbWriter.update(null, null, syncCollection, USE_CONTENT_STORE_OBJECT_ID.toString(), dbo, query, 1, context);
        }
        EcmConfig.setContentStoreEnabled(enabled);
    }

    /**
     * Without a stored document the default depends on where the server runs: disabled when
     * EcmConfig.runsLocal() is true, enabled otherwise.
     */
    public static void updateEnableContentStore(HashMap<String, DBObject> dboMap, EcmContext context) {
        DBObject dbo = dboMap.get(USE_CONTENT_STORE_OBJECT_ID.toString());
        if (null == dbo) {
            if (EcmConfig.runsLocal()) {
                EcmConfig.setContentStoreEnabled(false);
            } else {
                EcmConfig.setContentStoreEnabled(true);
            }
        } else {
            EcmConfig.setContentStoreEnabled((Boolean) dbo.get(ENABLED));
        }
    }

    /**
     * Stores the last run time as a long together with an explain label, creating the document on
     * first use.
     */
    public static void setContentStoreStatisticsSynchronizerLastUpdate(long lastRunTime, EcmContext context) {
        DBCollection syncCollection = getSyncCollection(context);
        BasicDBObject query = new BasicDBObject();
        query.put("_id", LAST_UPDATE_CONTENT_STORE_STAT_SYNC);
        DBObject dbo = MongoDbReader.findOne(syncCollection, query, context);
        boolean newCreated = false;
        if (null == dbo) {
            dbo = new BasicDBObject();
            dbo.put("_id", LAST_UPDATE_CONTENT_STORE_STAT_SYNC);
            newCreated = true;
        }
        dbo.put(TIME, lastRunTime);
        dbo.put(EXPLAIN, "ContentStoreStatisticsSynchronizerLastUpdate");
        if (newCreated) {
            MongoDbWriter.insert(null, null, dbo, syncCollection, context);
        } else {
            MongoDbWriter.update(null, null, syncCollection, LAST_UPDATE_CONTENT_STORE_STAT_SYNC.toString(), dbo, query, 1, context);
        }
    }

    /**
     * Returns 0 when no document exists; the cast to Long matches the long stored by the setter.
     */
    public static long getContentStoreStatisticsSynchronizerLastUpdate(DBCollection syncCollection, EcmContext context) {
        BasicDBObject query = new BasicDBObject();
        query.put("_id", LAST_UPDATE_CONTENT_STORE_STAT_SYNC);
        DBObject dbo = MongoDbReader.findOne(syncCollection, query, context);
        if (null == dbo) {
            return 0;
        } else {
            return (Long) dbo.get(TIME);
        }
    }

    /**
     * Same as the content store variant: 0 when the document is missing, otherwise the stored
     * time.
     */
    public static long getDataCleanerSynchronizerLastUpdate(DBCollection syncCollection, EcmContext context) {
        BasicDBObject query = new BasicDBObject();
        query.put("_id", LAST_UPDATE_DATA_CLEANER_SYNC);
        DBObject dbo = MongoDbReader.findOne(syncCollection, query, context);
        if (null == dbo) {
            return 0;
        } else {
            return (Long) dbo.get(TIME);
        }
    }

    /**
     * Counterpart of getDataCleanerSynchronizerLastUpdate, creating the document on first use.
     */
    public static void setDataCleanerSynchronizerLastUpdate(long lastRunTime, EcmContext context) {
        DBCollection syncCollection = getSyncCollection(context);
        BasicDBObject query = new BasicDBObject();
        query.put("_id", LAST_UPDATE_DATA_CLEANER_SYNC);
        DBObject dbo = MongoDbReader.findOne(syncCollection, query, context);
        boolean newCreated = false;
        if (null == dbo) {
            dbo = new BasicDBObject();
            dbo.put("_id", LAST_UPDATE_DATA_CLEANER_SYNC);
            newCreated = true;
        }
        dbo.put(TIME, lastRunTime);
        dbo.put(EXPLAIN, "DataCleanerSynchronizerLastUpdate");
        if (newCreated) {
            MongoDbWriter.insert(null, null, dbo, syncCollection, context);
        } else {
            MongoDbWriter.update(null, null, syncCollection, LAST_UPDATE_DATA_CLEANER_SYNC.toString(), dbo, query, 1, context);
        }
    }

    /**
     * EcmConfig is set before the document is stored; updateSetNumberOfMixedDbs also calls this to
     * write the default.
     */
    public static void setNumberOfMixedDbs(int numOfMixedDbs, EcmContext context) {
        DBCollection syncCollection = getSyncCollection(context);
        BasicDBObject query = new BasicDBObject();
        query.put("_id", NUM_OF_MIXED_DBS_OBJECT_ID);
        DBObject dbo = MongoDbReader.findOne(syncCollection, query, context);
        boolean newCreated = false;
        if (null == dbo) {
            dbo = new BasicDBObject();
            dbo.put("_id", NUM_OF_MIXED_DBS_OBJECT_ID);
            newCreated = true;
        }
        dbo.put(NUM_OF_MIXED_DBS, Integer.valueOf(numOfMixedDbs));
        EcmConfig.setNumberOfMixedDbs(numOfMixedDbs);
        if (newCreated) {
            MongoDbWriter.insert(null, null, dbo, syncCollection, context);
        } else {
            MongoDbWriter.update(null, null, syncCollection, NUM_OF_MIXED_DBS_OBJECT_ID.toString(), dbo, query, 1, context);
        }
    }

    /**
     * Unlike the other update methods, this one may write: when the document or its field is
     * missing and the default is positive (100 unless changed), the default is stored through
     * setNumberOfMixedDbs. Otherwise a missing value sets null in EcmConfig.
     */
    public static void updateSetNumberOfMixedDbs(HashMap<String, DBObject> dboMap, EcmContext context) {
        DBObject dbo = dboMap.get(NUM_OF_MIXED_DBS_OBJECT_ID.toString());
        if (null == dbo) {
            if (DEFAULT_MAX_NUM_OF_MIXED_DBS > 0) {
                setNumberOfMixedDbs(DEFAULT_MAX_NUM_OF_MIXED_DBS, context);
            } else {
                EcmConfig.setNumberOfMixedDbs(null);
            }
        } else {
            // Read as Number so that any stored numeric type is accepted and narrowed with
            // intValue.
            Number numOfMixedDbs = (Number) dbo.get(NUM_OF_MIXED_DBS);
            if (null == numOfMixedDbs) {
                if (DEFAULT_MAX_NUM_OF_MIXED_DBS > 0) {
                    setNumberOfMixedDbs(DEFAULT_MAX_NUM_OF_MIXED_DBS, context);
                } else {
                    EcmConfig.setNumberOfMixedDbs(null);
                }
            } else {
                EcmConfig.setNumberOfMixedDbs(numOfMixedDbs.intValue());
            }
        }

    }

    @SuppressWarnings("unchecked")
    private static GeneralSystemInfo fromDbToGeneralSystemInfo(DBObject dbo) {
        GeneralSystemInfo result = new GeneralSystemInfo();

        Boolean booleanValue = (Boolean) dbo.get("changeMasterPw");
        if (booleanValue != null) {
            result.setChangeMasterPw(booleanValue);
        }

        String stringValue = (String) dbo.get("changeMasterPwMessage");
        if (stringValue != null) {
            result.setChangeMasterPwMessage(stringValue);
        }

        stringValue = (String) dbo.get("contentStoreIdentifier");
        if (stringValue != null) {
            if (!stringValue.trim().isEmpty()) {
                result.setContentStoreIdentifier(stringValue);
            }
        }

        booleanValue = (Boolean) dbo.get("disableAuditLog");
        if (Boolean.TRUE.equals(booleanValue)) {
            result.setDisableAuditLog(booleanValue);
        }

        booleanValue = (Boolean) dbo.get("fullTextSearchEnabled");
        if (Boolean.TRUE.equals(booleanValue)) {
            result.setFullTextSearchEnabled(booleanValue);
        }

        Number num = (Number) dbo.get("maxNumForTenSep");
        if (num != null) {
            result.setMaxNumForTenantSep(num.longValue());
        }

        List<String> generalStrings = (List<String>) dbo.get("generalStrings");
        if (generalStrings != null) {
            result.setGeneralStrings(new HashSet<String>(generalStrings));
        }

        List<String> blockedTenRepos = (List<String>) dbo.get("blockedTenReps");
        if (blockedTenRepos != null) {
            result.setBlockedTenantRepos(new HashSet<String>(blockedTenRepos));
        }

        DBObject delayedTenRepos = (DBObject) dbo.get("delayedTenReps");
        if (delayedTenRepos != null) {
            Set<String> keySet = delayedTenRepos.keySet();
            if (keySet != null && keySet.size() > 0) {
                result.setDelayedTenantRepos(new HashMap<String, Long>());
                for (String nextKey : keySet) {
                    Number delay = (Number) delayedTenRepos.get(nextKey);
                    result.getDelayedTenantRepos().put(nextKey, delay.longValue());
                }
            }
        }

        DBObject requestRestrTenRepos = (DBObject) dbo.get("requestRestrTenReps");
        if (requestRestrTenRepos != null) {
            Set<String> keySet = requestRestrTenRepos.keySet();
            if (keySet != null && keySet.size() > 0) {
                result.setRequestRestrictedTenantRepos(new HashMap<String, Long>());
                for (String nextKey : keySet) {
                    Number maxNumber = (Number) requestRestrTenRepos.get(nextKey);
                    result.getRequestRestrictedTenantRepos().put(nextKey, maxNumber.longValue());
                }
            }
        }
        return result;
    }

    /**
     * Always goes to the metadata master, so every setter and the lock methods work on the
     * master's Sync collection.
     */
    public static DBCollection getSyncCollection(EcmContext context) {
        Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
        DB db = MongoDbReader.getSystemDbFromMetaDataMasterMongo(mongoMaster, context);
        return MongoDbReader.getCollection(db, "Sync", null, context);
    }

    /**
     * Reads the Sync collection of the system database on whatever Mongo instance is given, for
     * callers that pass their own connection.
     */
    public static DBCollection getSyncCollection(Mongo mongo, EcmContext context) {
        DB db = MongoDbReader.getSystemDbFromMongo(mongo, context);
        return MongoDbReader.getCollection(db, "Sync", null, context);
    }

}
