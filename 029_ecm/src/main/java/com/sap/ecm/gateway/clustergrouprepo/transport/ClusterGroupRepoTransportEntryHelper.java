/*
 * Stores and reads transport records in the TransportColl collection of the LandscapeRepoDB
 * database, each one describing a move of a repository from a source cluster to a target cluster.
 * Callers create a record with insertActiveTransport, advance it with updateActiveEntry, close it
 * with finishTransport, and look records up by change token, by the active flag, or by state and
 * end time. Every write goes through toDbObject and every read through fromDBObject, so the two
 * must keep the same set of keys. Each update finds the stored document by its current change
 * token and writes a fresh token, so a caller must keep using the entry returned by the last call.
 * The indexes are created before the first insert, guarded by the shared static indexesEnsured
 * flag.
 */
package com.sap.ecm.gateway.clustergrouprepo.transport;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.sap.ecm.gateway.clustergrouprepo.ClusterGroupRepoLocalEntry;
import com.sap.ecm.gateway.clustergrouprepo.mongo.ClusterGroupRepoGlobalContext;
import com.sap.ecm.gateway.clustergrouprepo.mongo.ClusterGroupRepoMongoData;
import com.sap.ecm.gateway.clustergrouprepo.mongo.ClusterGroupRepoMongoDb;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

/**
 * All members are static, and the only state shared between callers is the indexesEnsured flag.
 */
public class ClusterGroupRepoTransportEntryHelper {

	// mongo keys
	private static final String SOURCE_MONGO_LANDSCAPE_USER = "sourceMongoLandscapeUser";
	/**
	 * These are the field names of each stored document. toDbObject writes them and fromDBObject
	 * reads them under the same names, so renaming one makes documents written under the old name
	 * read back with that value missing.
	 */
	private static final String SOURCE_MONGO_LANDSCAPE_PASSWORD = "sourceMongoLandscapePassword";
	private static final String SOURCE_MONGO_LANDSCAPE_ADDRESSES = "sourceMongoLandscapeAddresses";
	private static final String SOURCE_DUMMY_ACCOUNT = "sourceDummyAccount";
	private static final String TARGET_DUMMY_ACCOUNT = "targetDummyAccount";
	private static final String END_TIME = "endTime";
	private static final String START_TIME = "startTime";
	private static final String STATE = "state";
	private static final String INFO = "info";
	private static final String TIMESTAMP = "timestamp";
	private static final String SOURCE_CLUSTER_URL = "sourceClusterUrl";
	private static final String TARGET_CLUSTER_URL = "targetClusterUrl";
	private static final String SOURCE_REPOSITORY_ID = "sourceRepositoryId";
	private static final String TARGET_REPOSITORY_ID = "targetRepositoryId";
	private static final String CHANGE_TOKEN = "changeToken";
	/**
	 * Only documents that are not FINISHED carry this field, always as true. With the unique
	 * sparse index on it, at most one such document can be stored, while documents without the
	 * field are skipped by the index.
	 */
	private static final String UNIQUE = "unique";
	private static final String ACTIVE = "active";
	private static final String TRANSPORT_COLL = "TransportColl";
	/**
	 * Set once ensureIndexes has run, so later inserts skip the index calls. It only ever changes
	 * from false to true.
	 */
	private static boolean indexesEnsured = false;
	
	/**
	 * Creates the indexes that the queries and constraints rely on. The unique sparse index on the
	 * unique flag limits unfinished entries to one. Plain indexes on endTime, active and state
	 * serve getEntries and getActiveTransportEntry. The unique index on changeToken makes the
	 * token a single-document key for update, remove and lookup.
	 */
	private static void ensureIndexes(ClusterGroupRepoLocalEntry localEntry, ClusterGroupRepoGlobalContext clusterContext) {
		String collName = TRANSPORT_COLL;
		String key = UNIQUE;
		ClusterGroupRepoMongoDb.ensureUniqueSparseIndexForKey(localEntry.getMongoData(), "LandscapeRepoDB", collName, key, clusterContext);
		key = END_TIME;
		ClusterGroupRepoMongoDb.ensureIndexForKey(localEntry.getMongoData(), "LandscapeRepoDB", collName, key, clusterContext);
		key = ACTIVE;
		ClusterGroupRepoMongoDb.ensureIndexForKey(localEntry.getMongoData(), "LandscapeRepoDB", collName, key, clusterContext);
		key = STATE;
		ClusterGroupRepoMongoDb.ensureIndexForKey(localEntry.getMongoData(), "LandscapeRepoDB", collName, key, clusterContext);
		key = CHANGE_TOKEN;
		ClusterGroupRepoMongoDb.ensureUniqueIndexForKey(localEntry.getMongoData(), "LandscapeRepoDB", collName, key, clusterContext);
	}

