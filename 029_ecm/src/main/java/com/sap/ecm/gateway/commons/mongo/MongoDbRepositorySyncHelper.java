/*
 * Coordinates an exclusive block per repository, tenant and sync type, kept as a document in the
 * "RepositorySync" collection of the system database on the metadata master Mongo and mirrored in
 * a static in-process map. A caller obtains a block with blockForTenantRepo, keeps it alive with
 * the refresh methods using its change token, and releases it with unblockForTenantRepo. A block
 * can only be refreshed while it is at most one hour old, and another caller can only take it over
 * once it is more than two hours old. Every method that touches the map is synchronized on the
 * class. Updates also match on the stored change token and time, so a document changed by another
 * process is not overwritten.
 */
package com.sap.ecm.gateway.commons.mongo;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.sap.ecm.gateway.commons.api.SyncEntryInfo;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbReader;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbWriter;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Tracer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

public class MongoDbRepositorySyncHelper {

	private static Logger logger = Logger
			.getLogger(MongoDbRepositorySyncHelper.class);

	/**
	 * 3,600,000 ms: a block older than this can no longer be refreshed, and getEntry reports it as
	 * OLD_INVALID_ENTRY.
	 */
	private static final long ONE_HOUR = 1000 * 60 * 60;
	/**
	 * 7,200,000 ms: only a block older than this can be taken over by blockForType.
	 */
	private static final long TWO_HOURS = ONE_HOUR * 2;

	// the names of the fields used for MongoDb
	public static final String REP_ID = "repId";
	public static final String TENANT = "tenant";
	private static final String SYNC_TYPE = "syncType";
	private static final String SUBTYPE = "subtype";
	private static final String CHANGE_TOKEN = "changeToken";
	public static final String TIME = "time";
	private static final String START_TIME = "startTime";
	public static final String IDENTIFIER = "identifier";
	private static final String INFO = "info";

	/**
	 * The only sync type that both checkParameter overloads accept.
	 */
	public static String SYNC_TYPE_TENANT_REPO = "tenantRepo";
	
	/**
	 * Subtype values are stored in the subtype field and read back unchanged; this class never
	 * branches on them.
	 */
	public static String SUBTYPE_IMPORT = "import";
	public static String SUBTYPE_EXPORT = "export";
	public static String SUBTYPE_MODIFY_TYPES = "modifyTypes";

	/**
	 * Blocks created or refreshed in this JVM, keyed by getKey. It is a plain HashMap, so it
	 * relies on every access running inside a synchronized static method of this class.
	 */
	private static HashMap<String, RepositorySyncEntryMongo> syncCache = new HashMap<String, RepositorySyncEntryMongo>();

	/**
	 * The unique index on (repId, tenant, syncType) allows at most one block document per
	 * repository, tenant and type. The identifier index serves getEntryForIdentifier, and the time
	 * index serves removeOld and since queries.
	 */
	public static void ensuresIndexesForRepositorySyncHelper(
			EcmContext ecmContext) {
		DBCollection repSyncColl = getSystemDbRepositorySyncHelperCollection(ecmContext);
		List<String> keys = new ArrayList<String>();
		keys.add(REP_ID);
		keys.add(TENANT);
		keys.add(SYNC_TYPE);
		MongoDbWriter.ensureUniqueIndexForKeys(null, null, repSyncColl, keys,
				ecmContext);
		keys = new ArrayList<String>();
		keys.add(REP_ID);
		keys.add(TENANT);
		keys.add(IDENTIFIER);
		MongoDbWriter.ensureIndexForKeys(null, null, repSyncColl, keys,
				ecmContext);
		MongoDbWriter.ensureIndexForKey(null, null, repSyncColl, TIME, ecmContext);
	}

