/*
 * Manages whether this cluster belongs to a cluster group whose shared records live in a separate
 * landscape MongoDB, and builds redirect URLs for accounts. Most methods first read the local
 * entry through ClusterGroupLocalEntryHelper with an admin context. That entry holds the landscape
 * connection data and is passed to every helper that reads or writes landscape collections.
 * Joining, leaving and account removal run between SystemDao block and unblock under one change
 * token, with unblock in a finally block. Multi-step operations call reblock with the same token
 * between steps.
 */
package com.sap.ecm.gateway.clustergroup;

import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.mongo.repository.SystemDao;

import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;

public class ClusterGroupManager {

    /**
     * Text returned by showClusterGroupEntry when no local entry is stored.
     */
    public static final String NO_ENTRIES_AVAILABLE = "No entries available";

    private static Logger logger = Logger.getLogger(ClusterGroupManager.class);

    /**
     * Matches a URL prefix with an http or https scheme, a four-part dotted numeric host, an
     * optional port of up to five digits and the following slash; used with lookingAt, so it must
     * match at the start of the URL.
     */
    private static Pattern ipPattern = Pattern.compile("https?:\\/\\/\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}(:\\d{1,5})?\\/"); //$NON-NLS-1$

    /**
     * Joins a group by storing a new local entry that points at the landscape database. Blank
     * clusterUrl and an existing membership both fail before the block is taken, and the landscape
     * database must answer before anything is written.
     */
    public static void addToClusterGroup(String mongoLandscapeAddresses, String mongoLandscapeUser, String mongoLandscapePassword, String clusterUrl, boolean synchronize) {
        SystemDao.getSystemDao();
        if (clusterUrl == null || clusterUrl.trim().isEmpty()) {
            throw new CmisInvalidArgumentException("clusterUrl is empty");
        }
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        // Cheap check before blocking; it is repeated under the block, because another caller may
        // add an entry between this read and block.
        ClusterGroupLocalEntry localEntry = ClusterGroupLocalEntryHelper.getLocalEntry(false, context);
        if (localEntry != null) {
            throw new CmisConstraintException("the cluster is already added to a cluster group");
        }
        boolean initialized = false;
        // The entry starts with initialized false, so verifyAndAddAccount will not touch the
        // landscape cluster entry for it until something sets the flag.
        ClusterGroupLocalEntry newLocalEntry = new ClusterGroupLocalEntry(mongoLandscapeAddresses, mongoLandscapeUser, mongoLandscapePassword, clusterUrl, initialized);
        // fails early if the landscape database is not reachable
        ClusterGroupMongoDb.getInitAndCheckMongoClient(newLocalEntry);
        // Every path out of the try, including the exceptions thrown inside it, releases this
        // token in the finally block.
        String changeToken = SystemDao.getSystemDao().block(context);
        try {
            localEntry = ClusterGroupLocalEntryHelper.getLocalEntry(false, context);
            if (localEntry != null) {
                throw new CmisConstraintException("the cluster is already added to a cluster group");
            }

            // Landscape indexes are created before the local entry is stored, so a failure here
            // leaves the cluster outside the group.
            ensureIndexes(newLocalEntry);
           
            SystemDao.getSystemDao().reblock(changeToken, context);
            // With synchronize false, only the local entry is stored and no accounts are pushed to
            // the landscape.
            ClusterGroupLocalEntryHelper.insertLocalEntry(newLocalEntry, context);

            if (synchronize) {
                ClusterGroupSynchronizer.synchronizeAccounts(changeToken, newLocalEntry, null, context);
            }
        } finally {
            SystemDao.getSystemDao().unblock(changeToken, context);
        }
    }