	/**
	 * Builds a new INITIALIZED entry with a fresh change token, the current start time and two
	 * random UUID dummy account values, stores it, and returns it. The stored document has active
	 * and unique set to true, so if an unfinished transport is already stored, the unique index
	 * rejects this document.
	 */
	public static ClusterGroupRepoTransportEntry insertActiveTransport(ClusterGroupRepoLocalEntry localEntry,
			String sourceClusterUrl, String targetClusterUrl, String sourceRepositoryId, String targetRepositoryId, ClusterGroupRepoGlobalContext clusterContext) {
		// Indexes are ensured before the arguments are checked, so a call with bad arguments can
		// still trigger index creation.
		beforeInsert(localEntry, clusterContext);
		if (sourceClusterUrl == null || targetClusterUrl == null || sourceRepositoryId == null
				|| targetRepositoryId == null)
			throw new CmisInvalidArgumentException("some transport parameters are null");
		// Leading and trailing blanks are ignored, so "c1 " and "c1" count as the same cluster and
		// are rejected. Repository ids are not compared, so the same id on both sides is allowed.
		if (sourceClusterUrl.trim().equals(targetClusterUrl.trim()))
			throw new CmisInvalidArgumentException("source and target cluster are identical");
		//@formatter:off	
		ClusterGroupRepoTransportEntry transportEntry = new ClusterGroupRepoTransportEntry(
				sourceClusterUrl,targetClusterUrl,sourceRepositoryId,targetRepositoryId,
				System.currentTimeMillis(),
				ClusterGroupRepoTransportState.INITIALIZED);
		//@formatter:on
		transportEntry.setStartTime(System.currentTimeMillis());
		// Start time and timestamp come from two separate clock reads, so they can differ by a few
		// milliseconds. Each transport then gets two independent random UUID strings as its dummy
		// accounts.
		transportEntry.setSourceDummyAccount(UUID.randomUUID().toString());
		transportEntry.setTargetDummyAccount(UUID.randomUUID().toString());
		String collName = TRANSPORT_COLL;
		// At this point endTime is still MAXIMAL_END_TIME and the three source mongo fields are
		// null, so the document is written with those values.
		DBObject dbo = toDbObject(transportEntry);
		ClusterGroupRepoMongoDb.insert(localEntry.getMongoData(), "LandscapeRepoDB", collName,
				dbo, clusterContext);
		// The returned entry holds the same change token as the stored document, so this object is
		// the one to pass to the next update.
		return transportEntry;
	}
	
	/**
	 * Runs ensureIndexes only until it succeeds once. If it throws, the flag stays false and the
	 * next insert tries again.
	 */
	private static void beforeInsert(ClusterGroupRepoLocalEntry localEntry,
			ClusterGroupRepoGlobalContext clusterContext) {
		if (!indexesEnsured) {
			ensureIndexes(localEntry, clusterContext);
			indexesEnsured = true;
		}
	}
	

	
	/**
	 * Works on a copy, so the caller's entry keeps its old fields. The copy gets the current time
	 * as its end time and the state FINISHED, is written against the document that matches its old
	 * change token, and is returned with a new token. The already-finished check uses the entry in
	 * memory, not the stored document.
	 */
	public static ClusterGroupRepoTransportEntry finishTransport(ClusterGroupRepoLocalEntry localEntry, ClusterGroupRepoTransportEntry entry, ClusterGroupRepoGlobalContext clusterContext) {
		entry = new ClusterGroupRepoTransportEntry(entry);
		if (entry.getState() == ClusterGroupRepoTransportState.FINISHED)
			throw new CmisRuntimeException("entry already finished");
		entry.setEndTime(System.currentTimeMillis());
		// Info is passed as null, so the entry keeps its existing info. Because the state is now
		// FINISHED, toDbObject builds the document with active false and without the unique field.
		updatePrivate(localEntry, entry, ClusterGroupRepoTransportState.FINISHED, null, clusterContext);
		return entry;
	}

