/*
 * Manages this cluster's membership in a cluster group whose shared entries live in a separate
 * MongoDB landscape. A local entry in the cluster's own store holds the landscape addresses,
 * credentials and this cluster's URL. Each operation reads that entry, opens a global cluster
 * context from it, then reads or writes account, cluster or strategy entries there. Membership
 * changes run between SystemDao block and unblock under one change token. Repository add, modify
 * and remove are split into Start and Stop calls: Start returns the old account-settings
 * identifier with the cluster context, and Stop uses it; a null Start result makes Stop return at
 * once.
 */
package com.sap.ecm.gateway.clustergrouprepo;

import com.sap.ecm.gateway.clustergrouprepo.mongo.ClusterGroupRepoGlobalContext;
import com.sap.ecm.gateway.clustergrouprepo.mongo.ClusterGroupRepoMongoDb;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmPair;
import com.sap.ecm.gateway.commons.util.EcmTriple;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.mongo.db.RepConfigFetchInfo;
import com.sap.ecm.gateway.mongo.repository.SystemDao;

import java.util.LinkedList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

public class ClusterGroupRepoManager {

	/**
	 * Text that showLocalClusterGroupEntry returns when this cluster has no local entry.
	 */
	public static final String NO_ENTRIES_AVAILABLE = "No entries available";

	/**
	 * Joins this cluster to the group by storing a new local entry; throws if the URL is blank or
	 * a local entry already exists, and synchronizes accounts only when asked.
	 */
	public static void addToClusterGroup(String mongoLandscapeAddresses,
			String mongoLandscapeUser, String mongoLandscapePassword, String clusterUrl,
			boolean synchronize) {
		// The returned instance is not kept; the call only obtains the singleton before the admin
		// context is built.
		SystemDao.getInstance();
		// Whitespace-only URLs are rejected as well, because the value is trimmed before the
		// emptiness test.
		if (clusterUrl==null || clusterUrl.trim().isEmpty()) {
			throw new CmisInvalidArgumentException("clusterUrl is empty");
		}
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		// With false, a missing entry is reported as null, which is the expected case here; a
		// non-null entry means the cluster is already a member.
		ClusterGroupRepoLocalEntry localEntry = ClusterGroupRepoLocalEntryHelper.getLocalEntry(false, context);
		if (localEntry != null) {
			throw new CmisConstraintException("the cluster is already added to a cluster group");
		}
		boolean initialized = false;
		// A fresh membership always starts with initialized set to false; the Stop methods skip
		// the cluster entry update while it stays false.
		ClusterGroupRepoLocalEntry newLocalEntry = new ClusterGroupRepoLocalEntry(mongoLandscapeAddresses, mongoLandscapeUser, mongoLandscapePassword, clusterUrl, initialized);
		// The landscape context is opened before blocking, so bad addresses or credentials fail
		// without taking the block.
		ClusterGroupRepoGlobalContext clusterContext = ClusterGroupRepoMongoDb.initAndGetGlobalClusterContext(newLocalEntry);
		// The returned token must be passed to every reblock and to the final unblock of this
		// operation.
		String changeToken = SystemDao.getInstance().block(context);
		try {
			// check again while blocked
			localEntry = ClusterGroupRepoLocalEntryHelper.getLocalEntry(false, context);
			if (localEntry != null) {
				throw new CmisConstraintException("the cluster is already added to a cluster group");
			}
			// Indexes are ensured before the local entry is written, so if this throws the cluster
			// is still not a member and the call can be repeated.
			ClusterGroupRepoSynchronizer.ensureIndexes(newLocalEntry, clusterContext);
			SystemDao.getInstance().reblock(changeToken, context);

			ClusterGroupRepoLocalEntryHelper.insertLocalEntry(newLocalEntry, context);
			if (synchronize) {
				// Passes null as the fourth argument; the account synchronization runs under the
				// same change token as the block.
				ClusterGroupRepoSynchronizer.synchronizeAccounts(changeToken, newLocalEntry, null, context, clusterContext);
			}
		} finally {
			// Unblocks even when a check or a landscape call throws, so a failed add does not
			// leave the system blocked.
			SystemDao.getInstance().unblock(changeToken, context);
		}
	}

	/**
	 * Replaces the landscape addresses and credentials of an existing membership and throws when
	 * there is none.
	 */
	public static void updateClusterSettings(String newMongoLandscapeAddresses,
			String mongoLandscapeUser, String mongoLandscapePassword) {
		SystemDao.getInstance();
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		ClusterGroupRepoLocalEntry localEntry = ClusterGroupRepoLocalEntryHelper.getLocalEntry(false, context);
		if (localEntry == null) {
			throw new CmisConstraintException("the cluster is not added to a cluster group");
		}
		// Only addresses and credentials change; the cluster URL and the initialized flag are
		// copied from the stored entry.
		ClusterGroupRepoLocalEntry newLocalEntry = new ClusterGroupRepoLocalEntry(newMongoLandscapeAddresses, mongoLandscapeUser,
				mongoLandscapePassword, localEntry.getClusterUrl(), localEntry.getInitialized());
		// The context is opened only to test the new settings; if this throws, the stored entry is
		// not updated.
		ClusterGroupRepoMongoDb.initAndGetGlobalClusterContext(newLocalEntry);
		String changeToken = SystemDao.getInstance().block(context);
		try {
			ClusterGroupRepoLocalEntryHelper.update(newLocalEntry, context);
		} finally {
			SystemDao.getInstance().unblock(changeToken, context);
		}
	}