    /**
     * Leaves the group in a fixed order: read this cluster's landscape entry and its accounts,
     * remove those accounts through the synchronizer, remove the landscape entry if present, and
     * remove the local entry last. If an earlier step throws, the cluster is still recorded as a
     * member.
     */
    public static void removeFromClusterGroup() {
        SystemDao.getSystemDao();
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        ClusterGroupLocalEntry localEntry = ClusterGroupLocalEntryHelper.getLocalEntry(true, context);
        String changeToken = SystemDao.getSystemDao().block(context);
        try {
            // Read again under the block, because the read before block is not protected against
            // concurrent changes.
            localEntry = ClusterGroupLocalEntryHelper.getLocalEntry(true, context);
            SystemDao.getSystemDao().reblock(changeToken, context);
            ClusterGroupClusterEntry landscapeEntry = ClusterGroupClusterEntryHelper.getEntry(localEntry);

            SystemDao.getSystemDao().reblock(changeToken, context);
            Set<String> clusterAccounts = ClusterGroupAccountEntryHelper.getAccountsForCluster(localEntry, localEntry.getClusterUrl());

            SystemDao.getSystemDao().reblock(changeToken, context);
            ClusterGroupSynchronizer.removeAccounts(changeToken, localEntry, clusterAccounts, context);

            SystemDao.getSystemDao().reblock(changeToken, context);
            // A missing landscape entry is tolerated; only the local entry removal is
            // unconditional.
            if (landscapeEntry != null) {
                ClusterGroupClusterEntryHelper.remove(localEntry);
            }
            ClusterGroupLocalEntryHelper.remove(localEntry, context);
        } finally {
            SystemDao.getSystemDao().unblock(changeToken, context);
        }
    }

    public static String getRedirectUrl(String account) {
        return ClusterGroupRedirectionManager.getRedirectUrl(account);
    }

    /**
     * Returns null when getRedirectUrl(account) yields no base URL; otherwise returns originalUrl
     * rewritten onto that base.
     */
    public static String getRedirectUrl(String account, String originalUrl) {
        String redirectBaseUrl = getRedirectUrl(account);
        String result = null;
        if (redirectBaseUrl != null) {
            result = getCompleteRedirectUrl(originalUrl, redirectBaseUrl);
        }
        // The guard skips building the log string when info logging is off.
        if (logger.isInfoEnabled()) {
            logRedirectInfo(account, originalUrl, redirectBaseUrl, result);
        }
        return result;
    }

    private static void logRedirectInfo(String account, String originalUrl, String redirectBaseUrl, String resultUrl) {
        Tracer.logInfo(
                logger,
                new StringBuilder("ClusterGroupManager: redirection URL for ").append(originalUrl).append(" in account ").append(account).append(" with redirectBaseUrl ").append(redirectBaseUrl)
                        .append(" is ").append(resultUrl).toString());
    }

    public static String getCompleteRedirectUrl(String originalUrl, String redirectBaseUrl) {
        String newUrl;
        Matcher matcher = ipPattern.matcher(originalUrl);
        if (matcher.lookingAt()) {
            int index = matcher.end();
            // end() points one past the slash, so index - 1 keeps the slash in the copied path.
            newUrl = new StringBuilder(String.valueOf(redirectBaseUrl)).append(originalUrl.substring(index - 1)).toString();
        } else {
            // If either URL has no dot, indexOf returns -1 and substring throws
            // StringIndexOutOfBoundsException.
            int index = redirectBaseUrl.indexOf("."); //$NON-NLS-1$
            String newPrefix = redirectBaseUrl.substring(0, index);
            index = originalUrl.indexOf("."); //$NON-NLS-1$
            String oldPrefix = originalUrl.substring(0, index);
            index = oldPrefix.indexOf("-");
            // Only a dash after the first character shortens the prefix; a leading dash (index 0)
            // is kept.
            if (index > 0) {
                oldPrefix = oldPrefix.substring(0, index);
            }
            // replaceFirst treats oldPrefix as a regular expression, and it replaces the first
            // match anywhere in originalUrl, not only at the start.
            newUrl = originalUrl.replaceFirst(oldPrefix, newPrefix);
        }
        return newUrl;
    }