	/**
	 * Moves an unfinished entry to any state other than FINISHED, optionally replacing its info,
	 * and returns an updated copy with a new change token. Finishing goes through finishTransport
	 * instead, because only that method sets the end time.
	 */
	public static ClusterGroupRepoTransportEntry updateActiveEntry(ClusterGroupRepoLocalEntry localEntry, ClusterGroupRepoTransportEntry entry,
			ClusterGroupRepoTransportState state, ClusterGroupRepoTransportInfo info, ClusterGroupRepoGlobalContext clusterContext) {
		entry = new ClusterGroupRepoTransportEntry(entry);
		// A null state is rejected here, before it could reach toDbObject, which calls toString on
		// the state.
		if (state == null || state == ClusterGroupRepoTransportState.FINISHED)
			throw new CmisRuntimeException("state not allowed: " + state);
		if (entry.getState() == ClusterGroupRepoTransportState.FINISHED)
			throw new CmisRuntimeException("update of finished entry not allowed");
		updatePrivate(localEntry, entry, state, info, clusterContext);
		return entry;
	}

	/**
	 * Uses optimistic versioning. The query matches the token the entry held before this call; the
	 * entry then gets a new token, timestamp, state and optional info, and is written as a whole
	 * document. If another writer has already replaced the stored token, the query finds no
	 * document with the old one.
	 */
	private static void updatePrivate(ClusterGroupRepoLocalEntry localEntry, ClusterGroupRepoTransportEntry entry,
			ClusterGroupRepoTransportState state, ClusterGroupRepoTransportInfo info, ClusterGroupRepoGlobalContext clusterContext) 
	{
		DBObject query = new BasicDBObject();
		// The old token must be read before setChangeToken replaces it. Otherwise the query would
		// look for the new token, which no stored document has yet.
		query.put(CHANGE_TOKEN, entry.getChangeToken().getToken());
		String collName = TRANSPORT_COLL;
		entry.setChangeToken(new ChangeToken());
		entry.setTimestamp(System.currentTimeMillis());
		entry.setState(state);
		// A null info leaves the previous info in place rather than clearing it.
		if (info != null)
			entry.setInfo(info);
		DBObject dbo = toDbObject(entry);
		ClusterGroupRepoMongoDb.update(localEntry.getMongoData(), "LandscapeRepoDB", collName, query, dbo, true, clusterContext);
	}
	
	/**
	 * Deletes the document whose change token matches, whatever its state. A token that has since
	 * been replaced by an update matches nothing.
	 */
	public static void remove(ClusterGroupRepoLocalEntry localEntry, ChangeToken changeToken, ClusterGroupRepoGlobalContext clusterContext) {
		DBObject query = new BasicDBObject();
		query.put(CHANGE_TOKEN, changeToken.getToken());
		String collName = TRANSPORT_COLL;
		ClusterGroupRepoMongoDb.remove(localEntry.getMongoData(), "LandscapeRepoDB", collName, query,
				true, clusterContext);
	}

	/**
	 * Returns the document marked active, converted by fromDBObject, or null when there is none.
	 * Active documents always carry the unique flag too, so the unique index allows at most one of
	 * them.
	 */
	public static ClusterGroupRepoTransportEntry getActiveTransportEntry(ClusterGroupRepoLocalEntry localEntry, ClusterGroupRepoGlobalContext clusterContext) {
		DBObject query = new BasicDBObject();
		query.put(ACTIVE, true);
		String collName = TRANSPORT_COLL;
		DBObject dbo = ClusterGroupRepoMongoDb.findOne(localEntry.getMongoData(), "LandscapeRepoDB",
				collName, query, clusterContext);
		// null if none
		ClusterGroupRepoTransportEntry result = fromDBObject(dbo);
		return result;
	}