	/**
	 * Leaves the cluster group by removing this cluster's account entries, its cluster entry, and
	 * finally the local entry.
	 */
	public static void removeFromClusterGroup() {
		SystemDao.getInstance();
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		// Passing true here is the same flag that getClusterGroupRepoLocalEntry forwards as
		// throwExceptionIfNotClustered; this first result is replaced after the block.
		ClusterGroupRepoLocalEntry localEntry = ClusterGroupRepoLocalEntryHelper.getLocalEntry(true, context);
		String changeToken = SystemDao.getInstance().block(context);
		try {
			// Read again under the block so that later steps work on the entry as it is once other
			// changes are held off.
			localEntry = ClusterGroupRepoLocalEntryHelper.getLocalEntry(true, context);
			SystemDao.getInstance().reblock(changeToken, context);
			ClusterGroupRepoGlobalContext clusterContext = ClusterGroupRepoMongoDb.initAndGetGlobalClusterContext(localEntry);
			ClusterGroupRepoClusterEntry landscapeEntry = ClusterGroupRepoClusterEntryHelper.getEntry(localEntry, clusterContext);
			SystemDao.getInstance().reblock(changeToken, context);
			// Collects the account entries stored under this cluster's URL, so entries of other
			// clusters in the group are left in place.
			List<ClusterGroupRepoAccountEntry> clusterEntries = ClusterGroupRepoAccountEntryHelper.getEntriesForCluster(localEntry,
					localEntry.getClusterUrl(), null, clusterContext);
			SystemDao.getInstance().reblock(changeToken, context);
			ClusterGroupRepoSynchronizer.remove(changeToken, localEntry, clusterEntries, context, clusterContext);
			SystemDao.getInstance().reblock(changeToken, context);
			// The cluster entry is removed only when the landscape actually holds one.
			if (landscapeEntry != null) {
				ClusterGroupRepoClusterEntryHelper.remove(localEntry, clusterContext);
			}
			// The local entry is removed last; if an earlier step throws, it remains and the
			// removal can be run again.
			ClusterGroupRepoLocalEntryHelper.remove(localEntry, context);
		} finally {
			SystemDao.getInstance().unblock(changeToken, context);
		}
	}

	/**
	 * Reserves a repository's unique name for this cluster before the repository is created; the
	 * caller holds the block for changeToken and passes the result to verifyAndAddRepoStop.
	 */
	public static EcmPair<String, ClusterGroupRepoGlobalContext> verifyAndAddRepoStart(String account, String uniqueName, String repositoryId,
			String changeToken, EcmContext context) {
		// Returns null, meaning there is nothing to do, when account, name or id is not filled in
		// or when this cluster is not in a group.
		if (!ClusterGroupRepoAccountEntry.allFilled(account, uniqueName, repositoryId)) {
			return null;
		}
		ClusterGroupRepoLocalEntry localEntry = ClusterGroupRepoLocalEntryHelper.getLocalEntry(false, context);
		if (localEntry == null) {
			return null;
		}
		SystemDao.getInstance().reblock(changeToken, context);
		ClusterGroupRepoGlobalContext clusterContext = ClusterGroupRepoMongoDb.initAndGetGlobalClusterContext(localEntry);
		ClusterGroupRepoAccountEntry clusterEntry = ClusterGroupRepoAccountEntryHelper.getEntryByName(localEntry, account, uniqueName, clusterContext);
		if (clusterEntry != null) {
			// A name owned by another cluster cannot be added here; the whole group shares one
			// namespace of account and unique name.
			if (!clusterEntry.getClusterUrl().equals(localEntry.getClusterUrl())) {
				throw new CmisRuntimeException("Repository with name " + uniqueName + " could not be added to account " + account
						+ " in cluster " + localEntry.getClusterUrl() + " because it already exists in other cluster "
						+ clusterEntry.getClusterUrl());
			}
			// Same cluster: the entry is left over only if no repository configuration with that
			// name exists in the account, which the lookup below shows by throwing
			// CmisObjectNotFoundException.
			RepConfigFetchInfo fetchInfo = new RepConfigFetchInfo();
			try {
				EcmContext accountContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
				accountContext.setAccount(account);
				// The lookup runs with a fresh admin context switched to the target account, so
				// the caller's context is not modified.
				SystemDao.getInstance().getConfigEntryByUniqueRepName(uniqueName, fetchInfo, accountContext);
				// if exists
				throw new CmisRuntimeException("Repository with name " + uniqueName + " could not be added to account " + account
						+ " in cluster " + localEntry.getClusterUrl() + " because it already exists in same cluster "
						+ clusterEntry.getClusterUrl());
			} catch (CmisObjectNotFoundException ex) {
				// if not exists
				// NOP
			}
		}
		SystemDao.getInstance().reblock(changeToken, context);
		// The identifier before rotation is returned so that Stop can tell whether the cluster
		// entry still carries it.
		String oldLocalAccountSettingsIdentifier = localEntry.getAccountSettingsIdentifier();
		localEntry.refreshAccountSettingsIdentifier();
		ClusterGroupRepoLocalEntryHelper.update(localEntry, context);
		SystemDao.getInstance().reblock(changeToken, context);
		ClusterGroupRepoAccountEntry newEntry = new ClusterGroupRepoAccountEntry(account, uniqueName, repositoryId,
				localEntry.getClusterUrl(), null);
		// A leftover entry from this cluster is overwritten by name instead of inserting a
		// duplicate.
		if (clusterEntry == null) {
			ClusterGroupRepoAccountEntryHelper.insert(localEntry, newEntry, clusterContext);
		} else {
			ClusterGroupRepoAccountEntryHelper.updateByName(localEntry, newEntry, clusterContext);
		}
		return new EcmPair<String, ClusterGroupRepoGlobalContext>(oldLocalAccountSettingsIdentifier, clusterContext);
	}

