/*
 * Translates ClusterGroupAccountEntry objects to and from Mongo documents in the accountColl
 * collection, passing every query and write to ClusterGroupMongoDb together with the caller's
 * ClusterGroupLocalEntry. Reads may span any cluster. Insert and update first call
 * verifyMatchingCluster, which throws CmisRuntimeException unless the entry's cluster URL equals
 * the local entry's, and remove is scoped to the local cluster URL, so writes only touch rows of
 * the local cluster. All conversions go through fromDBObject and toDbObject, which share the key
 * constants below.
 */
package com.sap.ecm.gateway.clustergroup;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

public class ClusterGroupAccountEntryHelper {

	private final static String ACCOUNT_COLL = "accountColl";

	// Internal keys
	private final static String ACCOUNT = "account";
	private final static String CLUSTER_URL = "clusterUrl";
	/**
	 * Short document key for the deletion mark; only this key, not the Java field name, appears in
	 * stored documents.
	 */
	private final static String MARKED_DELETION = "markedDel";

	/**
	 * Passes the account key to the unique-index call and the cluster URL key to the plain-index
	 * call, matching the lookups in getEntryByAccount and getEntriesForCluster.
	 */
	public static void ensureIndexes(ClusterGroupLocalEntry localEntry) {
		String collName = ACCOUNT_COLL;
		String key = ACCOUNT;
		ClusterGroupMongoDb.ensureUniqueIndexForKey(localEntry, collName, key);

		key = CLUSTER_URL;
		ClusterGroupMongoDb.ensureIndexForKey(localEntry, collName, key);
	}

	/**
	 * Returns null when no document matches, since fromDBObject passes null through.
	 */
	public static ClusterGroupAccountEntry getEntryByAccount(ClusterGroupLocalEntry localEntry, String account) {
		DBObject query = new BasicDBObject();
		query.put(ACCOUNT, account);
		String collName = ACCOUNT_COLL;
		DBObject dbo = ClusterGroupMongoDb.findOne(localEntry, collName, query);
		ClusterGroupAccountEntry result = fromDBObject(dbo);
		return result;
	}

	/**
	 * Collecting into a HashSet drops duplicate account names; an unknown cluster URL yields an
	 * empty set.
	 */
	public static Set<String> getAccountsForCluster(ClusterGroupLocalEntry localEntry, String clusterUrl) {
		List<ClusterGroupAccountEntry> entriesForCluster = getEntriesForCluster(localEntry, clusterUrl);
		Set<String> accounts = new HashSet<String>();
		for (ClusterGroupAccountEntry clusterGroupAccountEntry : entriesForCluster) {
			accounts.add(clusterGroupAccountEntry.getAccount());
		}
		return accounts;
	}

	public static List<ClusterGroupAccountEntry> getEntriesForCluster(ClusterGroupLocalEntry localEntry, String clusterUrl) {
		DBObject query = new BasicDBObject();
		query.put(CLUSTER_URL, clusterUrl);
		String collName = ACCOUNT_COLL;
		List<DBObject> dbos = ClusterGroupMongoDb.find(localEntry, collName, query);
		List<ClusterGroupAccountEntry> result = new LinkedList<ClusterGroupAccountEntry>();
		for (DBObject nextDbo : dbos) {
			result.add(fromDBObject(nextDbo));
		}
		return result;
	}

	/**
	 * An empty query document matches every document, so this lists the accounts of all clusters
	 * in the group.
	 */
	public static List<ClusterGroupAccountEntry> getEntriesForClusterGroup(ClusterGroupLocalEntry localEntry) {
		DBObject query = new BasicDBObject();
		String collName = ACCOUNT_COLL;
		List<DBObject> dbos = ClusterGroupMongoDb.find(localEntry, collName, query);
		List<ClusterGroupAccountEntry> result = new LinkedList<ClusterGroupAccountEntry>();
		for (DBObject nextDbo : dbos) {
			result.add(fromDBObject(nextDbo));
		}
		return result;
	}

	public static void insert(ClusterGroupLocalEntry localEntry, ClusterGroupAccountEntry entry) {
		verifyMatchingCluster(localEntry, entry);
		String collName = ACCOUNT_COLL;
		DBObject dbo = toDbObject(entry);
		ClusterGroupMongoDb.insert(localEntry, collName, dbo);
	}

	private static void verifyMatchingCluster(ClusterGroupLocalEntry localEntry, ClusterGroupAccountEntry entry) {
		if (!localEntry.getClusterUrl().equals(entry.getClusterUrl())) {
			throw new CmisRuntimeException("Not matching cluster " + localEntry.getClusterUrl() + " and " + entry.getClusterUrl());
		}
	}

	public static void update(ClusterGroupLocalEntry localEntry, ClusterGroupAccountEntry entry) {
		verifyMatchingCluster(localEntry, entry);
		DBObject query = new BasicDBObject();
		query.put(ACCOUNT, entry.getAccount());
		query.put(CLUSTER_URL, entry.getClusterUrl());
		String collName = ACCOUNT_COLL;
		DBObject newDbo = toDbObject(entry);
		// Passes upsert as true, so under Mongo's update rules a missing document for this account
		// and cluster URL is created instead of the call changing nothing.
		boolean upsert = true;
		ClusterGroupMongoDb.update(localEntry, collName, query, newDbo, upsert);
	}

	public static void remove(ClusterGroupLocalEntry localEntry, String account) {
		DBObject query = new BasicDBObject();
		query.put(ACCOUNT, account);
		query.put(CLUSTER_URL, localEntry.getClusterUrl());
		String collName = ACCOUNT_COLL;
		// multi is true, so every document with this account on the local cluster is removed, not
		// just the first one found.
		boolean multi = true;
		ClusterGroupMongoDb.remove(localEntry, collName, query, multi);
	}

	private static ClusterGroupAccountEntry fromDBObject(DBObject dbo) {
		if (dbo == null) {
			return null;
		} else {
			String account = (String) dbo.get(ACCOUNT);
			String clusterUrl = (String) dbo.get(CLUSTER_URL);
			// The cast needs the stored value to be a Long; an absent field gives null, which the
			// entry keeps as no mark.
			Long markedForDeletion = (Long) dbo.get(MARKED_DELETION);
			ClusterGroupAccountEntry result = new ClusterGroupAccountEntry(account, clusterUrl, markedForDeletion);
			return result;
		}
	}

	private static DBObject toDbObject(ClusterGroupAccountEntry entry) {
		BasicDBObject result = new BasicDBObject();
		result.put(ACCOUNT, entry.getAccount());
		result.put(CLUSTER_URL, entry.getClusterUrl());
		// Leaving the field out for a null time keeps the round trip exact, because fromDBObject
		// reads the missing key back as null.
		if (entry.getMarkedForDeletionTime() != null) {
			result.put(MARKED_DELETION, entry.getMarkedForDeletionTime());			
		}		
		return result;
	}
}
