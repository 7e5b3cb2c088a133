/*
 * Stores and reads stat-sum entries, each a set of six Long fields, in a per-tenant collection
 * reached through the master-only metadata connection. Every public method resolves the collection
 * again through getStatSumCollection and converts between entries and documents with the two
 * private mappers. getLastStatSum reads the whole collection, picks the entry with the highest
 * counter and turns it into a StorageInfo. ensureIndexes sets a unique index on counter, so the
 * database rejects a second entry with an existing counter.
 */
package com.sap.ecm.gateway.commons.mongo;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbReader;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbWriter;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.StorageInfo;

import java.util.ArrayList;
import java.util.List;

public class MongoDbStatSumCollHelper {

	private static final String TMP_ACC_TIME = "tmpAccTime";
	private static final String TMP_AMMOUNT = "tmpAmmount";
	private static final String STORAGE_TIME = "storageTime";
	private static final String COUNTER = "counter";
	private static final String ACC_TIME = "accTime";
	private static final String AMMOUNT = "ammount";

	
	/**
	 * Once this unique index exists, inserting an entry whose counter is already stored is
	 * rejected by the database.
	 */
	public static void ensureIndexes(String repositoryId,
			TenantInfoMongo tenantInfo, EcmContext context) {

		DBCollection statColl = getStatSumCollection(tenantInfo, context);
		MongoDbWriter.ensureUniqueIndexForKey(repositoryId, tenantInfo.getCollectionUuid(), statColl, COUNTER, context);		
	}
	
	/**
	 * Nothing is cached here, so each call looks up the master connection and the tenant's
	 * collection again.
	 */
	public static DBCollection getStatSumCollection(TenantInfoMongo tenantInfo, EcmContext context) {
		Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
		DBCollection statColl = MongoDbReader.getStatSumCollection(mongoMaster, tenantInfo, context);
		return statColl;

	}


	
	/**
	 * Every field is cast to Long, so a value stored as another numeric type throws
	 * ClassCastException. A missing field reads as null.
	 */
	private static StatSumCollectionEntryMongo fromDBObjectToStatSumEntry(
			DBObject dbo) {
		StatSumCollectionEntryMongo result = new StatSumCollectionEntryMongo();
		result.setAmmount((Long)dbo.get(AMMOUNT));
		result.setAccumulationTime((Long)dbo.get(ACC_TIME));
		result.setCounter((Long)dbo.get(COUNTER));
		result.setStorageTime((Long)dbo.get(STORAGE_TIME));
		result.setTmpAmmount((Long)dbo.get(TMP_AMMOUNT));
		result.setTmpAccumulationTime((Long)dbo.get(TMP_ACC_TIME));
		
		return result;
	}

	
	/**
	 * Reads every document with no filter; an empty collection gives an empty list.
	 */
	public static ArrayList<StatSumCollectionEntryMongo> getStatSumArray(TenantInfoMongo tenantInfo, EcmContext context) {
		DBCollection statSumColl = getStatSumCollection(tenantInfo, context);
		List<DBObject> dboList = MongoDbReader.findDboList(statSumColl, context);
		ArrayList<StatSumCollectionEntryMongo> statSumArray = new ArrayList<StatSumCollectionEntryMongo>();
		for (DBObject nextDbo: dboList) {
			StatSumCollectionEntryMongo nextStatSum = fromDBObjectToStatSumEntry(nextDbo);
			statSumArray.add(nextStatSum);
		}
		return statSumArray;		
	}


	public static void insertStatSum(String repositoryId, TenantInfoMongo tenantInfo,
			StatSumCollectionEntryMongo newStatSumEntry, EcmContext context) {
		DBCollection statSumColl = getStatSumCollection(tenantInfo, context);
		DBObject dbo = toDbObject(newStatSumEntry);
		MongoDbWriter.insert(repositoryId, tenantInfo.getCollectionUuid(),
				dbo, statSumColl, context);
		
	}

	/**
	 * The field names must match those read in fromDBObjectToStatSumEntry, or stored entries
	 * cannot be read back.
	 */
	private static DBObject toDbObject(
			StatSumCollectionEntryMongo entry) {
		BasicDBObject result = new BasicDBObject();
		result.put(ACC_TIME, entry.getAccumulationTime());
		result.put(AMMOUNT,entry.getAmmount());
		result.put(COUNTER,entry.getCounter());
		result.put(STORAGE_TIME,entry.getStorageTime());
		result.put(TMP_ACC_TIME, entry.getTmpAccumulationTime());
		result.put(TMP_AMMOUNT,entry.getTmpAmmount());
		return result;
	}

	/**
	 * Deletes entries whose accTime is strictly below the cutoff: with a cutoff of 1000, an entry
	 * at 999 goes and one at 1000 stays. Test mode uses removeAll, and other runs use removeAsync.
	 */
	public static void deleteOldEntriesAsync(String repositoryId, TenantInfoMongo tenantInfo, 
			long beforeExcludingThis, EcmContext context) {
		
		DBCollection statSumColl = getStatSumCollection(tenantInfo, context);
		BasicDBObject query = new BasicDBObject();
		query.put(ACC_TIME, new BasicDBObject("$lt", beforeExcludingThis));
		if (EcmConfig.runsInTestMode()) {
			MongoDbWriter.removeAll(repositoryId, tenantInfo.getCollectionUuid(), 
				statSumColl, query, context);
		} else {
			MongoDbWriter.removeAsync(repositoryId, tenantInfo.getCollectionUuid(), 
				statSumColl, query, context);
		}
	}

	public static StorageInfo getLastStatSum(TenantInfoMongo tenantInfo,	EcmContext context) {
		
		StatSumCollectionEntryMongo lastStatSum = null;
		
		ArrayList<StatSumCollectionEntryMongo> statSumArray = 
				getStatSumArray(tenantInfo, context);

		
		// Keeps the highest counter seen so far. For counters 3, 7 and 5 the entry with 7 is
		// chosen, and because the comparison is strict, the first of two equal counters wins.
		for (StatSumCollectionEntryMongo nextStatSumEntry: statSumArray) {
			if ( (lastStatSum == null) || (nextStatSumEntry.getCounter() > lastStatSum.getCounter()) ) {
				lastStatSum = nextStatSumEntry;
			}
		}

		// With no entries the StorageInfo is returned without any sizes set.
		StorageInfo result = new StorageInfo(null);
		if (lastStatSum != null) {
			// The data size is the stored amount plus the temporary amount, for example 500 + 20 =
			// 520. The other sizes are fixed values and are not derived from the entry.
			long dataSize = lastStatSum.getAmmount() + lastStatSum.getTmpAmmount();
			result.setDataSize(dataSize);
			result.setFileSize(-1);
			result.setIndexSize(0);
			result.setNsSize(0);
			result.setStorageSize(-1);
		}
		
		return result;
	}
	
}