	/**
	 * Completes an add: copies the rotated account-settings identifier into this cluster's entry
	 * in the group.
	 */
	public static void verifyAndAddRepoStop(EcmPair<String, ClusterGroupRepoGlobalContext> oldLocalAccountSettingsIdentifier, 
			String changeToken, EcmContext context) {
		if (oldLocalAccountSettingsIdentifier==null) {
			return;
		}
		SystemDao.getInstance().reblock(changeToken, context);
		// The local entry is read again instead of reusing the one from Start; if it is gone in
		// the meantime nothing is updated.
		ClusterGroupRepoLocalEntry localEntry = ClusterGroupRepoLocalEntryHelper.getLocalEntry(false, context);
		if (localEntry == null) {
			return;
		}
		ClusterGroupRepoClusterEntry landscapeEntry = ClusterGroupRepoClusterEntryHelper.getEntry(localEntry, 
				oldLocalAccountSettingsIdentifier.getSecond());
		// An add always counts as successful here; only the identifier match in
		// doUpdateLandscapeEntry can stop the update.
		boolean success = true;
		updateClusterEntry(oldLocalAccountSettingsIdentifier.getFirst(), localEntry, landscapeEntry, success, 
				oldLocalAccountSettingsIdentifier.getSecond());
	}

	/**
	 * Prepares a rename or an account move of a repository; returns the old identifier, the id
	 * written for the new name, and the cluster context.
	 */
	public static EcmTriple<String, String, ClusterGroupRepoGlobalContext> verifyAndModifyRepoStart(
			RepositoryConfigEntryMongo oldConfigEntry, RepositoryConfigEntryMongo newConfigEntry, 
			String changeToken, EcmContext context) {
		if (!ClusterGroupRepoAccountEntry.allFilled(newConfigEntry)) {
			return null;
		}
		String oldName = oldConfigEntry.getRepositoryUniqueName();
		String newName = newConfigEntry.getRepositoryUniqueName();
		String oldAccount = oldConfigEntry.getAccount();
		String newAccount = newConfigEntry.getAccount();
		// Nothing about the shared name changes, so there is nothing to reserve and Stop will
		// return immediately.
		if (newName.equals(oldName) && newAccount.equals(oldAccount)) {
			return null;
		}
		// Only one of name and account may change per call; for example, a repo moved from acc1 to
		// acc2 and renamed from r1 to r2 at once is rejected.
		if (!newName.equals(oldName) && !newAccount.equals(oldAccount)) {
			throw new CmisInvalidArgumentException("changing account and unique name is not allowed together");
		}
		ClusterGroupRepoLocalEntry localEntry = ClusterGroupRepoLocalEntryHelper.getLocalEntry(false, context);
		if (localEntry == null) {
			return null;
		}
		SystemDao.getInstance().reblock(changeToken, context);
		ClusterGroupRepoGlobalContext clusterContext = ClusterGroupRepoMongoDb.initAndGetGlobalClusterContext(localEntry);
		// The new name and account pair is checked exactly as in verifyAndAddRepoStart before
		// anything is written.
		ClusterGroupRepoAccountEntry clusterEntry = ClusterGroupRepoAccountEntryHelper.getEntryByName(localEntry, 
				newAccount, newName, clusterContext);
		if (clusterEntry != null) {
			if (!clusterEntry.getClusterUrl().equals(localEntry.getClusterUrl())) {
				throw new CmisRuntimeException("Repository with name " + oldName + "in account " + oldAccount + " could not be changed" +
					" to name " + newName + " in account " + newAccount + " in cluster " + localEntry.getClusterUrl() + 
					" because it already exists in an other cluster " + clusterEntry.getClusterUrl());
			}
			RepConfigFetchInfo fetchInfo = new RepConfigFetchInfo();
			try {
				EcmContext accountContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
				accountContext.setAccount(newAccount);
				SystemDao.getInstance().getConfigEntryByUniqueRepName(newName, fetchInfo, accountContext);
				// if exists
				throw new CmisRuntimeException("Repository with name " + oldName + "in account " + oldAccount + " could not be changed" +
						" to name " + newName + " in account " + newAccount + " in cluster " + localEntry.getClusterUrl() + 
						" because it already exists in same cluster " + clusterEntry.getClusterUrl());
			} catch (CmisObjectNotFoundException ex) {
				// if not exists
				// NOP
			}
		}
		SystemDao.getInstance().reblock(changeToken, context);
		String oldLocalAccountSettingsIdentifier = localEntry.getAccountSettingsIdentifier();
		localEntry.refreshAccountSettingsIdentifier();
		ClusterGroupRepoLocalEntryHelper.update(localEntry, context);
		SystemDao.getInstance().reblock(changeToken, context);
		// The new entry is written with a fresh id from EcmUtils; Stop finds the entry by this id
		// and swaps in the real repository id.
		String dummyId = EcmUtils.createReverseObjectId(true);	// dummy
		ClusterGroupRepoAccountEntry newEntry = new ClusterGroupRepoAccountEntry(newAccount, newName, dummyId, 
				localEntry.getClusterUrl(), null);
		if (clusterEntry == null) {
			ClusterGroupRepoAccountEntryHelper.insert(localEntry, newEntry, clusterContext);
		} else {
			ClusterGroupRepoAccountEntryHelper.updateByName(localEntry, newEntry, clusterContext);
		}
		// The entry under the old name is handled only when it belongs to this cluster and still
		// points at the repository being changed.
		ClusterGroupRepoAccountEntry oldEntry = ClusterGroupRepoAccountEntryHelper.getEntryByName(localEntry, 
				oldAccount, oldName, clusterContext);
		if (oldEntry != null) {
			if (oldEntry.getClusterUrl().equals(localEntry.getClusterUrl())) {
				if (oldEntry.getRepositoryId().equals(oldConfigEntry.getRepositoryId())) {
					String dummyId2 = EcmUtils.createReverseObjectId(true);	// dummy
					oldEntry.setRepositoryId(dummyId2);

					// The old name gets a fresh id and a deletion mark timestamp instead of being
					// removed outright.
					oldEntry.setMarkedForDeletionTime(System.currentTimeMillis());
					ClusterGroupRepoAccountEntryHelper.updateByName(localEntry, oldEntry, clusterContext);
				}
			}
		}
		return new EcmTriple<String, String, ClusterGroupRepoGlobalContext>(oldLocalAccountSettingsIdentifier, dummyId, clusterContext);
	}

