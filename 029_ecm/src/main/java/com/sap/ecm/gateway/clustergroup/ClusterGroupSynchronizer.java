/*
 * Keeps this cluster's account entries in the cluster group store in line with the accounts the
 * local system holds, then refreshes the redirection cache. synchronize first decides cheaply with
 * isSync whether work is due. It then takes the system block through SystemDao, repeats the check
 * on reloaded data, and lets synchronizeAccounts sort local accounts and this cluster's group
 * entries into four action sets and apply them. The change token returned by block must be passed
 * to every reblock and to the final unblock. The block is renewed between steps and after every 11
 * writes, and unblock runs in a finally.
 */
package com.sap.ecm.gateway.clustergroup;

import com.mongodb.DuplicateKeyException;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Synchronizer;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.mongo.repository.SystemDao;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

public class ClusterGroupSynchronizer extends Synchronizer {

    private static Logger logger = org.apache.log4j.Logger.getLogger(ClusterGroupSynchronizer.class);
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. isSync forces a full run once the identifier
     * time is older than this, even when the identifiers match.
     */
    public static final long COMPLETE_CHECK_INTERVAL = 1000 * 60 * 60 * 24;
    /**
     * Also the floor for the configured contentRemovalDelay.
     */
    private static final long DEFAULT_DELAY = 100800000L; // 28h
    private static final long ONE_MINUTE = 60000;
    /**
     * Static, so index creation happens once per JVM. It is set only after ensureIndexes returns,
     * so if that call throws, the next run tries again.
     */
    private static boolean indexesCreated = false;
    
    protected String serverIdentifier = ObjectId.get().toString();

    public ClusterGroupSynchronizer() {
        super("EcmClusterGroupSynchronizer");
    }

    @Override
    public void run() {
        String method = "EcmClusterGroupSynchronizer.run()";
        long sleepDuration = ONE_MINUTE; 
        boolean sleepBeforeFirstRun = false;
        runLoop(method, sleepDuration, sleepBeforeFirstRun);
    }

    @Override
    public long runOnce() {
        try {
            setStartTime();
            // When running locally, nothing is synchronized, but the run is still recorded as
            // successful.
            if(!EcmConfig.runsLocal()) {
                execute();              
            }
            adaptStatData(false);
            return -1;
        } catch (RuntimeException e) {
            // Records the failure in the stats before rethrowing to the caller.
            adaptStatData(true);
            throw e;
        }
    }

    public void execute() {
        synchronize();
    }

    public static void synchronize() {
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        ClusterGroupLocalEntry localEntry = ClusterGroupLocalEntryHelper.getLocalEntry(false, context);
        // Returning here also skips the redirection refresh at the end.
        if (localEntry == null) {
            // no entry to operate on 
            return;
        }
        if (!indexesCreated) {
            ClusterGroupManager.ensureIndexes(localEntry);
            indexesCreated = true;
        }
        ClusterGroupClusterEntry landscapeEntry = ClusterGroupClusterEntryHelper.getEntry(localEntry);
        // Checked before blocking so the system is only blocked when work looks due.
        if (isSync(localEntry, landscapeEntry)) {
            sychronizeBlocked(context);
        }
        // once cluster group account settings are synchronized also the internal redirection interface is triggered
        ClusterGroupRedirectionManager.synchronize();
    }

    /**
     * synchronizes the accounts while the system is blocked
     */
    private static void sychronizeBlocked(EcmContext context) {
        // The returned token identifies this block for every later reblock and for unblock.
        final String changeToken = SystemDao.getSystemDao().block(context);
        try {
          // reload local entry
          ClusterGroupLocalEntry localEntry = ClusterGroupLocalEntryHelper.getLocalEntry(false, context);
          if (localEntry == null) {
              // no entry to operate on 
              return;
          }
          ClusterGroupClusterEntry landscapeEntry = ClusterGroupClusterEntryHelper.getEntry(localEntry);
          // The decision is made again on data read after the block was taken, so changes made
          // between the first check and the block are taken into account.
          if (isSync(localEntry, landscapeEntry)) {
              synchronizeAccounts(changeToken, localEntry, landscapeEntry, context);
          }
        } finally {
          // Runs even when addAccounts throws, so a failed run does not leave the system blocked.
          SystemDao.getSystemDao().unblock(changeToken, context);
        }
    }