	/**
	 * After any update, the previous token finds no document, so an outdated entry's token returns
	 * null here.
	 */
	public static ClusterGroupRepoTransportEntry getEntryByChangeToken(ClusterGroupRepoLocalEntry localEntry, ChangeToken changeToken, ClusterGroupRepoGlobalContext clusterContext) {
		DBObject query = new BasicDBObject();
		query.put(CHANGE_TOKEN, changeToken.getToken());
		String collName = TRANSPORT_COLL;
		DBObject dbo = ClusterGroupRepoMongoDb.findOne(localEntry.getMongoData(), "LandscapeRepoDB",
				collName, query, clusterContext);
		// null if none
		ClusterGroupRepoTransportEntry result = fromDBObject(dbo);
		return result;
	}

	/**
	 * Builds the query from the optional filters and leaves out each one that is null, so with
	 * both null every document can match, up to maxNumItems. The end-time filter is strict:
	 * endTimeBefore 1000 matches endTime 999 but not 1000. Unfinished entries keep endTime
	 * Long.MAX_VALUE, so no bound ever selects them.
	 */
	public static List<ClusterGroupRepoTransportEntry> getEntries(ClusterGroupRepoLocalEntry localEntry, ClusterGroupRepoTransportState state,
			Long endTimeBefore, Integer maxNumItems, ClusterGroupRepoGlobalContext clusterContext) {
		DBObject query = new BasicDBObject();
		if (state != null)
			query.put(STATE, state.toString());
		if (endTimeBefore != null)
			query.put(END_TIME, new BasicDBObject("$lt", endTimeBefore));
		String collName = TRANSPORT_COLL;
		List<DBObject> dbos = ClusterGroupRepoMongoDb.find(localEntry.getMongoData(),
				"LandscapeRepoDB", collName, query, maxNumItems, clusterContext);
		List<ClusterGroupRepoTransportEntry> result = new ArrayList<ClusterGroupRepoTransportEntry>();
		for (DBObject dbo : dbos) {
			ClusterGroupRepoTransportEntry next = fromDBObject(dbo);
			result.add(next);
		}
		return result;
	}

	/**
	 * Flattens an entry into a document. State and info are saved with toString and read back with
	 * valueOf in fromDBObject, so those forms must round-trip. Info is left out when it is null,
	 * while the source mongo fields are written even when null.
	 */
	private static DBObject toDbObject(ClusterGroupRepoTransportEntry entry) {
		BasicDBObject result = new BasicDBObject();
		result.put(CHANGE_TOKEN, entry.getChangeToken().getToken());
		result.put(SOURCE_REPOSITORY_ID, entry.getSourceRepositoryId());
		result.put(TARGET_REPOSITORY_ID, entry.getTargetRepositoryId());
		result.put(SOURCE_CLUSTER_URL, entry.getSourceClusterUrl());
		result.put(TARGET_CLUSTER_URL, entry.getTargetClusterUrl());
		result.put(SOURCE_DUMMY_ACCOUNT, entry.getSourceDummyAccount());
		result.put(TARGET_DUMMY_ACCOUNT, entry.getTargetDummyAccount());
		result.put(SOURCE_MONGO_LANDSCAPE_ADDRESSES, entry.getSourceMongoLandscapeAddresses());
		result.put(SOURCE_MONGO_LANDSCAPE_PASSWORD, entry.getSourceMongoLandscapePassword());
		result.put(SOURCE_MONGO_LANDSCAPE_USER, entry.getSourceMongoLandscapeUser());		
		// The timestamp is boxed to Long here, and startTime and endTime are autoboxed, matching
		// the Long casts in fromDBObject.
		result.put(TIMESTAMP, new Long(entry.getTimestamp()));
		result.put(STATE, entry.getState().toString());
		result.put(START_TIME, entry.getStartTime());
		result.put(END_TIME, entry.getEndTime());
		if (entry.getInfo() != null)
			result.put(INFO, entry.getInfo().toString());
		// Transport ist aktiv mit unique token damit max einer drinstehen kann
		if (entry.getState() != ClusterGroupRepoTransportState.FINISHED) {
			// Every state other than FINISHED counts as active, INITIALIZED included.
			result.put(UNIQUE, true);
			result.put(ACTIVE, true);
		} else {
			// Finished documents get active false and no unique field, so the sparse unique index
			// skips them and any number of finished entries can be kept.
			result.put(ACTIVE, false);
		}
		return result;
	}