	/**
	 * Completes a modify: writes the real repository id into the entry created by Start and
	 * updates this cluster's entry.
	 */
	public static void verifyAndModifyRepoStop(RepositoryConfigEntryMongo oldConfigEntry, RepositoryConfigEntryMongo newConfigEntry, 
			EcmTriple<String, String, ClusterGroupRepoGlobalContext> oldSettingsIdentifierDummyId, String changeToken, EcmContext context) {
		if (oldSettingsIdentifierDummyId==null) {
			return;
		}
		SystemDao.getInstance().reblock(changeToken, context);
		ClusterGroupRepoLocalEntry localEntry = ClusterGroupRepoLocalEntryHelper.getLocalEntry(false, context);
		if (localEntry == null) {
			return;
		}
		String oldLocalAccountSettingsIdentifier = oldSettingsIdentifierDummyId.getFirst();
		String dummyRepoId = oldSettingsIdentifierDummyId.getSecond();
		ClusterGroupRepoGlobalContext clusterContext = oldSettingsIdentifierDummyId.getThird();
		// Looks the entry up in the new account by the id Start generated, not by name.
		ClusterGroupRepoAccountEntry newClusterEntry = ClusterGroupRepoAccountEntryHelper.getEntryByRepositoryId(localEntry, 
				newConfigEntry.getAccount(), dummyRepoId, clusterContext);
		// A new entry object is built, copying account, name and cluster URL, with only the
		// repository id taken from newConfigEntry.
		ClusterGroupRepoAccountEntry newClusterEntryWithCorrectId = new ClusterGroupRepoAccountEntry(newClusterEntry.getAccount(), 
				newClusterEntry.getUniqueName(), newConfigEntry.getRepositoryId(), 
				newClusterEntry.getClusterUrl(), null);
		ClusterGroupRepoAccountEntryHelper.updateByName(localEntry, newClusterEntryWithCorrectId, clusterContext);
		ClusterGroupRepoClusterEntry landscapeEntry = ClusterGroupRepoClusterEntryHelper.getEntry(localEntry, clusterContext);
		boolean success = true;
		updateClusterEntry(oldLocalAccountSettingsIdentifier, localEntry, landscapeEntry, success, clusterContext);
	}

