/*
 * Records deleted repositories in the "deletedRepos" collection of the system database on the
 * metadata master, one document per deletion with account, repository id, unique name, tenant,
 * deletion date, metadata and content database names and collection uuid. insert writes a record,
 * getEntries and getEntriesForContentDbName read records sorted by ascending deletion date, remove
 * purges records older than a cutoff, and clearForTest empties the collection. Every writer call
 * passes null for the repository id and collection uuid arguments, since this collection belongs
 * to the system database rather than to one tenant. The private converters translate between
 * DeletedRepoEntry and the stored documents using the field name constants.
 */
package com.sap.ecm.gateway.commons.mongo;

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
import java.util.LinkedList;
import java.util.List;

/**
 * Collection kept in system meta data db "deletedRepos" Schema: { account:
 * "account1", repId:
 * "5b2655f4-9e4b-4a4f-ade2-f71815abcbd9",uniqueName:"MyRepository", tenant:
 * "test1", deletionDate: 1356176274,
 * metaDataDbName:"ecm_metadata_replica1_1356176274299", collectionUuid
 * :"...", contentDbName:
 * "ecm_content_replica1_1356176274299_jztmpq6rlqxhaajlmwzhggh"}
 */
public class MongoDbDeletedReposHelper {

	private static final String ACCOUNT = "account";

	private static final String REP_ID = "repId";

	private static final String UNIQUE_NAME = "uniqueName";

	private static final String TENANT = "tenant";

	private static final String DELETION_DATE = "deletionDate";

	private static final String META_DATA_DB_NAME = "metaDataDbName";

	private static final String COLLECTION_UUID = "collectionUuid";

	private static final String CONTENT_DB_NAME = "contentDbName";

	/**
	 * Creates eight index definitions: single-field ones on account, repId, tenant, uniqueName,
	 * deletionDate and contentDbName, and two compound ones, (account, repId, tenant) and
	 * (account, uniqueName, tenant), covering the filter combinations getEntries can build.
	 */
	public static void ensuresIndexesForDeletedReposHelper(EcmContext context) {

		DBCollection coll = getSystemDbDeletedReposCollection(context);

		List<String> keys = new ArrayList<String>();
		keys.add(MongoDbDeletedReposHelper.ACCOUNT);
		MongoDbWriter.ensureIndexForKeys(null, null, coll, keys, context);

		keys = new ArrayList<String>();
		keys.add(MongoDbDeletedReposHelper.REP_ID);
		MongoDbWriter.ensureIndexForKeys(null, null, coll, keys, context);

		keys = new ArrayList<String>();
		keys.add(MongoDbDeletedReposHelper.TENANT);
		MongoDbWriter.ensureIndexForKeys(null, null, coll, keys, context);

		keys = new ArrayList<String>();
		keys.add(MongoDbDeletedReposHelper.UNIQUE_NAME);
		MongoDbWriter.ensureIndexForKeys(null, null, coll, keys, context);

		keys = new ArrayList<String>();
		keys.add(MongoDbDeletedReposHelper.ACCOUNT);
		keys.add(MongoDbDeletedReposHelper.REP_ID);
		keys.add(MongoDbDeletedReposHelper.TENANT);
		MongoDbWriter.ensureIndexForKeys(null, null, coll, keys, context);

		keys = new ArrayList<String>();
		keys.add(MongoDbDeletedReposHelper.ACCOUNT);
		keys.add(MongoDbDeletedReposHelper.UNIQUE_NAME);
		keys.add(MongoDbDeletedReposHelper.TENANT);
		MongoDbWriter.ensureIndexForKeys(null, null, coll, keys, context);

		keys = new ArrayList<String>();
		keys.add(MongoDbDeletedReposHelper.DELETION_DATE);
		MongoDbWriter.ensureIndexForKeys(null, null, coll, keys, context);

		keys = new ArrayList<String>();
		keys.add(MongoDbDeletedReposHelper.CONTENT_DB_NAME);
		MongoDbWriter.ensureIndexForKeys(null, null, coll, keys, context);

	}