	/**
	 * Rebuilds an entry from a stored document, or returns null for null, so lookups can pass
	 * findOne's result straight through. The result carries the stored token rather than a fresh
	 * one, so it can be used for the next update.
	 */
	private static ClusterGroupRepoTransportEntry fromDBObject(DBObject dbo) {
		if (dbo == null)
			return null;
		String changeToken = (String) dbo.get(CHANGE_TOKEN);
		String sourceRepositoryId = (String) dbo.get(SOURCE_REPOSITORY_ID);
		String targetRepositoryId = (String) dbo.get(TARGET_REPOSITORY_ID);
		String sourceClusterUrl = (String) dbo.get(SOURCE_CLUSTER_URL);
		String targetClusterUrl = (String) dbo.get(TARGET_CLUSTER_URL);
		String sourceDummyAccount = (String) dbo.get(SOURCE_DUMMY_ACCOUNT);
		String targetDummyAccount = (String) dbo.get(TARGET_DUMMY_ACCOUNT);
		String sourceMongoLandscapeAddresses = (String) dbo.get(SOURCE_MONGO_LANDSCAPE_ADDRESSES);
		String sourceMongoLandscapePassword = (String) dbo.get(SOURCE_MONGO_LANDSCAPE_PASSWORD);
		String sourceMongoLandscapeUser = (String) dbo.get(SOURCE_MONGO_LANDSCAPE_USER);
		Long timestamp = (Long) dbo.get(TIMESTAMP);
		String state = (String) dbo.get(STATE);
		String info = (String) dbo.get(INFO);
		// startTime, endTime and timestamp are unboxed, so a document missing any of them throws
		// NullPointerException. Documents written by toDbObject carry all three.
		long startTime = (Long) dbo.get(START_TIME);
		long endTime = (Long) dbo.get(END_TIME);

		// The constructor throws CmisRuntimeException if the document lacks either cluster URL,
		// either repository id, or the state.
		ClusterGroupRepoTransportEntry result = new ClusterGroupRepoTransportEntry(sourceClusterUrl, targetClusterUrl,
				sourceRepositoryId, targetRepositoryId, timestamp, ClusterGroupRepoTransportState.valueOf(state));
		result.setSourceDummyAccount(sourceDummyAccount);
		result.setTargetDummyAccount(targetDummyAccount);
		result.setSourceMongoLandscapeAddresses(sourceMongoLandscapeAddresses);
		result.setSourceMongoLandscapePassword(sourceMongoLandscapePassword);
		result.setSourceMongoLandscapeUser(sourceMongoLandscapeUser);
		result.setChangeToken(new ChangeToken(changeToken));
		result.setStartTime(startTime);
		result.setEndTime(endTime);
		if (info != null)
			result.setInfo(ClusterGroupRepoTransportInfo.valueOf(info));
		return result;
	}

	/**
	 * Value object for one transport. Apart from setSourceMongoData, its setters are private, so
	 * only the enclosing helper changes entries, and it does so on copies made with the copy
	 * constructor.
	 */
	public static class ClusterGroupRepoTransportEntry {

		/**
		 * Default end time of an entry that has not finished. The strict endTime filter in
		 * getEntries can never select it.
		 */
		public final static long MAXIMAL_END_TIME = Long.MAX_VALUE;
		
		// db attributes START
		private String sourceClusterUrl;
		private String targetClusterUrl;
		private String sourceRepositoryId;
		private String targetRepositoryId;
		private String sourceDummyAccount;
		private String targetDummyAccount;
		
		private String sourceMongoLandscapeAddresses=null;
		private String sourceMongoLandscapeUser=null;
		private String sourceMongoLandscapePassword=null;
		
