/*
 * Stores replication records in the collection disasterRecoveryTenRepo of the system database on
 * the metadata master, and maps them to and from DisasterRecoveryTenantRepoInfo. Every update or
 * remove matches on repository, tenant, content database and the caller's change token. A write
 * therefore only applies when the stored document still carries the token the caller read. Each
 * write derives its successor through the record's factory methods, which issue a new token.
 * Callers must use the record a method returns, or re-read, before the next write. Progress
 * markers are stored as nested sub-documents.
 */
package com.sap.ecm.gateway.dr;

import com.sap.ecm.gateway.filecontent.store.ContentIdInfo;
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

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;

public class DisasterRecoveryTenantRepoInfoHelper {
	
	/**
	 * The first three keys name fields of the nested content id sub-documents; the remaining ones
	 * are top-level fields of a record.
	 */
	private static final String IS_WRITING_FINISHED = "isWritingFinished";

	private static final String START_TIME_OF_INTERVAL = "startTimeOfInterval";

	private static final String CONTENT_ID = "contentId";

	private static final String REPO_ID = "repoId";

	private static final String TENANT_ID = "tenantId";

	private static final String CONTENT_DB_NAME = "contentDbName";

	private static final String STATE = "state";

	private static final String CHANGE_TOKEN = "changeToken";

	private static final String CREATION_TIME = "creationTime";
	
	private static final String LAST_REPLICATED = "lastReplicated";
	
	private static final String UNFINISHED = "unfinished";
	
	
	/**
	 * Two unique index requests: one on the repository, tenant and content database triple, and
	 * one on contentDbName alone, so each content database name can occur in at most one record.
	 */
	public static void ensuresIndexes(EcmContext context) {
		DBCollection coll = getSystemDbDisasterRecoveryTenantRepoCollection(context);
		List<String> keys = new ArrayList<String>();
		keys.add(REPO_ID);
		keys.add(TENANT_ID);
		keys.add(CONTENT_DB_NAME);
		MongoDbWriter.ensureUniqueIndexForKeys(null, null, coll, keys, context);
		keys = new ArrayList<String>();
		keys.add(CONTENT_DB_NAME);
		MongoDbWriter.ensureUniqueIndexForKeys(null, null, coll, keys, context);
	}

	/**
	 * New records always start in the start state with a fresh token and the current time.
	 */
	public static void insert(String repositoryId, String tenantId, String contentDbName, EcmContext context) {
		DisasterRecoveryTenantRepoInfo newEntry = DisasterRecoveryTenantRepoInfo.createStart(repositoryId, tenantId, contentDbName);
		DBCollection coll = getSystemDbDisasterRecoveryTenantRepoCollection(context);
		DBObject dbo = toDbObject(newEntry);
		MongoDbWriter.insert(null, null, dbo, coll, context);
	}

	/**
	 * Nothing is returned, so a caller that writes again must read the record anew to get the
	 * stopped entry's new token.
	 */
	public static void setOnStop(DisasterRecoveryTenantRepoInfo oldEntry, EcmContext context) {
		DisasterRecoveryTenantRepoInfo newEntry = DisasterRecoveryTenantRepoInfo.createStopped(oldEntry);
		DBCollection coll = getSystemDbDisasterRecoveryTenantRepoCollection(context);
		DBObject query = createQuery(oldEntry);
		DBObject dbo = toDbObject(newEntry);
		MongoDbWriter.update(null, null, coll, newEntry.getRepositoryId() + "_" + newEntry.getTenantId(), dbo, query, 1, context);
	}

