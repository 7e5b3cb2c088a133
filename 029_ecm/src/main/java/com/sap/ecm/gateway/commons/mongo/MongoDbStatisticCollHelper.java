/*
 * Records one statistics document per content stream and operation kind in a per-tenant
 * collection, holding the content id, size, an insert flag and a timestamp. setStatisticsEntry
 * looks a document up by content id and insert flag, then either refreshes its timestamp or
 * inserts a new one. getContentStoreStatEntries and deleteOldEntriesAsync split the collection at
 * a time value with complementary bounds: reads include the cutoff, deletes exclude it. All access
 * goes through getStatisticCollection on the master-only metadata connection.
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

import java.util.LinkedList;
import java.util.List;

public class MongoDbStatisticCollHelper {

	
	private static final String IS_INSERT = "isInsert";
	private static final String SIZE = "size";
	private static final String TIME = "time";
	private static final String CONTENT_ID = "contentId";

	
	/**
	 * Both indexes are non-unique. One serves the contentId lookups in setStatisticsEntry and
	 * getStatisticsEntry, the other the time range queries.
	 */
	public static void ensureIndexes(String repositoryId,
			TenantInfoMongo tenantInfo, EcmContext context) {

		DBCollection statColl = getStatisticCollection(tenantInfo, context);
		MongoDbWriter.ensureIndexForKey	(repositoryId, tenantInfo.getCollectionUuid(), statColl, CONTENT_ID, context);
		MongoDbWriter.ensureIndexForKey	(repositoryId, tenantInfo.getCollectionUuid(), statColl, TIME, context);		
	}
	
	public static DBCollection getStatisticCollection(
			TenantInfoMongo tenantInfo, EcmContext context) {
		Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
		DBCollection statColl = MongoDbReader.getStatisticCollection(mongoMaster, tenantInfo, context);

		return statColl;
	}


	/**
	 * The same (contentId, insert) pair is used both to find the document and to match it in the
	 * update, so a stream has separate documents for insert true and insert false.
	 */
	public static void setStatisticsEntry(String repositoryId,
			TenantInfoMongo tenantInfo, 
			String contentStreamId, 
			Long contentSize,
			boolean insert,
			EcmContext context) {
		DBCollection statisticColl = getStatisticCollection(tenantInfo, context);
		
		DBObject query = new BasicDBObject();
		query.put(CONTENT_ID, contentStreamId);
		query.put(IS_INSERT, insert);
		DBObject statDbo = MongoDbReader.findOne(statisticColl, query, context);
		
		// A single timestamp is taken for this call and used on both branches.
		Long timestamp = System.currentTimeMillis();
		if (statDbo != null) {
			// An existing document keeps its stored size; only its timestamp changes, so the
			// contentSize argument is ignored on this path. A stored size of 100 stays 100 even if
			// 200 is passed.
			StatisticsCollectionEntryMongo statEntry = fromDBObjectToStatEntry(statDbo);
			statEntry.setTimestamp(timestamp);
			statDbo = toDbObject(statEntry);
			MongoDbWriter.update(repositoryId, tenantInfo.getCollectionUuid(), statisticColl, statEntry.getContentId(), 
					statDbo, query, 1, context);			
			
		} else {
			// A new document gets the size passed in and the current timestamp.
			StatisticsCollectionEntryMongo statEntry = new StatisticsCollectionEntryMongo(contentStreamId, contentSize, insert, timestamp);
			statDbo = toDbObject(statEntry);
			MongoDbWriter.insert(repositoryId, tenantInfo.getCollectionUuid(), statDbo, statisticColl, context);			
		}
	}

	/**
	 * Field names must match those read in fromDBObjectToStatEntry.
	 */
	private static DBObject toDbObject(
			StatisticsCollectionEntryMongo entry) {
		BasicDBObject result = new BasicDBObject();
		result.put(CONTENT_ID, entry.getContentId());
		result.put(SIZE, entry.getContentSize());
		result.put(IS_INSERT, entry.isInsert());
		result.put(TIME, entry.getTimestamp());
		return result;
	}

	/**
	 * A null input gives null, which lets getStatisticsEntry return null when no document matches.
	 * The casts require size and time to be stored as Long.
	 */
	private static StatisticsCollectionEntryMongo fromDBObjectToStatEntry(
			DBObject dbo) {
		if (dbo == null) {
			return null;
		}
		String contentId = (String)dbo.get(CONTENT_ID);
		Long contentSize = (Long)dbo.get(SIZE);
		Boolean isInsert = (Boolean)dbo.get(IS_INSERT);
		Long time = (Long)dbo.get(TIME);

		StatisticsCollectionEntryMongo result = 
				new StatisticsCollectionEntryMongo(contentId, contentSize, isInsert, time);
		return result;
	}

	/**
	 * The lower bound is inclusive ($gte). With fromIncludingThis 5000, an entry at 5000 is
	 * returned and one at 4999 is not.
	 */
	public static  List<StatisticsCollectionEntryMongo> getContentStoreStatEntries(
			TenantInfoMongo tenantInfo,
			long fromIncludingThis,
			EcmContext context) {
		
		List<StatisticsCollectionEntryMongo> result = new LinkedList<StatisticsCollectionEntryMongo>();
		DBCollection statisticColl = getStatisticCollection(tenantInfo, context);
		BasicDBObject query = new BasicDBObject();
		query.put(TIME, new BasicDBObject("$gte",fromIncludingThis));
		List<DBObject> dboList = MongoDbReader.findDboList(statisticColl, query, context);
		
		for (DBObject nextDbo: dboList) {
			result.add(fromDBObjectToStatEntry(nextDbo));
		}
		return result;
	}
	
	public static StatisticsCollectionEntryMongo getStatisticsEntry(TenantInfoMongo tenantInfo,
			String contentStreamId, boolean insert, EcmContext context) {
		DBCollection statisticColl = getStatisticCollection(tenantInfo, context);
		BasicDBObject query = new BasicDBObject();
		query.put(CONTENT_ID, contentStreamId);
		query.put(IS_INSERT, insert);
		DBObject dbo = MongoDbReader.findOne(statisticColl, query, context);
		return fromDBObjectToStatEntry(dbo);
	}
	
	/**
	 * The bound is strict ($lt), the opposite of the $gte read. With the same cutoff 5000, an
	 * entry at 5000 survives deletion and is still returned by getContentStoreStatEntries.
	 */
	public static void deleteOldEntriesAsync(String repositoryId, TenantInfoMongo tenantInfo, 
			long beforeExcludingThis, EcmContext context) {
		
		DBCollection statisticColl = getStatisticCollection(tenantInfo, context);
		BasicDBObject query = new BasicDBObject();
		query.put(TIME, new BasicDBObject("$lt", beforeExcludingThis));
		if (EcmConfig.runsInTestMode()) {
			MongoDbWriter.removeAll(repositoryId, tenantInfo.getCollectionUuid(), 
				statisticColl, query, context);
		} else {
			MongoDbWriter.removeAsync(repositoryId, tenantInfo.getCollectionUuid(), 
				statisticColl, query, context);
		}
		
		
	}
}
