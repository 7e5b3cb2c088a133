/*
 * Saves and loads strategy documents in the "strategyColl" collection of the "LandscapeRepoDB"
 * database through ClusterGroupRepoMongoDb, using the "type" field as the key. ensureIndexes asks
 * for a unique index on "type". update upserts by the entry's type, while insert adds a document
 * without matching on anything. getStrategyEntry and removeStrategyOwnerEntry always match the
 * fixed type "strategyOwnerEntry". Each rule list is flattened on write: its first
 * accounts/name-pattern pair goes into top-level fields and any later pairs into an "additional"
 * array, and reading rebuilds the list in that same order.
 */
package com.sap.ecm.gateway.clustergrouprepo;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.sap.ecm.gateway.clustergrouprepo.mongo.ClusterGroupRepoGlobalContext;
import com.sap.ecm.gateway.clustergrouprepo.mongo.ClusterGroupRepoMongoDb;
import com.sap.ecm.gateway.commons.util.EcmPair;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ClusterGroupRepoStrategyHelper {

	/**
	 * These are the stored field names. Renaming any of them leaves documents written earlier
	 * unreadable by fromDBObject, which would then see null for that field.
	 */
	private static final String ADDITIONAL_EXCLUSIONS = "additionalExclusions";

	private static final String NAME_PATTERN = "namePattern";

	private static final String ACCOUNTS = "accounts";

	private static final String ADDITIONAL_RESTRICTIONS = "additionalRestrictions";

	private static final String EXCLUDED_NAME_PATTERN = "excludedNamePattern";

	private static final String EXCLUDED_ACCOUNTS = "excludedAccounts";

	private static final String RESTRICTED_NAME_PATTERN = "restrictedNamePattern";

	private static final String STRATEGY_COLL = "strategyColl";

	private static final String TYPE = "type";

	private static final String STRATEGY_OWNER_CLUSTER_URL = "strategyOwnerClusterUrl";

	private static final String CLUSTER_URL_FOR_NEW_REPOS = "clusterUrlForNewRepos";

	private static final String RESTRICTED_ACCOUNTS = "restrictedAccounts";

	/**
	 * Without this unique index, insert could add a second document with the same type, and
	 * findOne in getStrategyEntry would then return just one of them.
	 */
	public static void ensureIndexes(final ClusterGroupRepoLocalEntry localEntry,
			final ClusterGroupRepoGlobalContext clusterContext) {
		final String key = ClusterGroupRepoStrategyHelper.TYPE;
		final String collName = ClusterGroupRepoStrategyHelper.STRATEGY_COLL;
		ClusterGroupRepoMongoDb.ensureUniqueIndexForKey(localEntry.getMongoData(), "LandscapeRepoDB", collName, key, clusterContext);
	}

	/**
	 * Returns null when no document with the strategy-owner type exists, because fromDBObject maps
	 * a null find result to null.
	 */
	public static ClusterGroupRepoStrategyEntry getStrategyEntry(final ClusterGroupRepoLocalEntry localEntry, 
			final ClusterGroupRepoGlobalContext clusterContext) {
		final DBObject query = new BasicDBObject();
		query.put(ClusterGroupRepoStrategyHelper.TYPE, "strategyOwnerEntry");
		final String collName = ClusterGroupRepoStrategyHelper.STRATEGY_COLL;
  	    final DBObject dbo = ClusterGroupRepoMongoDb.findOne(localEntry.getMongoData(), "LandscapeRepoDB", collName, query, clusterContext);
  	    final ClusterGroupRepoStrategyEntry result = fromDBObject(dbo);
		return result;
	}

	/**
	 * Unlike update, this does no match on type, so a second entry of the same type is blocked
	 * only by the index from ensureIndexes.
	 */
	public static void insert(final ClusterGroupRepoLocalEntry localEntry, final ClusterGroupRepoStrategyEntry entry, final ClusterGroupRepoGlobalContext clusterContext) {
		final String collName = ClusterGroupRepoStrategyHelper.STRATEGY_COLL;
		final DBObject dbo = toDbObject(entry);
		ClusterGroupRepoMongoDb.insert(localEntry.getMongoData(), "LandscapeRepoDB", collName, dbo, clusterContext);
	}

	public static void update(final ClusterGroupRepoLocalEntry localEntry, final ClusterGroupRepoStrategyEntry entry, 
			final ClusterGroupRepoGlobalContext clusterContext) {
		final DBObject query = new BasicDBObject();
		query.put(ClusterGroupRepoStrategyHelper.TYPE, entry.getType());
		final String collName = ClusterGroupRepoStrategyHelper.STRATEGY_COLL;
  	    final DBObject newDbo = toDbObject(entry);
  	    // Upsert creates the document when none with this type exists, so update also works as the
  	    // first write of an entry.
  	    final boolean upsert = true;
		ClusterGroupRepoMongoDb.update(localEntry.getMongoData(), "LandscapeRepoDB", collName, query, newDbo, upsert, clusterContext);
	}
	
	public static void removeStrategyOwnerEntry(final ClusterGroupRepoLocalEntry localEntry, 
			final ClusterGroupRepoGlobalContext clusterContext) {
		final DBObject query = new BasicDBObject();
		query.put(ClusterGroupRepoStrategyHelper.TYPE, "strategyOwnerEntry");
		final String collName = ClusterGroupRepoStrategyHelper.STRATEGY_COLL;
		// With multi set, every document with this type is removed, not just the first match.
		final boolean multi = true;
		ClusterGroupRepoMongoDb.remove(localEntry.getMongoData(), "LandscapeRepoDB", collName, query, multi, clusterContext);
	}
	
	/**
	 * The type field is never read back. Each field is cast without a check, so a stored value of
	 * another BSON type throws ClassCastException. A rule list stays null when its top-level
	 * accounts field is absent, and in that case its additional array is ignored even if it is
	 * present.
	 */
	private static ClusterGroupRepoStrategyEntry fromDBObject(final DBObject dbo) {
		if(dbo == null)
		{
			return null;
		}
		final String strategyOwnerClusterUrl = (String)dbo.get(ClusterGroupRepoStrategyHelper.STRATEGY_OWNER_CLUSTER_URL);
		final String clusterUrlForNewRepos = (String)dbo.get(ClusterGroupRepoStrategyHelper.CLUSTER_URL_FOR_NEW_REPOS);
		final List<String> restrictedAccounts = (List<String>)dbo.get(ClusterGroupRepoStrategyHelper.RESTRICTED_ACCOUNTS);
		final String restrictedNamePattern = (String)dbo.get(ClusterGroupRepoStrategyHelper.RESTRICTED_NAME_PATTERN);
		final List<String> excludedAccounts = (List<String>)dbo.get(ClusterGroupRepoStrategyHelper.EXCLUDED_ACCOUNTS);
		final String excludedNamePattern = (String)dbo.get(ClusterGroupRepoStrategyHelper.EXCLUDED_NAME_PATTERN);
		List<EcmPair<List<String>, String>> restrictedAccountsNamePatternList = null;
		List<EcmPair<List<String>, String>> excludedAccountsNamePatternList = null;
		// For example, restrictedAccounts ["a1"], restrictedNamePattern "p" and
		// additionalRestrictions [{accounts:["a2"], namePattern:"q"}] yield the list
		// [(["a1"],"p"), (["a2"],"q")].
		if(restrictedAccounts != null) {
			restrictedAccountsNamePatternList = new LinkedList<EcmPair<List<String>, String>>();
			restrictedAccountsNamePatternList.add(new EcmPair<List<String>, String>(restrictedAccounts, restrictedNamePattern));
			final List<DBObject> additionalRestrictionsDbo = (List<DBObject>)dbo.get(ClusterGroupRepoStrategyHelper.ADDITIONAL_RESTRICTIONS);
			if(additionalRestrictionsDbo != null) {
				fromDbObject(additionalRestrictionsDbo, restrictedAccountsNamePatternList);
			}
		}
		if(excludedAccounts != null) {
			excludedAccountsNamePatternList = new LinkedList<EcmPair<List<String>, String>>();
			excludedAccountsNamePatternList.add(new EcmPair<List<String>, String>(excludedAccounts, excludedNamePattern));
			final List<DBObject> additionalExclusionsDbo = (List<DBObject>)dbo.get(ClusterGroupRepoStrategyHelper.ADDITIONAL_EXCLUSIONS);
			if(additionalExclusionsDbo != null) {
				fromDbObject(additionalExclusionsDbo, excludedAccountsNamePatternList);
			}
		}
		final ClusterGroupRepoStrategyEntry result = 
				new ClusterGroupRepoStrategyEntry(strategyOwnerClusterUrl, clusterUrlForNewRepos, 
						restrictedAccountsNamePatternList, excludedAccountsNamePatternList);
		return result;
	}
	
	/**
	 * Appends after the first pair already in the list, in array order. An element missing
	 * accounts or namePattern gives a pair holding null in that place.
	 */
	private static void fromDbObject(final List<DBObject> additionalRulesDbo, final List<EcmPair<List<String>, String>> accountsNamePatternList) {
		for(final DBObject next: additionalRulesDbo) {
			final List<String> accounts = (List<String>)next.get(ClusterGroupRepoStrategyHelper.ACCOUNTS);
			final String namePattern = (String)next.get(ClusterGroupRepoStrategyHelper.NAME_PATTERN);
			accountsNamePatternList.add(new EcmPair<List<String>, String>(accounts, namePattern));
		}
	}

	/**
	 * A null or empty list writes no rule fields at all, and fromDBObject reads that back as null,
	 * so an empty list comes back as null after a round trip. A null name pattern is left out
	 * rather than stored as null.
	 */
	private static DBObject toDbObject(final ClusterGroupRepoStrategyEntry entry) {
		final BasicDBObject result = new BasicDBObject();
		result.put(ClusterGroupRepoStrategyHelper.TYPE, entry.getType());
		result.put(ClusterGroupRepoStrategyHelper.STRATEGY_OWNER_CLUSTER_URL, entry.getStrategyOwnerClusterUrl());
		result.put(ClusterGroupRepoStrategyHelper.CLUSTER_URL_FOR_NEW_REPOS, entry.getClusterUrlForNewRepos());
		final List<EcmPair<List<String>, String>> restrictedAccountsNamePatternList = entry.getRestrictedAccountsNamePatternList();
		final List<EcmPair<List<String>, String>> excludedAccountsNamePatternList = entry.getExcludedAccountsNamePatternList();
		// For example, [(["x"],"p1"), (["y"],null)] gives restrictedAccounts ["x"],
		// restrictedNamePattern "p1" and additionalRestrictions [{accounts:["y"]}].
		if((restrictedAccountsNamePatternList != null) && (!restrictedAccountsNamePatternList.isEmpty())) {
			final EcmPair<List<String>, String> firstRestriction = restrictedAccountsNamePatternList.get(0);
			result.put(ClusterGroupRepoStrategyHelper.RESTRICTED_ACCOUNTS, firstRestriction.getFirst());
			if(firstRestriction.getSecond() != null) {
				result.put(ClusterGroupRepoStrategyHelper.RESTRICTED_NAME_PATTERN, firstRestriction.getSecond());
			}
			// The additional array is written only for lists of two or more pairs, so a single
			// rule produces no additionalRestrictions field.
			if(restrictedAccountsNamePatternList.size() > 1) {
				result.put(ClusterGroupRepoStrategyHelper.ADDITIONAL_RESTRICTIONS, toDbObject(restrictedAccountsNamePatternList));
			}
		}
		if((excludedAccountsNamePatternList != null) && (!excludedAccountsNamePatternList.isEmpty())) {
			final EcmPair<List<String>, String> firstExclusion = excludedAccountsNamePatternList.get(0);
			result.put(ClusterGroupRepoStrategyHelper.EXCLUDED_ACCOUNTS, firstExclusion.getFirst());
			if(firstExclusion.getSecond() != null) {
				result.put(ClusterGroupRepoStrategyHelper.EXCLUDED_NAME_PATTERN, firstExclusion.getSecond());
			}
			if(excludedAccountsNamePatternList.size() > 1) {
				result.put(ClusterGroupRepoStrategyHelper.ADDITIONAL_EXCLUSIONS, toDbObject(excludedAccountsNamePatternList));
			}
		}
		return result;
	}

	/**
	 * Given a list of one pair, this returns an empty list. Each element always has an accounts
	 * key, even when its value is null, and gets namePattern only when that is non-null.
	 */
	private static ArrayList<DBObject> toDbObject(final List<EcmPair<List<String>, String>> accountsNamePatternList) {
		final ArrayList<DBObject> result = new ArrayList<DBObject>();
		// the first rule is stored in the top-level fields, so only the rest are converted here
		for(int i = 1; i < accountsNamePatternList.size(); i++) {
			final EcmPair<List<String>, String> nextRule = accountsNamePatternList.get(i);
			final List<String> accounts = nextRule.getFirst();
			final String namePattern = nextRule.getSecond();
			final BasicDBObject nextDbo = new BasicDBObject();
			nextDbo.put(ClusterGroupRepoStrategyHelper.ACCOUNTS, accounts);
			if(namePattern != null) {
				nextDbo.put(ClusterGroupRepoStrategyHelper.NAME_PATTERN, namePattern);
			}
			result.add(nextDbo);
		}
		return result;
	}
}