	/**
	 * Rewrites the same data under a new token with the majority write flag set. The returned
	 * entry carries that token, and the old entry no longer matches any update query.
	 */
	public static DisasterRecoveryTenantRepoInfo durableUpdate(DisasterRecoveryTenantRepoInfo oldEntry, EcmContext context) {
		DisasterRecoveryTenantRepoInfo newEntry = DisasterRecoveryTenantRepoInfo.createCopyWithNewChangeToken(oldEntry);
		DBCollection coll = getSystemDbDisasterRecoveryTenantRepoCollection(context);
		DBObject query = createQuery(oldEntry);
		DBObject dbo = toDbObject(newEntry);
		boolean writeToMajority = true;
		MongoDbWriter.update(null, null, coll, newEntry.getRepositoryId() + "_" + newEntry.getTenantId(), dbo, query, 1, writeToMajority, context);
		return newEntry;
	}

	/**
	 * The change token is what makes this an optimistic check: a record changed since oldEntry was
	 * read has another token and is not matched.
	 */
	private static DBObject createQuery(DisasterRecoveryTenantRepoInfo oldEntry) {
		DBObject query = new BasicDBObject();
		query.put(REPO_ID, oldEntry.getRepositoryId());
		query.put(TENANT_ID, oldEntry.getTenantId());
		query.put(CONTENT_DB_NAME, oldEntry.getContentDbName());
		query.put(CHANGE_TOKEN, oldEntry.getChangeToken());
		return query;
	}

	public static void setOnStartReplicate(DisasterRecoveryTenantRepoInfo oldEntry, EcmContext context) {
		DisasterRecoveryTenantRepoInfo newEntry = DisasterRecoveryTenantRepoInfo.createStartReplicate(oldEntry);
		DBCollection coll = getSystemDbDisasterRecoveryTenantRepoCollection(context);
		DBObject query = createQuery(oldEntry);
		DBObject dbo = toDbObject(newEntry);
		MongoDbWriter.update(null, null, coll, newEntry.getRepositoryId() + "_" + newEntry.getTenantId(), dbo, query, 1, context);
	}

	/**
	 * Returns the new entry because its token is the only one that will match the next update.
	 */
	public static DisasterRecoveryTenantRepoInfo setOnContinueReplicate(DisasterRecoveryTenantRepoInfo oldEntry, 
			ContentIdInfo lastReplicatedContentIdInfo, List<ContentIdInfo> unfinishedContentIdInfos, EcmContext context) {
		DisasterRecoveryTenantRepoInfo newEntry = DisasterRecoveryTenantRepoInfo.createContinueReplicate(
				oldEntry, lastReplicatedContentIdInfo, unfinishedContentIdInfos);
		DBCollection coll = getSystemDbDisasterRecoveryTenantRepoCollection(context);
		DBObject query = createQuery(oldEntry);
		DBObject dbo = toDbObject(newEntry);
		MongoDbWriter.update(null, null, coll, newEntry.getRepositoryId() + "_" + newEntry.getTenantId(), dbo, query, 1, context);
		return newEntry;
	}
	
	/**
	 * Removal is also token-matched, so a stale entry does not delete a record that has since been
	 * rewritten.
	 */
	public static void remove(DisasterRecoveryTenantRepoInfo entry, EcmContext context) {
		DBCollection coll = getSystemDbDisasterRecoveryTenantRepoCollection(context);
		DBObject query = createQuery(entry);
		MongoDbWriter.removeOneWithCheck(null, null, coll, query, context);
	}