	/**
	 * The master connection and the system database are resolved again on every call, and every
	 * operation in this class goes through here.
	 */
	public static DBCollection getSystemDbRepositorySyncHelperCollection(
			EcmContext ecmContext) {
		Mongo mongoMaster = EcmConfigForMongoDbMaster
				.getMongoMetaDataMasterOnly(ecmContext);
		DB db = MongoDbReader.getSystemDbFromMetaDataMasterMongo(mongoMaster,
				ecmContext);
		return MongoDbReader.getCollection(db, "RepositorySync", null, ecmContext);
	}

	public synchronized static RepositorySyncEntryMongo blockForTenantRepo(
			String repositoryId, String tenant, String identifier, String subType, EcmContext ecmContext) {

		String type = SYNC_TYPE_TENANT_REPO;
		return blockForType(repositoryId, tenant, identifier, type, subType, ecmContext);
	}

	/**
	 * Inserts a new block if none exists. If one exists, it is taken over only when it is more
	 * than two hours old; otherwise the method throws. For example, an existing block stamped 2.5
	 * hours ago is taken over with a new token, while one stamped 30 minutes ago raises a
	 * blocked-repository exception.
	 */
	private static RepositorySyncEntryMongo blockForType(String repositoryId, String tenant,
			String identifier, String type, String subType, EcmContext ecmContext) {
		checkParameter(repositoryId, tenant, type, ecmContext);
		DBCollection repSyncColl = getSystemDbRepositorySyncHelperCollection(ecmContext);
		DBObject query = buildRepTenantTypeQuery(repositoryId, tenant, type);
		DBObject syncDbo = MongoDbReader.findOne(repSyncColl, query, ecmContext);
		// No document matches repository, tenant and type, so a new block is inserted. A
		// concurrent insert by another process would collide with the unique index.
		if (syncDbo == null) {
			// means there is no entry for this repo
			RepositorySyncEntryMongo newRepSyncEntry = new RepositorySyncEntryMongo(repositoryId,
					tenant, type, subType, identifier);
			DBObject newDbo = toDbObject(newRepSyncEntry);
			MongoDbWriter.insert(null, null, newDbo, repSyncColl, ecmContext);
			String key = getKey(repositoryId, tenant, type);
			syncCache.put(key, newRepSyncEntry);
			// The caller gets a new object built from the cached entry, not the cached instance
			// itself.
			return new RepositorySyncEntryMongo(newRepSyncEntry);
		} else {
			RepositorySyncEntryMongo oldRepSyncEntry = fromDBObjectToRepSyncEntry(syncDbo);
			// check if the old has a time stamp longer 2 hours ago
			if (isVeryOldEntry(oldRepSyncEntry)) {
				// overwrite old entry
				DBObject updateQuery = buildRepTenantTypeChangeTokenTimeQuery(
						repositoryId, tenant, type, oldRepSyncEntry.getChangeToken(), 
						oldRepSyncEntry.getTimestamp());
				// change the change token
				String newChangeToken = ObjectId.get().toString();
				oldRepSyncEntry.setChangeToken(newChangeToken);
				oldRepSyncEntry.setTimestamp(System.currentTimeMillis());
				oldRepSyncEntry.setIdentifier(identifier);
				oldRepSyncEntry.setSubType(subType);
				DBObject newDbo = toDbObject(oldRepSyncEntry);
				MongoDbWriter.update(null, null, repSyncColl, repositoryId, newDbo, updateQuery, 1,
						ecmContext);
				String key = getKey(repositoryId, tenant, type);
				syncCache.put(key, oldRepSyncEntry);
				return new RepositorySyncEntryMongo(oldRepSyncEntry);
			} else {
				// The block is at most two hours old, so it still belongs to its current holder.
				throw Tracer.createBlockedRepositoryException(
						"Blocked repository by sync type " + type,
						repositoryId, ecmContext, null);
			}
		}
	}

	/**
	 * Refreshes the time stamp of an existing block so that it stays valid.
	 */
	public synchronized static void refreshBlockForTenantRepo(String repositoryId,
			String tenant, String changeToken, EcmContext ecmContext) {

		String type = SYNC_TYPE_TENANT_REPO;
		refreshBlockForAllTypes(repositoryId, tenant, changeToken, type, ecmContext);
	}
	