    /**
     * Records account as belonging to this cluster in the landscape. A blank account or a cluster
     * with no local entry is a no-op. The method uses the caller's changeToken only for reblock;
     * it never blocks or unblocks itself.
     */
    public static void verifyAndAddAccount(String account, String changeToken, EcmContext context) {
        if (account == null || account.trim().isEmpty()) {
            return;
        }
        ClusterGroupLocalEntry localEntry = ClusterGroupLocalEntryHelper.getLocalEntry(false, context);
        if (localEntry == null) {
            return;
        }

        SystemDao.getSystemDao().reblock(changeToken, context);
        ClusterGroupAccountEntry entry = ClusterGroupAccountEntryHelper.getEntryByAccount(localEntry, account);
        if (entry != null) {
            // An account already assigned to another cluster cannot be taken over; this throws
            // instead of reassigning.
            if (!entry.getClusterUrl().equals(localEntry.getClusterUrl())) {
                throw new CmisRuntimeException(new StringBuilder("Account ").append(account).append(" could not be added to cluster ").append(localEntry.getClusterUrl())
                        .append(" because it is already added to cluster ").append(entry.getClusterUrl()).toString());
            }
            // Already assigned here and not marked for deletion means nothing to do; a marked
            // entry falls through and is rewritten below.
            if (entry.getMarkedForDeletionTime() == null) {
                return;
            }
        }
        SystemDao.getSystemDao().reblock(changeToken, context);
        // The old identifier is kept so the landscape entry is changed only if it still holds this
        // cluster's previous value.
        String oldLocalAccountSettingsIdentifier = localEntry.getAccountSettingsIdentifier();
        localEntry.refreshAccountSettingsIdentifier();
        ClusterGroupLocalEntryHelper.update(localEntry, context);

        SystemDao.getSystemDao().reblock(changeToken, context);
        ClusterGroupAccountEntry newEntry = new ClusterGroupAccountEntry(account, localEntry.getClusterUrl(), null);
        // The existing entry decides between insert and update, so a marked-for-deletion entry is
        // overwritten in place rather than duplicated.
        if (entry == null) {
            ClusterGroupAccountEntryHelper.insert(localEntry, newEntry);
        } else {
            ClusterGroupAccountEntryHelper.update(localEntry, newEntry);
        }
        SystemDao.getSystemDao().reblock(changeToken, context);
        ClusterGroupClusterEntry landscapeEntry = ClusterGroupClusterEntryHelper.getEntry(localEntry);
        // Only initialized members with a landscape entry propagate the refreshed identifier. If
        // the landscape entry holds a different identifier, it is left unchanged.
        if (localEntry.getInitialized() && landscapeEntry != null) {
            if (oldLocalAccountSettingsIdentifier.equals(landscapeEntry.getAccountSettingsId())) {
                landscapeEntry.setAccountSettingsId(localEntry.getAccountSettingsIdentifier());
                ClusterGroupClusterEntryHelper.update(localEntry, landscapeEntry);
            }

        }
    }

    /**
     * Creates the indexes for the landscape cluster, account and strategy collections, using the
     * connection data in localEntry.
     */
    public static void ensureIndexes(ClusterGroupLocalEntry localEntry) {
        ClusterGroupClusterEntryHelper.ensureIndexes(localEntry);
        ClusterGroupAccountEntryHelper.ensureIndexes(localEntry);
        ClusterGroupStrategyHelper.ensureIndexes(localEntry);
    }

    /**
     * Returns the local entry's toString, or NO_ENTRIES_AVAILABLE when none is stored.
     */
    public static String showClusterGroupEntry() {
        String result = ""; //$NON-NLS-1$
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        ClusterGroupLocalEntry localEntry = ClusterGroupLocalEntryHelper.getLocalEntry(false, context);
        if (localEntry == null) {
            result = new StringBuilder(result).append(NO_ENTRIES_AVAILABLE).toString();
        } else {
            result = new StringBuilder(result).append(localEntry.toString()).toString();
        }
        return result;
    }