		/**
		 * Set at creation and refreshed by every update, while startTime is set only once, at
		 * insert.
		 */
		private long timestamp=0L;
		
		// token needed for delete and update
		private ChangeToken changeToken;
		private ClusterGroupRepoTransportState state;		
		private long startTime=0L;
		/**
		 * Stays at MAXIMAL_END_TIME until finishTransport sets it.
		 */
		private long endTime=MAXIMAL_END_TIME;
		private ClusterGroupRepoTransportInfo info=null;
		// db attributes END

		private ClusterGroupRepoTransportEntry(String sourceClusterUrl, String targetClusterUrl, String sourceRepositoryId,
				String targetRepositoryId, long timestamp, ClusterGroupRepoTransportState state) {
			// Every new entry gets a fresh random change token, which fromDBObject then replaces
			// with the stored one.
			if (sourceClusterUrl == null || targetClusterUrl == null || sourceRepositoryId == null
					|| targetRepositoryId == null || state == null)
				throw new CmisRuntimeException("parameter is null");
			this.sourceClusterUrl = sourceClusterUrl;
			this.targetClusterUrl = targetClusterUrl;
			this.sourceRepositoryId = sourceRepositoryId;
			this.targetRepositoryId = targetRepositoryId;
			this.timestamp = timestamp;
			this.state = state;
			this.changeToken = new ChangeToken();
		}

		/**
		 * Shallow copy that shares the ChangeToken object with the original. updatePrivate gives
		 * the copy a new ChangeToken object instead of changing the shared one, so the original
		 * keeps its old token.
		 */
		private ClusterGroupRepoTransportEntry(ClusterGroupRepoTransportEntry entry) {
			this.sourceClusterUrl = entry.sourceClusterUrl;
			this.targetClusterUrl = entry.targetClusterUrl;
			this.sourceRepositoryId = entry.sourceRepositoryId;
			this.targetRepositoryId = entry.targetRepositoryId;
			this.sourceDummyAccount = entry.sourceDummyAccount;
			this.targetDummyAccount = entry.targetDummyAccount;
			this.sourceMongoLandscapeAddresses=entry.sourceMongoLandscapeAddresses;
			this.sourceMongoLandscapePassword=entry.sourceMongoLandscapePassword;			
			this.sourceMongoLandscapeUser=entry.sourceMongoLandscapeUser;
			this.timestamp=entry.timestamp;
			this.changeToken=entry.changeToken;
			this.state=entry.state;		
			this.startTime=entry.startTime;
			this.endTime=entry.endTime;
			this.info=entry.info;
		}

		private void setTimestamp(long currentTimeMillis) {
			this.timestamp = currentTimeMillis;
		}

		public String getSourceClusterUrl() {
			return sourceClusterUrl;
		}

		public String getTargetClusterUrl() {
			return targetClusterUrl;
		}

		public String getSourceRepositoryId() {
			return sourceRepositoryId;
		}

		public long getTimestamp() {
			return timestamp;
		}

		public ChangeToken getChangeToken() {
			return changeToken;
		}

		private void setChangeToken(ChangeToken changeToken) {
			this.changeToken = changeToken;
		}

		public ClusterGroupRepoTransportState getState() {
			return state;
		}

		private void setState(ClusterGroupRepoTransportState state) {
			this.state = state;
		}

		/**
		 * Prints **** in place of a non-null password and null when there is none. Every other
		 * field is printed as it is.
		 */
		@Override
		public String toString() {
			return "ClusterGroupRepoTransportEntry [sourceClusterUrl=" + sourceClusterUrl + ", targetClusterUrl="
					+ targetClusterUrl + ", sourceRepositoryId=" + sourceRepositoryId + ", targetRepositoryId="
					+ targetRepositoryId + ", sourceDummyAccount=" + sourceDummyAccount + ", targetDummyAccount="
					+ targetDummyAccount + ", sourceMongoLandscapeAddresses="
					+ sourceMongoLandscapeAddresses + ", sourceMongoLandscapeUser=" + sourceMongoLandscapeUser
					+ ", sourceMongoLandscapePassword=" + (sourceMongoLandscapePassword == null ? null : "****")
					+ ", timestamp=" + timestamp + ", changeToken=" + changeToken + ", state=" + state
					+ ", startTime=" + startTime + ", endTime=" + endTime + ", info=" + info + "]";
		}