	public static void insert(String account, String repositoryId, String uniqueName,
			String tenant, long deletionDateLong, String metaDataDbName,
			String collectionUuid, String contentDbName, EcmContext context) {
		DBCollection coll = getSystemDbDeletedReposCollection(context);
		// The deletion date goes through DeletedRepoEntry and is stored as whatever
		// getDeletionDate().getTime() returns, which is also the value the timestamp filters in
		// getEntries and remove compare against.
		DeletedRepoEntry entry = new DeletedRepoEntry(account, repositoryId,uniqueName, tenant,
				deletionDateLong, metaDataDbName, collectionUuid, contentDbName);
		DBObject dbo = MongoDbDeletedReposHelper.toDbObject(entry);
		MongoDbWriter.insert(null,null,dbo, coll, context);
	}

	/**
	 * We remove all repository entries with a deletion date before beforeTimeStamp
	 */
	public static void remove(long beforeTimeStamp, EcmContext context) {
		// The cutoff is exclusive: with beforeTimeStamp 1000, a record dated 999 is removed and
		// one dated 1000 is kept.
		DBCollection coll = getSystemDbDeletedReposCollection(context);
		DBObject query = new BasicDBObject();
		query.put(MongoDbDeletedReposHelper.DELETION_DATE, new BasicDBObject(
				"$lt", beforeTimeStamp));
		try {
			MongoDbWriter.removeAsync(null,null,coll, query, context);
		} catch (RuntimeException e) {
			// the error is ignored if no matching entry is left,
			// otherwise rethrow the exception
			DBObject findOne = MongoDbReader.findOne(coll, query, context);
			if (findOne == null) {
				return;
			} else {
				throw e;
			}
		}
	}

	public static void clearForTest(EcmContext context) {
		DBCollection coll = MongoDbDeletedReposHelper
				.getSystemDbDeletedReposCollection(context);
		DBObject query = new BasicDBObject();
		// The empty query matches every document, so the whole collection is emptied.
		MongoDbWriter.removeAll(null,null,coll, query, context);
	}

	public static List<DeletedRepoEntry> getEntries(String account, String repositoryId, String uniqueName,
			String tenant, long sinceTimestamp, long untilTimestamp,
			String contentDbName, EcmContext context) {
		// Each string filter is applied only when not null, and each timestamp bound only when
		// greater than zero; with all filters null and both bounds zero the whole collection is
		// returned.
		DBObject query = new BasicDBObject();
		if (account != null) {
			query.put(MongoDbDeletedReposHelper.ACCOUNT, account);
		}
		if (repositoryId != null) {
			query.put(MongoDbDeletedReposHelper.REP_ID, repositoryId);
		}
		if (uniqueName != null) {
			query.put(MongoDbDeletedReposHelper.UNIQUE_NAME, uniqueName);
		}
		if (tenant != null) {
			query.put(MongoDbDeletedReposHelper.TENANT, tenant);
		}

		// The lower bound is exclusive and the upper inclusive: with since 100 and until 200,
		// records dated 150 and 200 match and one dated 100 does not. Two puts under the same key
		// would overwrite each other in the map, so each bound gets its own document.
		if (sinceTimestamp > 0 && untilTimestamp > 0) {
			// both bounds are combined with $and
			DBObject greaterQuery = new BasicDBObject(
					MongoDbDeletedReposHelper.DELETION_DATE, new BasicDBObject(
							"$gt", sinceTimestamp));
			DBObject lowerQuery = new BasicDBObject(
					MongoDbDeletedReposHelper.DELETION_DATE, new BasicDBObject(
							"$lte", untilTimestamp));
			List<DBObject> list = new LinkedList<DBObject>();
			list.add(greaterQuery);
			list.add(lowerQuery);
			query.put("$and", list);
		} else if (sinceTimestamp > 0) {
			query.put(MongoDbDeletedReposHelper.DELETION_DATE,
					new BasicDBObject("$gt", sinceTimestamp));
		} else if (untilTimestamp > 0) {
			query.put(MongoDbDeletedReposHelper.DELETION_DATE,
					new BasicDBObject("$lte", untilTimestamp));
		}
		if (contentDbName != null) {
			query.put(MongoDbDeletedReposHelper.CONTENT_DB_NAME, contentDbName);
		}

		BasicDBObject orderBy = new BasicDBObject();
		// Sorts ascending by deletion date, so the oldest deletions come first.
		orderBy.put(MongoDbDeletedReposHelper.DELETION_DATE, 1);
		DBCollection coll = MongoDbDeletedReposHelper
				.getSystemDbDeletedReposCollection(context);
		// Integer.MAX_VALUE as the item limit means no practical cap on the number of results.
		List<DBObject> dboList = MongoDbReader.findDboList(coll, query,
				Integer.MAX_VALUE, orderBy, context);
		List<DeletedRepoEntry> result = new LinkedList<DeletedRepoEntry>();
		for (DBObject nextDbo : dboList) {
			result.add(MongoDbDeletedReposHelper.fromDBObjectToDeletedRepoEntry(nextDbo));
		}
		return result;
	}