	// just refresh the block
	public synchronized static void refreshBlockForSyncEntry(RepositorySyncEntryMongo cacheEntryFetchedBefore, 
			EcmContext ecmContext) {
		// check that first the cache is still the same
		String key = getKey(cacheEntryFetchedBefore.getRepositoryId(), cacheEntryFetchedBefore.getTenant(), 
				cacheEntryFetchedBefore.getType());
		// The check is reference identity, not equality. A successful refresh puts a newly read
		// object into the map, so the same argument object no longer matches on a later call, and
		// the call silently does nothing.
		RepositorySyncEntryMongo cacheEntry = syncCache.get(key);
		if (cacheEntry != null && cacheEntry == cacheEntryFetchedBefore) {
			// cache values match, now check entry in MongoDb
			refreshBlockForAllTypes(cacheEntryFetchedBefore.getRepositoryId(), 
					cacheEntryFetchedBefore.getTenant(), 
					cacheEntryFetchedBefore.getChangeToken(), cacheEntryFetchedBefore.getType(), 
					ecmContext);
		} else {
			// no cache entry or cache entry changed
			// just do nothing and do not try to refresh the block
		}
	}

	/**
	 * Finds the block by its token. If it is missing, the method drops the matching map entry and
	 * throws. If it is at most one hour old, its timestamp is advanced with a conditional update.
	 * Otherwise the map entry is dropped and the method throws. For example, a refresh 50 minutes
	 * after the last stamp succeeds, while one after 70 minutes throws, even though others cannot
	 * take the block over until two hours have passed.
	 */
	private static void refreshBlockForAllTypes(String repositoryId, String tenant,
			String changeToken, String type, EcmContext ecmContext) {
		checkParameter(repositoryId, tenant, changeToken, type, ecmContext);
		String key = getKey(repositoryId, tenant, type);
		DBCollection repSyncColl = getSystemDbRepositorySyncHelperCollection(ecmContext);
		DBObject query = buildRepTenantTypeChangeTokenQuery(repositoryId, tenant, type,
				changeToken);
		DBObject syncDbo = MongoDbReader.findOne(repSyncColl, query, ecmContext);
		if (syncDbo == null) {
			RepositorySyncEntryMongo cacheEntry = syncCache.get(key);
			// The map entry is removed only if it carries this token, so a newer block held under
			// the same key survives.
			if (cacheEntry != null && cacheEntry.getChangeToken().equals(changeToken)) {
				syncCache.remove(key);
			}
			throw Tracer.createCmisRuntimeException(
					"Error refresh blocking null entry during repository import", repositoryId,
					ecmContext, null, logger);
		} else {
			// check timestamp of block
			RepositorySyncEntryMongo oldRepSyncEntry = fromDBObjectToRepSyncEntry(syncDbo);
			if (!isOldEntry(oldRepSyncEntry)) {
				DBObject updateQuery = buildRepTenantTypeChangeTokenTimeQuery(
						repositoryId, tenant, type, oldRepSyncEntry.getChangeToken(), 
						oldRepSyncEntry.getTimestamp());
				oldRepSyncEntry.setTimestamp(System.currentTimeMillis());
				DBObject newDbo = toDbObject(oldRepSyncEntry);
				MongoDbWriter.update(null, null, repSyncColl, repositoryId, newDbo, updateQuery, 1,
						ecmContext);
				// The map now holds the object freshly read and updated here, replacing the
				// previous instance.
				syncCache.put(key, oldRepSyncEntry);
			} else {
				syncCache.remove(key);
				throw Tracer.createCmisRuntimeException(
						"Error refresh blocking old entry during repository import", repositoryId,
						ecmContext, null, logger);
			}
		}
	}

