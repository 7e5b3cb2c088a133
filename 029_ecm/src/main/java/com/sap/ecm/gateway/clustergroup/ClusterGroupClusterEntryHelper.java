/*
 * Stores one document per cluster URL in ClusterGroupColl, each holding that cluster's
 * account-settings identifier, and converts them to and from ClusterGroupClusterEntry. Every call
 * goes through ClusterGroupMongoDb with the caller's local entry. getEntry and remove use the
 * local entry's cluster URL and getEntries reads all clusters, while insert and update reject an
 * entry whose URL differs from the local one with CmisRuntimeException.
 */
package com.sap.ecm.gateway.clustergroup;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

public class ClusterGroupClusterEntryHelper {

	private final static String CLUSTER_GROUP_COLL = "ClusterGroupColl";

	// Internal keys
	private final static String CLUSTER_URL = "clusterUrl";
	private final static String ACCOUNT_SETTINGS_ID = "accountSettingsId";

	/**
	 * The cluster URL goes to the unique-index call because it is the only key used to look up or
	 * replace a document here.
	 */
	public static void ensureIndexes(ClusterGroupLocalEntry localEntry) {
		String key = CLUSTER_URL;
		String collName = CLUSTER_GROUP_COLL;
		ClusterGroupMongoDb.ensureUniqueIndexForKey(localEntry, collName, key);
	}

	/**
	 * Yields null when the local cluster has no document yet.
	 */
	public static ClusterGroupClusterEntry getEntry(ClusterGroupLocalEntry localEntry) {
		DBObject query = new BasicDBObject();
		query.put(CLUSTER_URL, localEntry.getClusterUrl());
		String collName = CLUSTER_GROUP_COLL;
		DBObject dbo = ClusterGroupMongoDb.findOne(localEntry, collName, query);
		ClusterGroupClusterEntry result = fromDBObject(dbo);
		return result;
	}

	/**
	 * The empty query matches every document, giving one entry per stored cluster; an empty
	 * collection gives an empty list.
	 */
	public static List<ClusterGroupClusterEntry> getEntries(ClusterGroupLocalEntry localEntry) {
		DBObject query = new BasicDBObject();
		String collName = CLUSTER_GROUP_COLL;
		List<DBObject> dbos = ClusterGroupMongoDb.find(localEntry, collName, query);
		List<ClusterGroupClusterEntry> result = new ArrayList<ClusterGroupClusterEntry>();
		for (DBObject dbo : dbos) {
			ClusterGroupClusterEntry next = fromDBObject(dbo);
			result.add(next);
		}
		return result;
	}

	public static void insert(ClusterGroupLocalEntry localEntry, ClusterGroupClusterEntry entry) {
		verifyMatchingCluster(localEntry, entry);
		String collName = CLUSTER_GROUP_COLL;
		DBObject dbo = toDbObject(entry);
		ClusterGroupMongoDb.insert(localEntry, collName, dbo);
	}

	private static void verifyMatchingCluster(ClusterGroupLocalEntry localEntry, ClusterGroupClusterEntry entry) {
		if (!localEntry.getClusterUrl().equals(entry.getClusterUrl())) {
			throw new CmisRuntimeException("Not matching cluster " + localEntry.getClusterUrl() + " and " + entry.getClusterUrl());
		}
	}

	public static void update(ClusterGroupLocalEntry localEntry, ClusterGroupClusterEntry entry) {
		verifyMatchingCluster(localEntry, entry);
		DBObject query = new BasicDBObject();
		query.put(CLUSTER_URL, entry.getClusterUrl());
		String collName = CLUSTER_GROUP_COLL;
		DBObject dbo = toDbObject(entry);
		// upsert is true, so update also creates the document for a cluster that has none, matched
		// by cluster URL.
		boolean upsert = true;
		ClusterGroupMongoDb.update(localEntry, collName, query, dbo, upsert);
	}

	public static void remove(ClusterGroupLocalEntry localEntry) {
		DBObject query = new BasicDBObject();
		query.put(CLUSTER_URL, localEntry.getClusterUrl());
		String collName = CLUSTER_GROUP_COLL;
		// multi is true, so every document with the local cluster URL is removed, should more than
		// one exist.
		boolean multi = true;
		ClusterGroupMongoDb.remove(localEntry, collName, query, multi);
	}

	private static ClusterGroupClusterEntry fromDBObject(DBObject dbo) {
		if (dbo == null) {
			return null;
		} else {
			String clusterUrl = (String) dbo.get(CLUSTER_URL);
			String accountSettingsId = (String) dbo.get(ACCOUNT_SETTINGS_ID);
			ClusterGroupClusterEntry result = new ClusterGroupClusterEntry(clusterUrl, accountSettingsId);
			return result;
		}
	}

	private static DBObject toDbObject(ClusterGroupClusterEntry entry) {
		BasicDBObject result = new BasicDBObject();
		result.put(CLUSTER_URL, entry.getClusterUrl());
		// Written even when null, unlike the account helper's deletion mark; reading it back gives
		// null either way.
		result.put(ACCOUNT_SETTINGS_ID, entry.getAccountSettingsId());
		return result;
	}
}