    /**
     * Looks up the landscape account entry for account, whichever cluster it is assigned to.
     */
    public static ClusterGroupAccountEntry getClusterGroupForAccount(String account) {
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        ClusterGroupLocalEntry localEntry = ClusterGroupLocalEntryHelper.getLocalEntry(true, context);
        return ClusterGroupAccountEntryHelper.getEntryByAccount(localEntry, account);
    }

    /**
     * Returns the account names the landscape assigns to this cluster's URL;
     * getClusterAccountEntries returns the full entries for the same query.
     */
    public static Set<String> getClusterAccounts() {
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        ClusterGroupLocalEntry localEntry = ClusterGroupLocalEntryHelper.getLocalEntry(true, context);
        return ClusterGroupAccountEntryHelper.getAccountsForCluster(localEntry, localEntry.getClusterUrl());
    }

    public static List<ClusterGroupAccountEntry> getClusterAccountEntries() {
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        ClusterGroupLocalEntry localEntry = ClusterGroupLocalEntryHelper.getLocalEntry(true, context);
        return ClusterGroupAccountEntryHelper.getEntriesForCluster(localEntry, localEntry.getClusterUrl());
    }

    public static List<ClusterGroupClusterEntry> getClusterGroupEntries() {
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        ClusterGroupLocalEntry localEntry = ClusterGroupLocalEntryHelper.getLocalEntry(true, context);
        List<ClusterGroupClusterEntry> result = ClusterGroupClusterEntryHelper.getEntries(localEntry);
        return result;
    }

    public static ClusterGroupStrategyEntry getClusterGroupStrategy() {
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        ClusterGroupLocalEntry localEntry = ClusterGroupLocalEntryHelper.getLocalEntry(true, context);
        ClusterGroupStrategyEntry strategyEntry = ClusterGroupStrategyHelper.getStrategyEntry(localEntry);
        return strategyEntry;
    }

    /**
     * Stores a strategy with this cluster as owner. It inserts when none exists and updates
     * otherwise; the read and the write are not done under a SystemDao block.
     */
    public static void setClusterGroupStrategy(String clusterUrlForNewAccounts, List<String> restrictedAccountsList) {
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        ClusterGroupLocalEntry localEntry = ClusterGroupLocalEntryHelper.getLocalEntry(true, context);
        ClusterGroupStrategyEntry oldStrategyEntry = ClusterGroupStrategyHelper.getStrategyEntry(localEntry);
        ClusterGroupStrategyEntry newStrategyEntry = new ClusterGroupStrategyEntry(localEntry.getClusterUrl(), clusterUrlForNewAccounts, restrictedAccountsList);
        if (oldStrategyEntry == null) {
            ClusterGroupStrategyHelper.insert(localEntry, newStrategyEntry);
        } else {
            ClusterGroupStrategyHelper.update(localEntry, newStrategyEntry);
        }
    }

    public static void removeClusterGroupStrategy() {
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        ClusterGroupLocalEntry localEntry = ClusterGroupLocalEntryHelper.getLocalEntry(true, context);
        ClusterGroupStrategyHelper.removeStrategyOwnerEntry(localEntry);
    }

    /**
     * Deletes the landscape assignment of an account that no longer exists on this cluster. It
     * throws while SystemDao still lists the account, and does nothing if the landscape has no
     * entry for it.
     */
    public static void removeClusterAccount(String account) {
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        String changeToken = SystemDao.getSystemDao().block(context);
        try {
            ClusterGroupLocalEntry localEntry = ClusterGroupLocalEntryHelper.getLocalEntry(true, context);
            Set<String> localAccounts = SystemDao.getSystemDao().getAccounts(context);
            if (localAccounts.contains(account)) {
                throw new CmisRuntimeException("EcmClusterGroupManager: account is still in use");
            }
            ClusterGroupAccountEntry entry = ClusterGroupAccountEntryHelper.getEntryByAccount(localEntry, account);
            if (entry != null) {
                ClusterGroupAccountEntryHelper.remove(localEntry, account);
            }
        } finally {
            SystemDao.getSystemDao().unblock(changeToken, context);
        }
    }

}