	/**
	 * Returns the local entry's toString text, or NO_ENTRIES_AVAILABLE when this cluster is not in
	 * a group.
	 */
	public static String showLocalClusterGroupEntry() {
		String result = "";
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		// Read paths set this flag on their admin context; the block-based write paths in this
		// class do not.
		context.setNoResetMasterException(true);
		ClusterGroupRepoLocalEntry localEntry = ClusterGroupRepoLocalEntryHelper.getLocalEntry(false, context);
		if (localEntry == null) {
			result = result + NO_ENTRIES_AVAILABLE;
		} else {
			result = result + localEntry.toString();
		}
		return result;
	}

	/**
	 * The flag is passed straight to the local entry lookup.
	 */
	public static ClusterGroupRepoLocalEntry getClusterGroupRepoLocalEntry(boolean throwExceptionIfNotClustered) {
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		context.setNoResetMasterException(true);
		ClusterGroupRepoLocalEntry localEntry = ClusterGroupRepoLocalEntryHelper.getLocalEntry(throwExceptionIfNotClustered, context);
		return localEntry;
	}

	/**
	 * Either argument may be null, but not both; the lookup runs against the group's shared
	 * entries.
	 */
	public static ClusterGroupRepoAccountEntry getClusterGroupForAccountByName(String account, String uniqueName) {
		if (account == null && uniqueName == null) {
			throw new CmisInvalidArgumentException("account and name is null");
		}
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		context.setNoResetMasterException(true);
		ClusterGroupRepoLocalEntry localEntry = ClusterGroupRepoLocalEntryHelper.getLocalEntry(true, context);
		ClusterGroupRepoGlobalContext clusterContext = ClusterGroupRepoMongoDb.initAndGetGlobalClusterContext(localEntry);
		return ClusterGroupRepoAccountEntryHelper.getEntryByName(localEntry, account, uniqueName, clusterContext);
	}

	/**
	 * Same as the lookup by name, keyed by repository id.
	 */
	public static ClusterGroupRepoAccountEntry getClusterGroupForAccountByRepoId(String account, String repositoryId) {
		if (account == null && repositoryId == null) {
			throw new CmisInvalidArgumentException("account and repositoryId is null");
		}
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		context.setNoResetMasterException(true);
		ClusterGroupRepoLocalEntry localEntry = ClusterGroupRepoLocalEntryHelper.getLocalEntry(true, context);
		ClusterGroupRepoGlobalContext clusterContext = ClusterGroupRepoMongoDb.initAndGetGlobalClusterContext(localEntry);
		return ClusterGroupRepoAccountEntryHelper.getEntryByRepositoryId(localEntry, account, repositoryId, clusterContext);
	}

	/**
	 * Returns only the entries stored under this cluster's URL, filtered by the given account.
	 */
	public static List<ClusterGroupRepoAccountEntry> getClusterAccountEntries(String account) {
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		context.setNoResetMasterException(true);
		ClusterGroupRepoLocalEntry localEntry = ClusterGroupRepoLocalEntryHelper.getLocalEntry(true, context);
		ClusterGroupRepoGlobalContext clusterContext = ClusterGroupRepoMongoDb.initAndGetGlobalClusterContext(localEntry);
		return ClusterGroupRepoAccountEntryHelper.getEntriesForCluster(localEntry, localEntry.getClusterUrl(), account, clusterContext);
	}

	/**
	 * Unlike getClusterAccountEntries, gathers the account entries of every cluster in the group.
	 */
	public static List<ClusterGroupRepoAccountEntry> getAllClusterAccountEntries(String account) {
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		context.setNoResetMasterException(true);
		ClusterGroupRepoLocalEntry localEntry = ClusterGroupRepoLocalEntryHelper.getLocalEntry(true, context);
		ClusterGroupRepoGlobalContext clusterContext = ClusterGroupRepoMongoDb.initAndGetGlobalClusterContext(localEntry);
		List<ClusterGroupRepoClusterEntry> clusterEntries = ClusterGroupRepoClusterEntryHelper.getEntries(localEntry, clusterContext);
		List<ClusterGroupRepoAccountEntry> result = new LinkedList<ClusterGroupRepoAccountEntry>();
		// Results are concatenated cluster by cluster, in the order the cluster entries are
		// returned.
		for (ClusterGroupRepoClusterEntry nextClusterEntry : clusterEntries) {
			List<ClusterGroupRepoAccountEntry> tmpResult = 
					ClusterGroupRepoAccountEntryHelper.getEntriesForCluster(localEntry, nextClusterEntry.getClusterUrl(), 
							account, clusterContext);
			result.addAll(tmpResult);
		}
		return result;
	}