	/**
	 * Same as the other overload, but also requires a non-null change token. Any type other than
	 * tenantRepo, null included, is rejected.
	 */
	private static void checkParameter(String repositoryId, String tenant, String changeToken,
			String type, EcmContext ecmContext) {
		if (repositoryId == null || tenant == null || changeToken == null || ecmContext == null) {
			throw Tracer.createCmisRuntimeException("parameter is null", repositoryId, ecmContext,
					null, logger);
		}
		if (type != null && SYNC_TYPE_TENANT_REPO.equals(type)) {
			// do nothing
		} else {
			throw Tracer.createCmisRuntimeException("type is wrong: " + type, repositoryId,
					ecmContext, null, logger);
		}
	}

	private static void checkParameter(String repositoryId, String tenant, String type,
			EcmContext ecmContext) {
		if (repositoryId == null || tenant == null || ecmContext == null) {
			throw Tracer.createCmisRuntimeException("parameter is null", repositoryId, ecmContext,
					null, logger);
		}
		if (type != null && SYNC_TYPE_TENANT_REPO.equals(type)) {
			// do nothing
		} else {
			throw Tracer.createCmisRuntimeException("type is wrong: " + type, repositoryId,
					ecmContext, null, logger);
		}

	}

	public synchronized static void unblockForTenantRepo(String repositoryId, String tenant,
			String changeToken, EcmContext ecmContext) {
		String type = SYNC_TYPE_TENANT_REPO;
		unblockForType(repositoryId, tenant, changeToken, type, ecmContext);
	}

	private static void unblockForType(String repositoryId, String tenant, String changeToken,
			String type, EcmContext ecmContext) {
		// reset the master counter
		EcmConfigForMongoDbMaster.resetMongoMasterCounter(ecmContext);

		checkParameter(repositoryId, tenant, changeToken, type, ecmContext);
		// remove also from cache
		String key = getKey(repositoryId, tenant, type);
		// The map is cleaned before the database is checked, so a matching map entry is dropped
		// even if the document is already gone.
		RepositorySyncEntryMongo cacheEntry = syncCache.get(key);
		if (cacheEntry != null && cacheEntry.getChangeToken().equals(changeToken)) {
			syncCache.remove(key);
		}

		DBCollection repSyncColl = getSystemDbRepositorySyncHelperCollection(ecmContext);
		DBObject query = buildRepTenantTypeChangeTokenQuery(repositoryId, tenant, type, changeToken);
		DBObject syncDbo = MongoDbReader.findOne(repSyncColl, query, ecmContext);
		// No document carries this token, for example because the block was taken over or removed
		// by removeOld.
		if (syncDbo == null) {
			throw Tracer.createCmisRuntimeException("Error unblocking null entry", repositoryId,
					ecmContext, null, logger);
		} else {
			// Deletes using the same repository, tenant, type and token query that found the
			// document.
			MongoDbWriter.removeOneWithCheck(null, null, repSyncColl, query, ecmContext);
		}
	}

	/**
	 * Returns a new list, but its elements are the live objects held in the map.
	 */
	public synchronized static List<RepositorySyncEntryMongo> getCacheEntries() {
		ArrayList<RepositorySyncEntryMongo> result = new ArrayList<RepositorySyncEntryMongo>();
		Iterator<Map.Entry<String, RepositorySyncEntryMongo>> nextIt = syncCache
				.entrySet().iterator();
		while (nextIt.hasNext()) {
			Map.Entry<String, RepositorySyncEntryMongo> next = nextIt.next();
			result.add(next.getValue());
		}
		return result;
	}

	/**
	 * Deletes every document whose time is strictly earlier than the argument, whatever its type
	 * or token, including blocks still in use. The in-process map is not touched.
	 */
	public synchronized static void removeOld(long beforeTimeStamp, EcmContext ecmContext) {
		// remove old entries
		BasicDBObject query = buildOldEntryQuery(beforeTimeStamp);
		DBCollection repSyncColl = getSystemDbRepositorySyncHelperCollection(ecmContext);
		MongoDbWriter.removeAll(null, null, repSyncColl, query, ecmContext);
	}