    /**
     * Example: local accounts {A, B, E} against this cluster's entries A active, B marked, C
     * active and D marked 30 hours ago, with the 28-hour default delay. B is unmarked, E is added,
     * C is marked for deletion and D is removed.
     */
    public static void synchronizeAccounts(String changeToken, ClusterGroupLocalEntry localEntry,
            ClusterGroupClusterEntry landscapeEntry, EcmContext context) {
        
        // the block is renewed between the single steps
        final Set<String> localAccounts = SystemDao.getSystemDao().getAccounts(context);
        SystemDao.getSystemDao().reblock(changeToken, context);
        
        // Only entries carrying this cluster's url are read, so entries of other clusters are
        // never changed here.
        final List<ClusterGroupAccountEntry> allClusterAccounts = ClusterGroupAccountEntryHelper.getEntriesForCluster(localEntry, localEntry.getClusterUrl());
        final Set<String> activeClusterAccounts = new HashSet<String>();
        final Set<String> markedDeletedClusterAccounts = new HashSet<String>();
        // categories entries in active-cluster-accounts and marked-deleted-cluster-accounts
        for (ClusterGroupAccountEntry next : allClusterAccounts) {
            if (next.getMarkedForDeletionTime() != null) {
                markedDeletedClusterAccounts.add(next.getAccount());
            } else {
                activeClusterAccounts.add(next.getAccount());
            }
        }
        SystemDao.getSystemDao().reblock(changeToken, context);

        // compare the three sets and create actions-for-accounts
        final Set<String> accountsToBeAdded = new HashSet<String>();
        final Set<String> accountsToBeUnmarked = new HashSet<String>();
        for (String next : localAccounts) {
            // some accounts does not need to be tracked (e.g. empty id)
            if (next == null || next.trim().isEmpty()) {
                continue;
            }
            // A local account that is marked gets unmarked, one that has no entry gets added, and
            // one that is already active needs nothing.
            if (markedDeletedClusterAccounts.contains(next)) {
                accountsToBeUnmarked.add(next);
            } else if (!activeClusterAccounts.contains(next)) {
                accountsToBeAdded.add(next);
            }
        }
        SystemDao.getSystemDao().reblock(changeToken, context);
        final Set<String> accountsToBeRemoved = new HashSet<String>();
        final Set<String> accountsToBeMarkedDeleted = new HashSet<String>();
        for (ClusterGroupAccountEntry next : allClusterAccounts) {
            // Unlike the loop above, this one does not skip blank account ids.
            if (!localAccounts.contains(next.getAccount())) {
                if (next.getMarkedForDeletionTime() == null) {
                    accountsToBeMarkedDeleted.add(next.getAccount());
                } else // check time border
                if (isOverTimeBorder(next)) {
                    accountsToBeRemoved.add(next.getAccount());
                }
            }
        }
        SystemDao.getSystemDao().reblock(changeToken, context);

        // execute all accounts that are marked deletion/undeletion, add, remove, mark-deleted
        unmarkDeletedAccounts(changeToken, localEntry, accountsToBeUnmarked, context);
        SystemDao.getSystemDao().reblock(changeToken, context);
        // If addAccounts throws, the remove and mark steps, the landscape update and the final
        // update all skip. initialized then stays as it was, so a first sync that fails is retried
        // on the next run.
        addAccounts(changeToken, localEntry, accountsToBeAdded, context);
        SystemDao.getSystemDao().reblock(changeToken, context);
        removeAccounts(changeToken, localEntry, accountsToBeRemoved, context);
        SystemDao.getSystemDao().reblock(changeToken, context);
        markDeletedAccounts(changeToken, localEntry, context, accountsToBeMarkedDeleted);
        SystemDao.getSystemDao().reblock(changeToken, context);

        // update landscape entry
        if (landscapeEntry == null) {
            ClusterGroupClusterEntry newEntry = new ClusterGroupClusterEntry(localEntry.getClusterUrl(), localEntry.getAccountSettingsIdentifier());
            ClusterGroupClusterEntryHelper.insert(localEntry, newEntry);
        } else if (!localEntry.getAccountSettingsIdentifier().equals(landscapeEntry.getAccountSettingsId())) {
            ClusterGroupClusterEntry newEntry = new ClusterGroupClusterEntry(localEntry.getClusterUrl(), localEntry.getAccountSettingsIdentifier());
            ClusterGroupClusterEntryHelper.update(localEntry, newEntry);
        }
        SystemDao.getSystemDao().reblock(changeToken, context);

        // final-update, this at the moment allows to use the local systems
        if (!localEntry.getInitialized()) {
            localEntry.setInitialized(true);
        }
        // Resets the one-day window that isSync measures against COMPLETE_CHECK_INTERVAL.
        localEntry.refreshAccountSettingsIdentifierTime();
        ClusterGroupLocalEntryHelper.update(localEntry, context);
    }

    // resolve account-deletion-marking with blocking mechanism 
    private static void markDeletedAccounts(String changeToken, ClusterGroupLocalEntry localEntry, EcmContext context, Set<String> accountsToBeMarkedDeleted) {
        ClusterGroupAccountEntry entry;
        int counter = 0;
        for (String next : accountsToBeMarkedDeleted) {
            // The deletion mark is stamped with the current time, which is the start of the
            // removal delay checked by isOverTimeBorder.
            entry = new ClusterGroupAccountEntry(next, localEntry.getClusterUrl(), System.currentTimeMillis());
            ClusterGroupAccountEntryHelper.update(localEntry, entry);
            counter++;
            // counter exceeds 10 on the 11th write, so 25 accounts renew the block after the 11th
            // and the 22nd write.
            if (counter > 10) {
                SystemDao.getSystemDao().reblock(changeToken, context);
                counter = 0;
            }
        }
    }