	public static List<ClusterGroupRepoClusterEntry> getClusterGroupEntries() {
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		context.setNoResetMasterException(true);
		ClusterGroupRepoLocalEntry localEntry = ClusterGroupRepoLocalEntryHelper.getLocalEntry(true, context);
		ClusterGroupRepoGlobalContext clusterContext = ClusterGroupRepoMongoDb.initAndGetGlobalClusterContext(localEntry);
		List<ClusterGroupRepoClusterEntry> result = ClusterGroupRepoClusterEntryHelper.getEntries(localEntry, clusterContext);
		return result;
	}

	public static ClusterGroupRepoStrategyEntry getClusterGroupStrategy() {
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		context.setNoResetMasterException(true);
		ClusterGroupRepoLocalEntry localEntry = ClusterGroupRepoLocalEntryHelper.getLocalEntry(true, context);
		ClusterGroupRepoGlobalContext clusterContext = ClusterGroupRepoMongoDb.initAndGetGlobalClusterContext(localEntry);
		ClusterGroupRepoStrategyEntry strategyEntry = ClusterGroupRepoStrategyHelper.getStrategyEntry(localEntry, clusterContext);
		return strategyEntry;
	}

	/**
	 * Builds the "accounts#pattern" strings from separate values; for example restricted "a,b"
	 * with pattern null becomes "a,b#". A pattern without accounts is ignored.
	 */
	public static void setClusterGroupStrategy(String clusterUrlForNewAccounts, String restrictedAccounts,
			String restrictedNamePattern, String excludedAccounts, String excludedNamePattern) {
		List<String> restrictedAccountsAndNamePattern = new LinkedList<String>();
		List<String> excludedAccountsAndNamePattern = new LinkedList<String>();
		// format: "account1,account2#namePattern"
		if (restrictedAccounts!=null) {
			// The separator is appended even with no pattern, since fetchAccountNamePatternList
			// rejects a string without it.
			restrictedAccounts += "#";
			if (restrictedNamePattern!=null) {
				restrictedAccounts += restrictedNamePattern;
			}
			restrictedAccountsAndNamePattern.add(restrictedAccounts);
		}
		if (excludedAccounts!=null) {
			excludedAccounts += "#";
			if (excludedNamePattern!=null) {
				excludedAccounts += excludedNamePattern;
			}
			excludedAccountsAndNamePattern.add(excludedAccounts);
		}
		setClusterGroupStrategy(clusterUrlForNewAccounts, restrictedAccountsAndNamePattern, excludedAccountsAndNamePattern);
	}

	/**
	 * Stores the group's strategy: the cluster URL for new accounts plus either restricted or
	 * excluded account and name pattern rules.
	 */
	public static void setClusterGroupStrategy(String clusterUrlForNewAccounts, 
			List<String> restrictedAccountsAndNamePattern, List<String> excludedAccountsAndNamePattern) {
		if (clusterUrlForNewAccounts==null || clusterUrlForNewAccounts.isEmpty()) {
			throw new CmisInvalidArgumentException("clusterUrlForNewAccounts not defined");
		}
		// Supplying both non-empty lists is rejected; a null or empty list counts as not defined.
		if (restrictedAccountsAndNamePattern!=null && !restrictedAccountsAndNamePattern.isEmpty() &&
			excludedAccountsAndNamePattern!=null && !excludedAccountsAndNamePattern.isEmpty()) {
			throw new CmisInvalidArgumentException("restricted and excluded accounts are defined");
		}
		List<EcmPair<List<String>, String>> restrictedAccountsNamePatternPairs = fetchAccountNamePatternList(restrictedAccountsAndNamePattern);
		List<EcmPair<List<String>, String>> excludedAccountsNamePatternPairs = fetchAccountNamePatternList(excludedAccountsAndNamePattern);
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		context.setNoResetMasterException(true);
		ClusterGroupRepoLocalEntry localEntry = ClusterGroupRepoLocalEntryHelper.getLocalEntry(true, context);
		ClusterGroupRepoGlobalContext clusterContext = ClusterGroupRepoMongoDb.initAndGetGlobalClusterContext(localEntry);
		// The strategy entry is inserted when none exists yet and otherwise replaced; its owner is
		// this cluster's URL.
		ClusterGroupRepoStrategyEntry oldStrategyEntry = ClusterGroupRepoStrategyHelper.getStrategyEntry(localEntry, clusterContext);
		ClusterGroupRepoStrategyEntry newStrategyEntry = new ClusterGroupRepoStrategyEntry(localEntry.getClusterUrl(),
				clusterUrlForNewAccounts, restrictedAccountsNamePatternPairs, excludedAccountsNamePatternPairs);
		if (oldStrategyEntry==null) {
			ClusterGroupRepoStrategyHelper.insert(localEntry, newStrategyEntry, clusterContext);
		} else {
			ClusterGroupRepoStrategyHelper.update(localEntry, newStrategyEntry, clusterContext);
		}
	}