	/**
	 * Filters must be given in order: repositoryId, then tenantId, then contentDbName. For
	 * example, (r, null, null) and (r, t, c) are accepted, (null, t, null) and (r, null, c) throw,
	 * and all nulls select every record. State is not filtered, so stopped records are returned
	 * too.
	 */
	public static List<DisasterRecoveryTenantRepoInfo> getActiveTenantRepos(String repositoryId, String tenantId, String contentDbName, EcmContext context) {
		if (repositoryId == null && (tenantId != null || contentDbName != null)) {
			throw new CmisInvalidArgumentException(new StringBuilder("not allowed - repositoryId: ")
					.append(repositoryId).append(" - tenantId: ").append(tenantId)
					.append(" - contentDbName: ").append(contentDbName)
					.toString());
		}
		if (tenantId == null && contentDbName != null) {
			throw new CmisInvalidArgumentException(new StringBuilder("not allowed - repositoryId: ")
					.append(repositoryId).append(" - tenantId: ").append(tenantId)
					.append(" - contentDbName: ").append(contentDbName)
					.toString());
		}
		DBObject query = new BasicDBObject();
		if (repositoryId != null) {
			query.put(REPO_ID, repositoryId);
		}
		if (tenantId != null) {
			query.put(TENANT_ID, tenantId);
		}
		if (contentDbName != null) {
			query.put(CONTENT_DB_NAME, contentDbName);
		}
		DBCollection coll = getSystemDbDisasterRecoveryTenantRepoCollection(context);
		List<DBObject> dboList = MongoDbReader.findDboList(coll, query, context);
		List<DisasterRecoveryTenantRepoInfo> result = new LinkedList<DisasterRecoveryTenantRepoInfo>();
		for (DBObject nextDbo : dboList) {
			result.add(fromDBObjectToDisasterRecoveryTenantRepoInfo(nextDbo));
		}
		return result;
	}

	public static boolean containsEntry(String contentDbName, EcmContext context) {
		if (contentDbName == null) {
			throw new CmisInvalidArgumentException("contentDbName is empty");
		}
		DBObject query = new BasicDBObject();
		query.put(CONTENT_DB_NAME, contentDbName);
		DBCollection coll = getSystemDbDisasterRecoveryTenantRepoCollection(context);
		long numberOfElements = MongoDbReader.countDboList(coll, query, context);
		// True only for exactly one match; zero matches give false.
		if (numberOfElements == 1) {
			return true;
		}
		return false;
	}

	public static void clear(EcmContext context) {
		DBCollection coll = getSystemDbDisasterRecoveryTenantRepoCollection(context);
		// An empty query matches every document, so all records are removed.
		BasicDBObject query = new BasicDBObject();
		MongoDbWriter.removeAll(null, null, coll, query, context);
	}

	private static DBObject toDbObject(DisasterRecoveryTenantRepoInfo entry) {
		BasicDBObject result = new BasicDBObject();
		result.put(REPO_ID, entry.getRepositoryId());
		result.put(TENANT_ID, entry.getTenantId());
		result.put(CONTENT_DB_NAME, entry.getContentDbName());
		result.put(STATE, entry.getState());
		result.put(CHANGE_TOKEN, entry.getChangeToken());
		result.put(CREATION_TIME, entry.getCreationTime());
		ContentIdInfo lastReplicatedContentIdInfo = entry.getLastReplicatedContentIdInfo();
		// lastReplicated is written only when present and unfinished only when non-empty, so
		// absent fields stand for null.
		if (lastReplicatedContentIdInfo != null) {
			BasicDBObject lastReplicatedDbo = toDbObject(lastReplicatedContentIdInfo);
			result.put(LAST_REPLICATED, lastReplicatedDbo);
		}
		List<ContentIdInfo> unfinishedContentIdInfos = entry.getUnfinishedContentIdInfos();
		if (unfinishedContentIdInfos != null && !unfinishedContentIdInfos.isEmpty()) {
			List<BasicDBObject> unfinishedContentIdDbos = toDbObject(unfinishedContentIdInfos);
			result.put(UNFINISHED, unfinishedContentIdDbos);
		}
		return result;
	}

	private static List<BasicDBObject> toDbObject(List<ContentIdInfo> contentIdInfos) {
		List<BasicDBObject> result = new LinkedList<BasicDBObject>();
		for (ContentIdInfo next : contentIdInfos) {
			BasicDBObject nextDbo = toDbObject(next);
			result.add(nextDbo);
		}
		return result;
	}