	private static boolean isVeryOldEntry(RepositorySyncEntryMongo oldRepSyncEntry) {
		long currentTimeMillis = System.currentTimeMillis();
		// The comparison is strictly greater, so an age of exactly two hours does not count as
		// very old.
		if (currentTimeMillis - oldRepSyncEntry.getTimestamp() > TWO_HOURS) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean isOldEntry(RepositorySyncEntryMongo oldRepSyncEntry) {
		long currentTimeMillis = System.currentTimeMillis();
		if (currentTimeMillis - oldRepSyncEntry.getTimestamp() > ONE_HOUR) {
			return true;
		} else {
			return false;
		}
	}

	private static String getKey(String repositoryId, String tenant, String syncType) {
		// For example, "r1", "t1", "tenantRepo" gives "r1_t1_tenantRepo".
		return repositoryId + "_" + tenant + "_" + syncType;
	}

	/**
	 * Subtype, identifier and info are written only when non-null. Info is stored as its toString
	 * text and read back with SyncEntryInfo.valueOf.
	 */
	static DBObject toDbObject(RepositorySyncEntryMongo entry) {
		BasicDBObject result = new BasicDBObject();
		result.put(REP_ID, entry.getRepositoryId());
		result.put(TENANT, entry.getTenant());
		result.put(SYNC_TYPE, entry.getType());
		if (entry.getSubType() != null) {
			result.put(SUBTYPE, entry.getSubType());
		}
		result.put(CHANGE_TOKEN, entry.getChangeToken());
		result.put(TIME, entry.getTimestamp());
		result.put(START_TIME, entry.getStartTime());
		if (entry.getIdentifier() != null) {
			result.put(IDENTIFIER, entry.getIdentifier());
		}
		if (entry.getInfo() != null) {
			result.put(INFO, entry.getInfo().toString());
		}
		return result;
	}

	/**
	 * Reverse of toDbObject. Optional fields that were never written come back as null.
	 */
	static RepositorySyncEntryMongo fromDBObjectToRepSyncEntry(DBObject dbo) {
		RepositorySyncEntryMongo result = new RepositorySyncEntryMongo();
		result.setRepositoryId((String) dbo.get(REP_ID));
		result.setTenant((String) dbo.get(TENANT));
		result.setType((String) dbo.get(SYNC_TYPE));
		result.setSubType((String) dbo.get(SUBTYPE));
		result.setChangeToken((String) dbo.get(CHANGE_TOKEN));
		result.setTimestamp((Long) dbo.get(TIME));
		result.setStartTime((Long) dbo.get(START_TIME));
		result.setIdentifier((String) dbo.get(IDENTIFIER));
		String infoString = (String) dbo.get(INFO);
		if (infoString != null) {
			result.setInfo(SyncEntryInfo.valueOf(infoString));
		}
		return result;
	}

	static BasicDBObject buildOldEntryQuery(long beforeTimeStamp) {
		BasicDBObject query = new BasicDBObject();
		// $lt makes the bound exclusive.
		query.put(TIME, new BasicDBObject("$lt", beforeTimeStamp));
		return query;
	}

	private static DBObject buildRepTenantTypeQuery(String repositoryId, String tenant,
			String syncType) {
		DBObject query = new BasicDBObject();
		query.put(REP_ID, repositoryId);
		query.put(TENANT, tenant);
		query.put(SYNC_TYPE, syncType);
		return query;
	}

	static DBObject buildRepTenantIdentifierQuery(String repositoryId, String tenant,
			String identifier) {
		DBObject query = new BasicDBObject();
		query.put(REP_ID, repositoryId);
		query.put(TENANT, tenant);
		query.put(IDENTIFIER, identifier);
		return query;
	}

	/**
	 * Matches entries of every sync type whose time is at or after since, because $gte makes the
	 * bound inclusive.
	 */
	public static DBObject buildRepTenantSinceQuery(String repositoryId, String tenant, long since) {
		DBObject query = new BasicDBObject();
		query.put(REP_ID, repositoryId);
		query.put(TENANT, tenant);
		query.put(TIME, new BasicDBObject("$gte", since));
		return query;
	}

	private static DBObject buildRepTenantTypeChangeTokenQuery(String repositoryId, String tenant,
			String syncType, String changeToken) {
		DBObject query = buildRepTenantTypeQuery(repositoryId, tenant, syncType);
		query.put(CHANGE_TOKEN, changeToken);
		return query;
	}
	
	/**
	 * The exact time match is what makes the updates in blockForType and refreshBlockForAllTypes
	 * conditional on the document being unchanged since it was read.
	 */
	private static DBObject buildRepTenantTypeChangeTokenTimeQuery(String repositoryId, String tenant,
			String syncType, String changeToken, long time) {
		DBObject query = buildRepTenantTypeChangeTokenQuery(repositoryId, tenant, syncType, changeToken);
		query.put(TIME, time);
		return query;
	}

	/**
	 * Returns null if no block exists. The info on the result is derived from the entry's current
	 * age, not taken from the stored value.
	 */
	public static synchronized RepositorySyncEntryMongo getEntry(String repositoryId, String tenant,
			String type, EcmContext ecmContext) {
		DBCollection repSyncColl = getSystemDbRepositorySyncHelperCollection(ecmContext);
		DBObject query = buildRepTenantTypeQuery(repositoryId, tenant, type);
		return getEntryWithInfo(repSyncColl, query, ecmContext);
	}

	public static synchronized RepositorySyncEntryMongo getEntryForIdentifier(String repositoryId,
			String tenant, String identifier, EcmContext ecmContext) {
		DBCollection repSyncColl = getSystemDbRepositorySyncHelperCollection(ecmContext);
		DBObject query = buildRepTenantIdentifierQuery(repositoryId, tenant, identifier);
		return getEntryWithInfo(repSyncColl, query, ecmContext);
	}

	private static RepositorySyncEntryMongo getEntryWithInfo(DBCollection repSyncColl,
			DBObject query, EcmContext ecmContext) {
		DBObject dbo = MongoDbReader.findOne(repSyncColl, query, ecmContext);
		RepositorySyncEntryMongo entry = null;
		if (dbo != null) {
			entry = fromDBObjectToRepSyncEntry(dbo);
			setInfo(entry);
		}
		return entry;
	}

	/**
	 * For example, an age of 10 minutes gives RUNNING, 90 minutes gives OLD_INVALID_ENTRY, and 3
	 * hours gives VERY_OLD_INVALID_ENTRY.
	 */
	private static void setInfo(RepositorySyncEntryMongo entry) {
		if (isVeryOldEntry(entry)) {
			entry.setInfo(SyncEntryInfo.VERY_OLD_INVALID_ENTRY);
		} else if (isOldEntry(entry)) {
			entry.setInfo(SyncEntryInfo.OLD_INVALID_ENTRY);
		} else {
			entry.setInfo(SyncEntryInfo.RUNNING);
		}
	}

	/**
	 * Scans the whole map linearly and returns the first entry whose token equals the argument, or
	 * null if there is none.
	 */
	public static synchronized RepositorySyncEntryMongo getCacheEntry(String changeToken) {
		Set<Map.Entry<String, RepositorySyncEntryMongo>> entrySet = syncCache.entrySet();
		Iterator<Map.Entry<String, RepositorySyncEntryMongo>> it = entrySet.iterator();
		while (it.hasNext()) {
			Map.Entry<String, RepositorySyncEntryMongo> entry = it.next();
			if (entry.getValue().getChangeToken().equals(changeToken)) {
				return entry.getValue();
			}
		}
		return null;
	}

}