	/**
	 * Parses "account1,account2#pattern" strings into account lists with patterns; a null or empty
	 * input returns null, not an empty list.
	 */
	private static List<EcmPair<List<String>, String>> fetchAccountNamePatternList(
			List<String> accountsAndNamePattern) {
		List<EcmPair<List<String>, String>> accountsNamePatternPairs = null;
		if (accountsAndNamePattern!=null && !accountsAndNamePattern.isEmpty()) {
			accountsNamePatternPairs = new LinkedList<EcmPair<List<String>, String>>();
			for (String next : accountsAndNamePattern) {
				// A missing "#" or one at position 0 means there are no accounts; for example "#x"
				// gives index 0 and is rejected.
				if (next==null || next.isEmpty() || next.indexOf("#")<=0) {
					throw new CmisInvalidArgumentException("accountsNamePattern in wrong format: " + next);
				}
				int index = next.indexOf("#");
				String accounts = next.substring(0, index);
				String pattern = null;
				// A "#" at the end leaves the pattern null; "acc1,acc2#repo.*" gives accounts
				// "acc1,acc2" and pattern "repo.*".
				if (index < next.length()-1) {
					pattern = next.substring(index+1);
				}
				// String.split drops trailing empty parts, so "a,b," yields two accounts, while
				// "a,,b" keeps an empty middle part that the loop rejects.
				String[] split = accounts.split(",");
				List<String> accountList = new LinkedList<String>();
				if (split==null || split.length <= 0) {
					throw new CmisInvalidArgumentException("accountsNamePattern in wrong format: " + accountsAndNamePattern);
				}
				for (int i = 0; i < split.length; i++) {
					if (split[i]==null || split[i].trim().isEmpty() || split[i].trim().equals(",")) {
						throw new CmisInvalidArgumentException("accounts in wrong format: " + accounts);
					}
					// Account names are stored untrimmed, so spaces around a name stay part of it.
					accountList.add(split[i]);
				}
				accountsNamePatternPairs.add(new EcmPair<List<String>, String>(accountList, pattern));
			}
		}
		return accountsNamePatternPairs;
	}

	/**
	 * Removes the strategy entry through ClusterGroupRepoStrategyHelper for this cluster's local
	 * entry.
	 */
	public static void removeClusterGroupStrategy() {
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		context.setNoResetMasterException(true);
		ClusterGroupRepoLocalEntry localEntry = ClusterGroupRepoLocalEntryHelper.getLocalEntry(true, context);
		ClusterGroupRepoGlobalContext clusterContext = ClusterGroupRepoMongoDb.initAndGetGlobalClusterContext(localEntry);
		ClusterGroupRepoStrategyHelper.removeStrategyOwnerEntry(localEntry, clusterContext);
	}

	/**
	 * Deletes one account entry under the block, only if it belongs to this cluster and no
	 * repository with that unique name still exists.
	 */
	public static void removeClusterAccountEntry(String account, String uniqueName) {
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		String changeToken = SystemDao.getInstance().block(context);
		try {
			ClusterGroupRepoLocalEntry localEntry = ClusterGroupRepoLocalEntryHelper.getLocalEntry(true, context);
			ClusterGroupRepoGlobalContext clusterContext = ClusterGroupRepoMongoDb.initAndGetGlobalClusterContext(localEntry);
			ClusterGroupRepoAccountEntry clusterEntry = ClusterGroupRepoAccountEntryHelper.getEntryByName(localEntry, 
					account, uniqueName, clusterContext);
			if (clusterEntry == null) {
				throw new CmisInvalidArgumentException("No such entry available");
			}
			if (!clusterEntry.getClusterUrl().equals(localEntry.getClusterUrl())) {
				throw new CmisInvalidArgumentException("entry belong to another cluster: " + clusterEntry.getClusterUrl());
			}
			RepConfigFetchInfo fetchInfo = new RepConfigFetchInfo();
			try {
				EcmContext accountContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
				accountContext.setAccount(account);
				// If the lookup returns normally the repository exists and the entry is kept.
				SystemDao.getInstance().getConfigEntryByUniqueRepName(uniqueName, fetchInfo, accountContext);
				// if exists
				throw new CmisRuntimeException("Repository with unique name still exists");
			} catch (CmisObjectNotFoundException ex) {
				// Removal happens only in the not-found branch.
				ClusterGroupRepoAccountEntryHelper.removeByName(localEntry, account, uniqueName, clusterContext);
			}
		} finally {
			SystemDao.getInstance().unblock(changeToken, context);
		}
	}

