package com.sap.ecm.gateway.clustergroup;

import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;

import java.util.HashMap;
import java.util.List;

/**
 * This is the internal interface to the cluster group and checks if a request for an account needs to be redirected
 *
 */
public class ClusterGroupRedirectionManager {

    private static Object initializeSync = new Object();
    private static boolean isInitialized = false;
    private static Object refreshSync = new Object();
    private static ClusterGroupLocalEntry localEntry = null;
    private static HashMap<String, String> accountUrlMap = null;
    private static ClusterGroupStrategyEntry strategyEntry = null;
    private static long lastUpdateTime = 0;

    /**
     * retrieve redirectUrl
     *
     * @param account account id
     * @return cluster url on which the account is located or null if it is locally 
     */
    static String getRedirectUrl(String account) {
        intialize();
        // The fields are copied to locals first so the whole lookup sees one snapshot, even if a
        // refresh swaps the static references midway.
        HashMap<String, String> tmpAccountUrlMap = accountUrlMap;
        final ClusterGroupLocalEntry tmpLocalEntry = localEntry;
        if (tmpLocalEntry == null || tmpAccountUrlMap == null) {
            // no cluster group information available
            return null; // rely on local system at the moment
        }
        String redirectUrl = tmpAccountUrlMap.get(account);
        if (redirectUrl == null) {
            // account not in the cached map, look up its entry directly
            final ClusterGroupAccountEntry entryByAccount = ClusterGroupAccountEntryHelper.getEntryByAccount(tmpLocalEntry, account);
            if (entryByAccount != null) {
                redirectUrl = entryByAccount.getClusterUrl();
            }
        }
        // An uninitialized local entry means the account list is not yet complete, so a missing
        // account must not fall through to the new-account strategy.
        if (redirectUrl == null && !tmpLocalEntry.getInitialized()) {
            // no account information
            return null; // rely on local system at the moment
        }
        if (redirectUrl == null) {
            // check strategies
            redirectUrl = getUrlFromDistributionStrategy(tmpLocalEntry, account);
        }
        // A URL equal to the local cluster URL means the account lives here, so null is returned
        // rather than a redirect to ourselves.
        if (redirectUrl != null && !tmpLocalEntry.getClusterUrl().equals(redirectUrl)) {
            // redirect url is not local cluster url 
            return redirectUrl;
        } else {
            // either no redirect url found or its equals to local cluster url
            return null;
        }
    }

    /**
     * Returns the cluster URL for new accounts, or null when no strategy entry is loaded or the
     * account is outside a non-null restriction list.
     */
    private static String getUrlFromDistributionStrategy(final ClusterGroupLocalEntry localEntry, String account) {
        ClusterGroupStrategyEntry tmpStrategyEntry = strategyEntry;
        if (tmpStrategyEntry == null) {
            return null;
        }
        // A null restriction list means every account qualifies; an empty list means none does.
        if (tmpStrategyEntry.getRestrictedAccounts() != null && !tmpStrategyEntry.getRestrictedAccounts().contains(account)) {
            // if a restriction list exists, only listed accounts get the url for new accounts
            return null;
        }
        return tmpStrategyEntry.getClusterUrlForNewAccounts();
    }

    /**
     * initializes the localEntry and the accountUrlMap
     */
    private static void intialize() {
        // The context is obtained outside the lock so the lock is held only for the initialized
        // check and the first load.
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        synchronized (initializeSync) {
            // Only the first caller loads data here; later refreshes go through synchronize.
            if (isInitialized) {
                return;
            }
            refreshData(context);
        }
    }

    /**
     * refreshes the localEntry, the accountUrlMap and the strategy entry from mongo
     */
    private static void refreshData(EcmContext context) {
        synchronized (refreshSync) {
            final ClusterGroupLocalEntry tmpLocalEntry = ClusterGroupLocalEntryHelper.getLocalEntry(false, context);
            if (tmpLocalEntry != null) {
                final List<ClusterGroupAccountEntry> entriesForCluster = ClusterGroupAccountEntryHelper.getEntriesForClusterGroup(tmpLocalEntry);
                final HashMap<String, String> tmpAccountUrlMap = new HashMap<String, String>();
                for (ClusterGroupAccountEntry next : entriesForCluster) {
                    tmpAccountUrlMap.put(next.getAccount(), next.getClusterUrl());
                }
                // set after having values do not change the order
                localEntry = tmpLocalEntry;
                accountUrlMap = tmpAccountUrlMap;
                strategyEntry = ClusterGroupStrategyHelper.getStrategyEntry(tmpLocalEntry);
            } else {
                // With no local entry all cached data is cleared, and getRedirectUrl then returns
                // null for every account.
                localEntry = null;
                accountUrlMap = null;
                strategyEntry = null;
            }

            // The timestamp is set even when nothing was loaded, so a missing local entry is
            // retried only after the refresh interval.
            lastUpdateTime = System.currentTimeMillis();
            isInitialized = true;
        }
    }

    /**
     * triggered by runOnce of EcmClusterGroupSynchronizer
     */
    public static void synchronize() {
        intialize();
        long currentTime = System.currentTimeMillis();
        // refresh at most every five minutes
        if (currentTime - 300000L > lastUpdateTime) {
            EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
            refreshData(context);
        }
    }

    public static boolean isInitialized() {
        return isInitialized;
    }

    public static ClusterGroupLocalEntry getLocalEntry() {
        return localEntry;
    }

    public static HashMap<String, String> getAccountUrlMap() {
        return accountUrlMap;
    }

    public static long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public static void setInitialized(boolean isInitialized) {
        ClusterGroupRedirectionManager.isInitialized = isInitialized;
    }

    public static void setLastUpdateTime(long lastUpdateTime) {
        ClusterGroupRedirectionManager.lastUpdateTime = lastUpdateTime;
    }

}