		public long getStartTime() {
			return startTime;
		}

		public long getEndTime() {
			return endTime;
		}

		private void setStartTime(long startTime) {
			this.startTime = startTime;
		}

		private void setEndTime(long endTime) {
			this.endTime = endTime;
		}

		/**
		 * Combines the same fields that equals compares, using the usual multiply-by-31 scheme.
		 * Each long is folded to an int by xoring its high and low 32 bits, and the change token
		 * is included, so an updated copy hashes differently from its source.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((changeToken == null) ? 0 : changeToken.hashCode());
			result = prime * result + (int) (endTime ^ (endTime >>> 32));
			result = prime * result + ((info == null) ? 0 : info.hashCode());
			result = prime * result + ((sourceClusterUrl == null) ? 0 : sourceClusterUrl.hashCode());
			result = prime * result + ((sourceDummyAccount == null) ? 0 : sourceDummyAccount.hashCode());
			result = prime * result + ((sourceMongoLandscapeAddresses == null) ? 0 : sourceMongoLandscapeAddresses.hashCode());
			result = prime * result + ((sourceMongoLandscapePassword == null) ? 0 : sourceMongoLandscapePassword.hashCode());
			result = prime * result + ((sourceMongoLandscapeUser == null) ? 0 : sourceMongoLandscapeUser.hashCode());
			result = prime * result + ((sourceRepositoryId == null) ? 0 : sourceRepositoryId.hashCode());
			result = prime * result + (int) (startTime ^ (startTime >>> 32));
			result = prime * result + ((state == null) ? 0 : state.hashCode());
			result = prime * result + ((targetClusterUrl == null) ? 0 : targetClusterUrl.hashCode());
			result = prime * result + ((targetDummyAccount == null) ? 0 : targetDummyAccount.hashCode());
			result = prime * result + ((targetRepositoryId == null) ? 0 : targetRepositoryId.hashCode());
			result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
			return result;
		}

		/**
		 * Compares field by field, including the change token, so an entry and the copy returned
		 * by an update are not equal. info and state are compared by identity with !=.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ClusterGroupRepoTransportEntry other = (ClusterGroupRepoTransportEntry) obj;
			if (changeToken == null) {
				if (other.changeToken != null)
					return false;
			} else if (!changeToken.equals(other.changeToken))
				return false;
			if (endTime != other.endTime)
				return false;
			if (info != other.info)
				return false;
			if (sourceClusterUrl == null) {
				if (other.sourceClusterUrl != null)
					return false;
			} else if (!sourceClusterUrl.equals(other.sourceClusterUrl))
				return false;
			if (sourceDummyAccount == null) {
				if (other.sourceDummyAccount != null)
					return false;
			} else if (!sourceDummyAccount.equals(other.sourceDummyAccount))
				return false;
			if (sourceMongoLandscapeAddresses == null) {
				if (other.sourceMongoLandscapeAddresses != null)
					return false;
			} else if (!sourceMongoLandscapeAddresses.equals(other.sourceMongoLandscapeAddresses))
				return false;
			if (sourceMongoLandscapePassword == null) {
				if (other.sourceMongoLandscapePassword != null)
					return false;
			} else if (!sourceMongoLandscapePassword.equals(other.sourceMongoLandscapePassword))
				return false;
			if (sourceMongoLandscapeUser == null) {
				if (other.sourceMongoLandscapeUser != null)
					return false;
			} else if (!sourceMongoLandscapeUser.equals(other.sourceMongoLandscapeUser))
				return false;
			if (sourceRepositoryId == null) {
				if (other.sourceRepositoryId != null)
					return false;
			} else if (!sourceRepositoryId.equals(other.sourceRepositoryId))
				return false;
			if (startTime != other.startTime)
				return false;
			if (state != other.state)
				return false;
			if (targetClusterUrl == null) {
				if (other.targetClusterUrl != null)
					return false;
			} else if (!targetClusterUrl.equals(other.targetClusterUrl))
				return false;
			if (targetDummyAccount == null) {
				if (other.targetDummyAccount != null)
					return false;
			} else if (!targetDummyAccount.equals(other.targetDummyAccount))
				return false;
			if (targetRepositoryId == null) {
				if (other.targetRepositoryId != null)
					return false;
			} else if (!targetRepositoryId.equals(other.targetRepositoryId))
				return false;
			if (timestamp != other.timestamp)
				return false;
			return true;
		}

		public String getTargetRepositoryId() {
			return targetRepositoryId;
		}

		public ClusterGroupRepoTransportInfo getInfo() {
			return info;
		}

		private void setInfo(ClusterGroupRepoTransportInfo info) {
			this.info = info;
		}

		public String getTargetDummyAccount() {
			return targetDummyAccount;
		}

		private void setTargetDummyAccount(String targetDummyAccount) {
			this.targetDummyAccount = targetDummyAccount;
		}

		private String getSourceDummyAccount() {
			return sourceDummyAccount;
		}

		private void setSourceDummyAccount(String sourceDummyAccount) {
			this.sourceDummyAccount = sourceDummyAccount;
		}

		private String getSourceMongoLandscapeAddresses() {
			return sourceMongoLandscapeAddresses;
		}

		private void setSourceMongoLandscapeAddresses(String sourceMongoLandscapeAddresses) {
			this.sourceMongoLandscapeAddresses = sourceMongoLandscapeAddresses;
		}

		private String getSourceMongoLandscapeUser() {
			return sourceMongoLandscapeUser;
		}

		private void setSourceMongoLandscapeUser(String sourceMongoLandscapeUser) {
			this.sourceMongoLandscapeUser = sourceMongoLandscapeUser;
		}

		private String getSourceMongoLandscapePassword() {
			return sourceMongoLandscapePassword;
		}

		private void setSourceMongoLandscapePassword(String sourceMongoLandscapePassword) {
			this.sourceMongoLandscapePassword = sourceMongoLandscapePassword;
		}

		/**
		 * Copies the three connection values out of the given mongo data. They reach the database
		 * only when this entry is next passed to updateActiveEntry or finishTransport, since an
		 * insert always starts with them null.
		 */
		public void setSourceMongoData(ClusterGroupRepoMongoData mongoData) {
			this.setSourceMongoLandscapeAddresses(mongoData.getMongoLandscapeAddresses());
			this.setSourceMongoLandscapePassword(mongoData.getMongoLandscapePassword());
			this.setSourceMongoLandscapeUser(mongoData.getMongoLandscapeUser());			
		}
		