	private static BasicDBObject toDbObject(ContentIdInfo contentIdInfo) {
		BasicDBObject result = new BasicDBObject();
		result.put(CONTENT_ID, contentIdInfo.getContentId());
		result.put(START_TIME_OF_INTERVAL, contentIdInfo.getStartTimeOfInterval());
		result.put(IS_WRITING_FINISHED, contentIdInfo.isWritingFinished());
		return result;
	}

	private static DisasterRecoveryTenantRepoInfo fromDBObjectToDisasterRecoveryTenantRepoInfo(DBObject dbo) {
		if (dbo == null) {
			return null;
		}
		String repoId = (String) dbo.get(REPO_ID);
		String tenantId = (String) dbo.get(TENANT_ID);
		String contentDbName = (String) dbo.get(CONTENT_DB_NAME);
		String state = (String) dbo.get(STATE);
		String changeToken = (String) dbo.get(CHANGE_TOKEN);
		// The stored long comes back as a Long; a document without creationTime makes the unboxing
		// throw NullPointerException.
		long creationTime = ((Long) dbo.get(CREATION_TIME)).longValue();
		ContentIdInfo lastReplicatedContentIdInfo = fromDBObjectToLastReplicatedContentIdInfo(dbo);
		List<ContentIdInfo> unfinishedContentIdInfos = fromDBObjectToUnfinishedContentIdInfos(dbo);
		// The constructor checks the stored state again, so an unknown state string throws
		// CmisRuntimeException while reading.
		DisasterRecoveryTenantRepoInfo result = new DisasterRecoveryTenantRepoInfo(repoId, tenantId, contentDbName, state, changeToken, creationTime, 
				lastReplicatedContentIdInfo, unfinishedContentIdInfos);
		return result;
	}

	private static List<ContentIdInfo> fromDBObjectToUnfinishedContentIdInfos(DBObject dbo) {
		@SuppressWarnings("unchecked")
		List<DBObject> contentIdInfos = (List<DBObject>) dbo.get(UNFINISHED);
		// An absent or empty list both map to null, matching how toDbObject leaves empty lists
		// out.
		if (contentIdInfos == null || contentIdInfos.isEmpty()) {
			return null;
		}
		List<ContentIdInfo> result = new LinkedList<ContentIdInfo>();
		for (DBObject nextDbo : contentIdInfos) {
			ContentIdInfo nextContentIdInfo = fromDboToContentIdInfo(nextDbo); 
			result.add(nextContentIdInfo);
		}
		return result;
	}

	private static ContentIdInfo fromDBObjectToLastReplicatedContentIdInfo(DBObject dbo) {
		DBObject lastReplicatedDbo = (DBObject) dbo.get(LAST_REPLICATED);
		if (lastReplicatedDbo == null) {
			return null;
		}
		return fromDboToContentIdInfo(lastReplicatedDbo);
	}

	/**
	 * Each sub-document must hold all three fields; a missing time or flag fails on unboxing.
	 */
	protected static ContentIdInfo fromDboToContentIdInfo(DBObject dbo) {
		String contentId = (String) dbo.get(CONTENT_ID);
		long startTimeOfInterval = ((Long) dbo.get(START_TIME_OF_INTERVAL)).longValue();
		boolean isWritingFinished = ((Boolean) dbo.get(IS_WRITING_FINISHED)).booleanValue();
		ContentIdInfo result = new ContentIdInfo(contentId, startTimeOfInterval, isWritingFinished);
		return result;
	}

	/**
	 * Resolves master, database and collection on every call rather than caching them.
	 */
	private static DBCollection getSystemDbDisasterRecoveryTenantRepoCollection(EcmContext context) {
		Mongo mongoMaster = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(context);
		DB db = MongoDbReader.getSystemDbFromMetaDataMasterMongo(mongoMaster, context);
		DBCollection coll = MongoDbReader.getCollection(db, "disasterRecoveryTenRepo", null, context);
		return coll;
	}

}
