/*
 * Chooses which of the configured mixed databases should take a new tenant's collections, using a
 * static in-memory cache of per-database collection counts keyed by index, mirrored as one
 * document per index in a system-database collection. The public selector loads the cache once,
 * recounts the entry with the oldest timestamp, recounts the entry with the fewest collections,
 * adds the tenant collection count to it and returns its name. updateEntry is the only method that
 * counts collections and writes the shared documents, and it keeps a newer document written by
 * another process. Callers share the cache through the class-level lock on the selector.
 */
package com.sap.ecm.gateway.commons.mongo;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.sap.ecm.gateway.commons.mongobasic.ConstDbsAndCollections;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbReader;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbWriter;
import com.sap.ecm.gateway.commons.util.EcmContext;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class MongoDbMixedDbHelper {

  private static final String COUNTER = "count";
  private static final String NUMBER_OF_COLLECTIONS = "numOfColls";
  private static final String UPDATE_TIME = "time";
  /**
   * Stays null until init runs, then holds one entry for each index from 0 to the configured
   * number of mixed databases minus one.
   */
  private static ConcurrentHashMap<Integer, MixedDbEntry> cache = null;

  public static void ensuresIndexesForMixedDbCollection(EcmContext context) {
    final DBCollection mixedDbColl = getSystemDbMixedDbCollection(context);
    // The unique index on the counter field makes a second insert for the same index fail, and
    // updateEntry relies on that failure when two processes create an entry at once.
    MongoDbWriter.ensureUniqueIndexForKey(null, null, mixedDbColl, COUNTER, context);
    MongoDbWriter.ensureIndexForKey(null, null, mixedDbColl, NUMBER_OF_COLLECTIONS, context);
    MongoDbWriter.ensureIndexForKey(null, null, mixedDbColl, UPDATE_TIME, context);
  }

  /**
   * return the mixed DB collection within the system database
   *
   * @param context
   * @return
   */
  public static DBCollection getSystemDbMixedDbCollection(EcmContext context) {
    final Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
    final DB db = MongoDbReader.getSystemDbFromMetaDataMasterMongo(mongoMaster, context);
    DBCollection col = MongoDbReader.getCollection(db, "MixedDbsOverview", null, context);
    return col;
  }

  /**
   * get the name of the mixed db with less collections
   *
   * @param context
   * @return
   */
  public static synchronized String getMixedDbNameWithFewestCollections(EcmContext context) {
    // With no mixed databases configured, nothing is chosen and the cache is never built.
    if (EcmConfig.getNumberOfMixedDbs() == null) {
      return null;
    }

    init(context);

    // Recounting the least recently refreshed entry on every call spreads refreshes over all
    // databases: with timestamps 5, 2 and 9, index 1 is recounted and gets the current time, so
    // the next call picks index 0.
    MixedDbEntry oldestEntry = getOldestEntry(context);
    oldestEntry = updateEntry(oldestEntry.getCounter(), oldestEntry, context);
    cache.put(oldestEntry.getCounter(), oldestEntry);

    MixedDbEntry minEntry = getMinEntry(context);
    minEntry = updateEntry(minEntry.getCounter(), minEntry, context);
    // The added count lives only in the cache, because the document written by updateEntry holds
    // the real count; the next refresh of this entry replaces it with a fresh count.
    minEntry.add(ConstDbsAndCollections.TENANT_REPO_COLL_NAMES.size());
    cache.put(minEntry.getCounter(), minEntry);

    return getMixedDbName(minEntry.getCounter());
  }

  /**
   * get the mixed db with the oldest update time
   *
   * @param context
   * @return
   */
  private static MixedDbEntry getOldestEntry(EcmContext context) {
    MixedDbEntry oldestEntry = null;
    for (int i = 0; i < EcmConfig.getNumberOfMixedDbs(); i++) {
      MixedDbEntry nextEntry = cache.get(i);
      if (nextEntry == null) {
        nextEntry = updateEntry(i, null, context);
        cache.put(i, nextEntry);
      }
      // The strict comparison keeps the lower index on equal timestamps.
      if (oldestEntry == null || nextEntry.getUpdateTime() < oldestEntry.getUpdateTime()) {
        oldestEntry = nextEntry;
      }
    }
    return oldestEntry;
  }

  /**
   * get the mixed db with the fewest collections
   *
   * @param context
   * @return
   */
  private static MixedDbEntry getMinEntry(EcmContext context) {
    MixedDbEntry minEntry = null;
    for (int i = 0; i < EcmConfig.getNumberOfMixedDbs(); i++) {
      MixedDbEntry nextEntry = cache.get(i);
      if (nextEntry == null) {
        nextEntry = updateEntry(i, null, context);
        cache.put(i, nextEntry);
      }
      // On equal counts the lowest index wins, so equally filled databases fill in index order.
      if (minEntry == null || nextEntry.getCollCounter().intValue() < minEntry.getCollCounter().intValue()) {
        minEntry = nextEntry;
      }
    }
    return minEntry;
  }

  /**
   * init the cache from db
   *
   * @param context
   */
  private static void init(EcmContext context) {
    // The check and assignment are not atomic by themselves and rely on being called only from the
    // synchronized selector.
    if (cache == null) {
      final ConcurrentHashMap<Integer, MixedDbEntry> tmpCache = getAllEntriesAsMap(context);
      // Fills indexes with no stored document yet, so the loops that follow find an entry for
      // every index.
      for (int i = 0; i < EcmConfig.getNumberOfMixedDbs(); i++) {
        if (!tmpCache.containsKey(i)) {
          final MixedDbEntry entry = updateEntry(i, null, context);
          tmpCache.put(i, entry);
        }
      }
      cache = tmpCache;
    }
  }

  /**
   * update one entry
   *
   * @param counter
   * @param entryFromCache
   * @param context
   * @return
   */
  private static MixedDbEntry updateEntry(int counter, MixedDbEntry entryFromCache, EcmContext context) {
    DBObject query = new BasicDBObject();
    query.put(COUNTER, counter);

    DBCollection mixedDbColl = getSystemDbMixedDbCollection(context);
    DBObject oldDbo = MongoDbReader.findOne(mixedDbColl, query, context);
    // With no stored document or no cached entry there is nothing to compare, so the entry is
    // recounted.
    if (oldDbo == null || entryFromCache == null) {
      // ok, anyway update
    } else {
      MixedDbEntry storedEntry = fromDBObjectToMixedDbEntry(oldDbo);
      // If another process stored time 200 while the cache holds 150, the stored entry is returned
      // without recounting.
      if (storedEntry.getUpdateTime() > entryFromCache.getUpdateTime()) {
        return storedEntry;
      }
    }

    String mixedDbName = getMixedDbName(counter);
    Mongo mongo = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
    int numOfColls = MongoDbReader.getNumOfColls(mongo, mixedDbName, context);

    MixedDbEntry mixedDbEntry = new MixedDbEntry(counter, numOfColls, System.currentTimeMillis());
    DBObject newDbo = toDbObject(mixedDbEntry);
    if (oldDbo != null) {
      MongoDbWriter.update(null, null, mixedDbColl, mixedDbName, newDbo, query, 1, context);
    } else {
      // Insert can race with another process creating the same index.
      try {
        MongoDbWriter.insert(null, null, newDbo, mixedDbColl, context);
      } catch (RuntimeException e) {
        // typically a "duplicate key" exception
        oldDbo = MongoDbReader.findOne(mixedDbColl, query, context);
        // A failed insert with no matching document afterwards was not caused by the unique key,
        // so the error is passed on.
        if (oldDbo == null) { // not such an exception!
          throw e;
        } // else another creator won
        // The other process's document is overwritten with this fresh count.
        MongoDbWriter.update(null, null, mixedDbColl, mixedDbName, newDbo, query, 1, context);
      }
    }
    return mixedDbEntry;
  }

  private static DBObject toDbObject(MixedDbEntry entry) {
    BasicDBObject result = new BasicDBObject();
    result.put(COUNTER, entry.getCounter());
    result.put(NUMBER_OF_COLLECTIONS, entry.getCollCounter());
    result.put(UPDATE_TIME, entry.getUpdateTime());
    return result;
  }

  /**
   * get DB name from counter
   *
   * @param counter
   * @return
   */
  private static String getMixedDbName(int counter) {
    return ConstDbsAndCollections.getMixedDbName(counter);
  }

  private static ConcurrentHashMap<Integer, MixedDbEntry> getAllEntriesAsMap(EcmContext context) {
    final ConcurrentHashMap<Integer, MixedDbEntry> allEntries = new ConcurrentHashMap<Integer, MixedDbEntry>();
    final DBCollection mixedDbColl = getSystemDbMixedDbCollection(context);
    List<DBObject> dboList = MongoDbReader.findDboList(mixedDbColl, context);
    for (DBObject dbObject : dboList) {
      MixedDbEntry next = fromDBObjectToMixedDbEntry(dbObject);
      allEntries.put(next.getCounter(), next);
    }
    return allEntries;
  }

  private static MixedDbEntry fromDBObjectToMixedDbEntry(DBObject dbo) {
    if (dbo == null) {
      return null;
    }
    // The casts expect the types that toDbObject writes: integers for counter and count and a long
    // for the time.
    Integer counter = (Integer) dbo.get(COUNTER);
    Integer numOfCollections = (Integer) dbo.get(NUMBER_OF_COLLECTIONS);
    Long updateTime = (Long) dbo.get(UPDATE_TIME);
    MixedDbEntry result = new MixedDbEntry(counter, numOfCollections, updateTime);
    return result;
  }
}