		/**
		 * Builds a new mongo data object from the three fields on every call. The values are null
		 * if neither setSourceMongoData nor a stored document supplied them.
		 */
		public ClusterGroupRepoMongoData getSourceMongoData(){
			ClusterGroupRepoMongoData result = new ClusterGroupRepoMongoData(this.sourceMongoLandscapeAddresses, this.sourceMongoLandscapeUser, this.sourceMongoLandscapePassword);
			return result;
		}

	}

	/**
	 * Random UUID string that marks the current version of a stored entry. The unique index on
	 * changeToken lets it match at most one document.
	 */
	public static class ChangeToken {
		String token;

		public ChangeToken() {
			this.token = UUID.randomUUID().toString();
		}

		/**
		 * Used by fromDBObject to restore a stored token. Outside callers can only create fresh
		 * random tokens.
		 */
		private ChangeToken(String token) {
			this.token = token;
		}

		/**
		 * Private, but the enclosing helper can still call it when building queries and documents,
		 * because Java lets an outer class reach the private members of its nested classes.
		 */
		private String getToken() {
			return token;
		}

		@Override
		public String toString() {
			return "ChangeToken [token=" + token + "]";
		}

		/**
		 * Hash and equality depend only on the token string, so two ChangeToken objects built from
		 * the same stored string are equal.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((token == null) ? 0 : token.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ChangeToken other = (ChangeToken) obj;
			if (token == null) {
				if (other.token != null)
					return false;
			} else if (!token.equals(other.token))
				return false;
			return true;
		}

	}
}