    // resolve account-deletion with blocking mechanism 
    static void removeAccounts(String changeToken, ClusterGroupLocalEntry localEntry, Set<String> accountsToBeRemoved,
            EcmContext context) {
        int counter = 0;
        for (String next : accountsToBeRemoved) {
            // Deletes the group entry for the account.
            ClusterGroupAccountEntryHelper.remove(localEntry, next);
            counter++;
            if (counter > 10) {
                SystemDao.getSystemDao().reblock(changeToken, context);
                counter = 0;
            }
        }
    }

    // resolve account-deletion-unmarking with blocking mechanism 
    private static void unmarkDeletedAccounts(String changeToken, ClusterGroupLocalEntry localEntry, Set<String> accountsToBeUnmarked,
            EcmContext context) {
        ClusterGroupAccountEntry entry;
        int counter = 0;
        for (String next : accountsToBeUnmarked) {
            // A null deletion time clears the mark on the existing entry.
            entry = new ClusterGroupAccountEntry(next, localEntry.getClusterUrl(), null);
            ClusterGroupAccountEntryHelper.update(localEntry, entry);
            counter++;
            if (counter > 10) {
                SystemDao.getSystemDao().reblock(changeToken, context);
                counter = 0;
            }
        }
    }

    // resolve account-adding with blocking mechanism 
    private static void addAccounts(String changeToken, ClusterGroupLocalEntry localEntry, Set<String> accountsToBeAdded, EcmContext context) {
        Set<String> failedAccountsToAdd = new HashSet<String>();
        ClusterGroupAccountEntry entry;
        int counter = 0;
        for (String next : accountsToBeAdded) {
            entry = new ClusterGroupAccountEntry(next, localEntry.getClusterUrl(), null);
            // account might already exist in the cluster group
            try {
                ClusterGroupAccountEntryHelper.insert(localEntry, entry);
            } catch (DuplicateKeyException e) {
                Tracer.logError(logger, "ClusterGroupManager: account failed to be added: " + next, e, null, context);
                failedAccountsToAdd.add(next);
            }
            counter++;
            if (counter > 10) {
                SystemDao.getSystemDao().reblock(changeToken, context);
                counter = 0;
            }
        }
        SystemDao.getSystemDao().reblock(changeToken, context);
        // in case of overlapping accounts initialization might be critical => raise error
        if (!failedAccountsToAdd.isEmpty()) {
            // The same list is logged 25 times before the exception is thrown.
            for (int i = 0; i < 25; i++) {
                Tracer.logError(logger, "ClusterGroupManager: accounts failed to be addeded: "
                        + failedAccountsToAdd, null, null, context);
            }
            // Thrown only after every account has been tried, so the accounts without conflicts
            // are already inserted.
            throw new CmisRuntimeException("ClusterGroupManager: accounts failed to be addeded - " + failedAccountsToAdd);
        }
    }

    /**
     * check if current time is a delay over the markedForDeletionTime 
     */
    private static boolean isOverTimeBorder(ClusterGroupAccountEntry next) {
        final long now = System.currentTimeMillis();
        // Called only for entries whose deletion time is non-null, so unboxing here cannot hit
        // null.
        long markedForDeletionTime = next.getMarkedForDeletionTime();
        // Example: marked 30 hours (108,000,000 ms) ago with the 100,800,000 ms default gives
        // true. Marked 20 hours ago gives false.
        if (now - markedForDeletionTime > getTimeBufferForDeleteAccount()) {
            return true;
        }
        return false;
    }

    /**
     * configuration parameter with minimum
     * @return configured delay or DEFAULT_DELAY if not configured
     */
    private static long getTimeBufferForDeleteAccount() {
        long delay = DEFAULT_DELAY;
        // The value is read as milliseconds.
        final String delayString = EcmConfig.getGeneralSystemInfoFromCache().getFirstGeneralString("contentRemovalDelay:");
        try {
            if (delayString != null) {
                long configuredDelay = Long.parseLong(delayString);
                // A configured value of 3,600,000 is below the 28-hour floor, so it is logged and
                // the default is kept, while 200,000,000 would be used as is. An unparsable value
                // also keeps the default.
                if (configuredDelay < DEFAULT_DELAY) {
                    // minimum is DEFAULT_DELAY
                    String message = "Configured delay for account deletion too small: " + delayString;
                    Tracer.logError(logger, message, null, null, null);
                } else {
                    delay = configuredDelay;
                }
            }
        } catch (NumberFormatException e) {
            String message = "Configured delay invalid: " + delayString;
            Tracer.logError(logger, message, e, null, null);
        }
        return delay;
    }

    /**
     * check if a synchronization is needed
     */
    private static boolean isSync(ClusterGroupLocalEntry localEntry, ClusterGroupClusterEntry landscapeEntry) {
        // True when the local entry was never initialized, its identifier time is more than a day
        // old, no landscape entry exists yet, or the landscape entry holds a different identifier.
        if (!localEntry.getInitialized()
                || System.currentTimeMillis() - COMPLETE_CHECK_INTERVAL > localEntry.getAccountSettingsIdentifierTime()
                || landscapeEntry == null
                || !localEntry.getAccountSettingsIdentifier().equals(landscapeEntry.getAccountSettingsId())) {
            return true;
        }
        return false;
    }
    
}