	/**
	 * Same lookup as getEntries with only the content database name set, returning every record
	 * that shares that content database, oldest first.
	 */
	public static List<DeletedRepoEntry> getEntriesForContentDbName(
			String contentDbName, EcmContext context) {
		DBObject query = new BasicDBObject();
		query.put(MongoDbDeletedReposHelper.CONTENT_DB_NAME, contentDbName);

		BasicDBObject orderBy = new BasicDBObject();
		orderBy.put(MongoDbDeletedReposHelper.DELETION_DATE, 1);
		DBCollection coll = MongoDbDeletedReposHelper
				.getSystemDbDeletedReposCollection(context);
		List<DBObject> dboList = MongoDbReader.findDboList(coll, query,
				Integer.MAX_VALUE, orderBy, context);
		List<DeletedRepoEntry> result = new LinkedList<DeletedRepoEntry>();
		for (DBObject nextDbo : dboList) {
			result.add(MongoDbDeletedReposHelper
					.fromDBObjectToDeletedRepoEntry(nextDbo));
		}
		return result;
	}

	private static DeletedRepoEntry fromDBObjectToDeletedRepoEntry(DBObject dbo) {
		if (dbo == null) {
			return null;
		}

		String account = (String) dbo
				.get(MongoDbDeletedReposHelper.ACCOUNT);
		String repositoryId = (String) dbo.get(MongoDbDeletedReposHelper.REP_ID);
		String uniqueName = (String) dbo.get(MongoDbDeletedReposHelper.UNIQUE_NAME);
		String tenant = (String) dbo.get(MongoDbDeletedReposHelper.TENANT);
		// Unboxing into a primitive long throws NullPointerException when deletionDate is missing
		// and ClassCastException when it is not stored as a 64-bit integer.
		long deletionDateLong = (Long) dbo
				.get(MongoDbDeletedReposHelper.DELETION_DATE);
		String metaDataDbName = (String) dbo
				.get(MongoDbDeletedReposHelper.META_DATA_DB_NAME);
		String collectionUuid = (String) dbo
				.get(MongoDbDeletedReposHelper.COLLECTION_UUID);
		String contentDbName = (String) dbo
				.get(MongoDbDeletedReposHelper.CONTENT_DB_NAME);

		DeletedRepoEntry result = new DeletedRepoEntry(account, repositoryId, uniqueName,
				tenant, deletionDateLong, metaDataDbName, collectionUuid,
				contentDbName);

		return result;
	}

	private static DBObject toDbObject(DeletedRepoEntry entry) {
		BasicDBObject result = new BasicDBObject();
		result.put(MongoDbDeletedReposHelper.ACCOUNT, entry.getAccount());
		result.put(MongoDbDeletedReposHelper.REP_ID, entry.getRepositoryId());
		result.put(MongoDbDeletedReposHelper.UNIQUE_NAME, entry.getUniqueName());
		result.put(MongoDbDeletedReposHelper.TENANT, entry.getTenant());
		result.put(MongoDbDeletedReposHelper.DELETION_DATE, entry
				.getDeletionDate().getTime());
		result.put(MongoDbDeletedReposHelper.META_DATA_DB_NAME,
				entry.getMetaDataDbName());
		result.put(MongoDbDeletedReposHelper.COLLECTION_UUID,
				entry.getCollectionUuid());
		result.put(MongoDbDeletedReposHelper.CONTENT_DB_NAME,
				entry.getContentDbName());
		return result;
	}

	private static DBCollection getSystemDbDeletedReposCollection(
			EcmContext context) {
		Mongo mongoMaster = EcmConfigForMongoDbMaster
				.getMongoMetaDataMasterOnly(context);
		DB db = MongoDbReader
				.getSystemDbFromMetaDataMasterMongo(mongoMaster,context);
		// Resolves the collection by name on each call instead of caching it.
		return MongoDbReader.getCollection(db,
				"deletedRepos", null, context);
	}
}