	/**
	 * Prepares a repository removal by rotating the account-settings identifier; the account entry
	 * itself is marked in verifyAndRemoveRepoStop.
	 */
	public static EcmPair<String, ClusterGroupRepoGlobalContext> verifyAndRemoveRepoStart(
			RepositoryConfigEntryMongo repositoryConfigEntry, String changeToken, EcmContext context) {
		if (!ClusterGroupRepoAccountEntry.allFilled(repositoryConfigEntry)) {
			return null;
		}
		ClusterGroupRepoLocalEntry localEntry = ClusterGroupRepoLocalEntryHelper.getLocalEntry(false, context);
		if (localEntry == null) {
			return null;
		}
		ClusterGroupRepoGlobalContext clusterContext = ClusterGroupRepoMongoDb.initAndGetGlobalClusterContext(localEntry);
		// The identifier is rotated and persisted locally before the repository is removed, and
		// the previous value is returned for Stop.
		SystemDao.getInstance().reblock(changeToken, context);
		String oldLocalAccountSettingsIdentifier = localEntry.getAccountSettingsIdentifier();
		localEntry.refreshAccountSettingsIdentifier();
		ClusterGroupRepoLocalEntryHelper.update(localEntry, context);
		return new EcmPair<String, ClusterGroupRepoGlobalContext>(oldLocalAccountSettingsIdentifier, clusterContext);
	}

	/**
	 * Completes a removal: marks the account entry for deletion and updates this cluster's entry
	 * only when such a mark was set.
	 */
	public static void verifyAndRemoveRepoStop(RepositoryConfigEntryMongo repositoryConfigEntry, 
			EcmPair<String, ClusterGroupRepoGlobalContext> oldLocalAccountSettingsIdentifier,
			String changeToken, EcmContext context) {
		if (oldLocalAccountSettingsIdentifier==null) {
			return;
		}
		SystemDao.getInstance().reblock(changeToken, context);
		ClusterGroupRepoLocalEntry localEntry = ClusterGroupRepoLocalEntryHelper.getLocalEntry(false, context);
		if (localEntry == null) {
			return;
		}
		ClusterGroupRepoGlobalContext clusterContext = oldLocalAccountSettingsIdentifier.getSecond();
		ClusterGroupRepoAccountEntry clusterEntry = ClusterGroupRepoAccountEntryHelper.getEntryByName(localEntry, 
				repositoryConfigEntry.getAccount(), 
				repositoryConfigEntry.getRepositoryUniqueName(), clusterContext);
		// Unlike add and modify, success starts false and becomes true only once an entry was
		// actually marked.
		boolean success = false;
		if (clusterEntry != null) {
			if (clusterEntry.getClusterUrl().equals(localEntry.getClusterUrl())) {
				// The entry must belong to this cluster and still carry the removed repository's
				// id; a same-named entry that points at another repository is left alone.
				if (repositoryConfigEntry.getRepositoryId().equals(clusterEntry.getRepositoryId())) {
					success = true;
					clusterEntry.setMarkedForDeletionTime(System.currentTimeMillis());
					ClusterGroupRepoAccountEntryHelper.updateByName(localEntry, clusterEntry, clusterContext);
				}
			}
		}
		ClusterGroupRepoClusterEntry landscapeEntry = ClusterGroupRepoClusterEntryHelper.getEntry(localEntry, clusterContext);
		updateClusterEntry(oldLocalAccountSettingsIdentifier.getFirst(), localEntry, landscapeEntry, success, clusterContext);
	}

	/**
	 * Copies the local entry's current account-settings identifier into the cluster entry when
	 * doUpdateLandscapeEntry allows it.
	 */
	private static void updateClusterEntry(String oldLocalAccountSettingsIdentifier, ClusterGroupRepoLocalEntry localEntry,
			ClusterGroupRepoClusterEntry landscapeEntry, 
			boolean success, ClusterGroupRepoGlobalContext clusterContext) {
		if (doUpdateLandscapeEntry(oldLocalAccountSettingsIdentifier, localEntry, landscapeEntry, success)) {
			landscapeEntry.setAccountSettingsId(localEntry.getAccountSettingsIdentifier());
			ClusterGroupRepoClusterEntryHelper.update(localEntry, landscapeEntry, clusterContext);
		}
	}

	/**
	 * True only for a successful step, an initialized local entry, an existing cluster entry, and
	 * a stored id equal to the old identifier. Example: Start rotated "A" to "B" and the cluster
	 * entry holds "A", so it becomes "B"; if it holds "C", it is left unchanged.
	 */
	private static boolean doUpdateLandscapeEntry(String oldLocalAccountSettingsIdentifier,
			ClusterGroupRepoLocalEntry localEntry, ClusterGroupRepoClusterEntry landscapeEntry, 
			boolean success) {
		if (success) {
			if (localEntry.getInitialized()) {
				if (landscapeEntry!=null) {
					if (oldLocalAccountSettingsIdentifier.equals(landscapeEntry.getAccountSettingsId())) {
						return true;
					}
				}
			}
		}
		return false;
	}

}
