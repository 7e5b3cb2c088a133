/*
 * Keeps upgrade records keyed by repository and tenant in the "upgrade" collection of the system
 * database on the metadata master, converting between UpgradeInfo and DBObject. Every insert or
 * update writes a fresh random change token, and update and remove match on repId, tenant and that
 * token, so a caller must pass the token from its last read, insert or update; a stale token
 * matches no document. The collection is resolved anew on each call. The compound index over repId
 * and tenant is requested only when owner ACL upgrade is enabled.
 */
package com.sap.ecm.gateway.commons.mongo;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbReader;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbWriter;
import com.sap.ecm.gateway.commons.util.EcmContext;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MongoDbUpgradeHelper {
	/**
	 * These field names are shared by the queries and by both converters, so a rename must change
	 * all of them together.
	 */
	private static final String REP_ID = "repId";
	private static final String TENANT = "tenant";
	private static final String CT = "ct";
	private static final String STATUS = "status";
	private static final String START_TIME = "startTime";
	private static final String UPDATE_TIME = "updateTime";
	
	public static void ensuresIndexesForUpgradeHelper(EcmContext context) {
		
		// With the owner ACL upgrade disabled, no index is requested and the method does nothing.
		if (!EcmConfig.isEnableOwnerAclUpgrade()) {

			return;
		}
		
		
		DBCollection coll = getSystemDbUpgradeCollection(context);
		List<String> keys = new ArrayList<String>();
		keys.add(REP_ID);
		keys.add(TENANT);
		// repId then tenant, in that order, form the compound key given to
		// ensureUniqueIndexForKeys.
		MongoDbWriter.ensureUniqueIndexForKeys(null, null, coll, keys, context);
	}
	
	public static UpgradeInfo getUpgradeInfo(String repId, String tenant, EcmContext context) {
		DBCollection coll = getSystemDbUpgradeCollection(context);
		
		DBObject query = new BasicDBObject();
		query.put(REP_ID, repId);
		query.put(TENANT, tenant);
		
		DBObject dbo = MongoDbReader.findOne(coll, query, context);
		
		// A null from findOne gives a null UpgradeInfo, since the converter returns null for null
		// input.
		return fromDBObjectToUpgradeInfo(dbo);
	}
	
	public static UpgradeInfo insertUpgradeInfo(String repId, String tenant, String status, EcmContext context) {
		DBCollection coll = getSystemDbUpgradeCollection(context);
		
		String changeToken = UUID.randomUUID().toString();
		Long startTime = System.currentTimeMillis();
		// An updateTime of 0 marks a record never updated; startTime is the insert moment in epoch
		// milliseconds.
		Long updateTime = 0L;
		
		UpgradeInfo upgradeInfo = new UpgradeInfo(repId, tenant, changeToken, status, startTime, updateTime); 
		DBObject dbo = toDbObject(upgradeInfo);
		
		MongoDbWriter.insert(null,coll.getDB().getName(),dbo, coll, context);
		
		return upgradeInfo;
	}
	
	/**
	 * The whole document is replaced with all six fields, not patched; the returned object is
	 * built before the write and carries the new token, which later update or remove calls must
	 * use.
	 */
	public static UpgradeInfo update(String repId, String tenant, String changeToken, String status, Long startTime, long updateTime, EcmContext context) {
		String oldChangeToken = changeToken;
		String newChangeToken = UUID.randomUUID().toString();
		
		UpgradeInfo newTotalUpgradeInfo = new UpgradeInfo(repId, tenant, newChangeToken, status, startTime, updateTime);
		
		DBCollection coll = getSystemDbUpgradeCollection(context);
		
		DBObject query = new BasicDBObject();
		query.put(REP_ID, repId);
		query.put(TENANT, tenant);
		// Matching on the old token means a writer holding an outdated token does not match the
		// current document.
		query.put(CT, oldChangeToken);
	
		DBObject dbObject = toDbObject(newTotalUpgradeInfo);
		
		MongoDbWriter.update(null,coll.getDB().getName(),coll,repId, dbObject, query, 1, context);
		
		return newTotalUpgradeInfo;
	}
	
	public static void remove(String repId, String tenant, String changeToken, EcmContext context) {
	
		DBCollection coll = getSystemDbUpgradeCollection(context);
		
		DBObject query = new BasicDBObject();
		query.put(REP_ID, repId);
		query.put(TENANT, tenant);
		query.put(CT, changeToken);
		
		MongoDbWriter.removeOneWithCheck(null, coll.getDB().getName(), coll, query, context);
	}
	
	public static void removeAllExceptSpezified(String repId, EcmContext context) {
		DBCollection coll = getSystemDbUpgradeCollection(context);
		
		BasicDBObject query = new BasicDBObject();
		// Deletes every record whose repId differs, for all tenants; for repId "A", only the
		// records of "A" remain.
		query.put(REP_ID, new BasicDBObject("$ne",repId));
		
		MongoDbWriter.removeAll(null, coll.getDB().getName(), coll, query, context);
	}
	
	private static DBObject toDbObject(UpgradeInfo entry) {
		BasicDBObject result = new BasicDBObject();
		result.put(REP_ID, entry.getRepId());
		result.put(TENANT, entry.getTenant());
		result.put(CT, entry.getChangeToken());
		result.put(STATUS, entry.getStatus());
		result.put(START_TIME, entry.getStartTime());
		result.put(UPDATE_TIME, entry.getUpdateTime());
		return result;
	}
	
	private static UpgradeInfo fromDBObjectToUpgradeInfo(DBObject dbo) {
		if (dbo == null) {
			return null;
		}
		
		String repId = (String) dbo.get(REP_ID);
		String tenant = (String) dbo.get(TENANT);
		String changeToken = (String) dbo.get(CT);
		String status = (String) dbo.get(STATUS);
		// The casts require the stored times to be Long, as toDbObject writes them; a time stored
		// as another number type would throw ClassCastException.
		Long startTime = (Long) dbo.get(START_TIME);
		Long updateTime = (Long) dbo.get(UPDATE_TIME);
		
		UpgradeInfo result = new UpgradeInfo(repId, tenant, changeToken, status, startTime, updateTime);
		return result;
	}
	
	/**
	 * Each call looks up the master Mongo and its system database again; nothing is cached here.
	 */
	private static DBCollection getSystemDbUpgradeCollection(EcmContext context) {
		Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
		DB db = MongoDbReader.getSystemDbFromMetaDataMasterMongo(mongoMaster, context);	
		DBCollection coll = MongoDbReader.getCollection(db, "upgrade", null, context);
		return coll;
	}
}
