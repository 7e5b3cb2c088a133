/*
 * Keeps premium disaster recovery in step across all repositories, and blocks requests for
 * accounts whose premium disaster recovery is disabled. The Synchronizer base class runs runOnce
 * in a loop. Only the main server of the primary landscape changes anything: if disaster recovery
 * has started it activates missing tenant repositories and reconciles per-account block and free
 * markers, otherwise it deletes every marker. The two static marker stores are shared by the
 * maintenance path, the request check in throwExceptionIfBlocked and the admin methods that add or
 * remove free markers. Maintenance steps call throwExceptionIfNoMainServer again and again, so a
 * server that loses main-server status stops midway.
 */
package com.sap.ecm.gateway.dr;

import com.sap.ecm.gateway.commons.api.TenantInfo;
import com.sap.ecm.gateway.commons.mongo.InternalConfigEntry;
import com.sap.ecm.gateway.commons.mongo.MongoDbInternalConfigHelperWithCache;
import com.sap.ecm.gateway.commons.mongobasic.ConstDbsAndCollections;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.CacheUtil;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmPair;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Synchronizer;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.api.RepositoryConfigEntry;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.mongo.accessors.MainServerSynchronizer;
import com.sap.ecm.gateway.mongo.repository.SystemDao;
import com.sap.ecm.server.internal.EcmConfigApi;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.log4j.Logger;

public class DisasterRecoveryActivationSynchronizer extends Synchronizer {

  private static Logger logger = Logger
      .getLogger(DisasterRecoveryActivationSynchronizer.class);

  /**
   * Fixed value stored under every account key in both marker stores; inserts, lookups and
   * removals all pass this same value.
   */
  private static final String VALUE = "x";

  /**
   * Block markers, one internal config entry per account key, read through a CacheUtil-backed
   * helper.
   */
  private static MongoDbInternalConfigHelperWithCache blockedCache = new MongoDbInternalConfigHelperWithCache(
      "n_disaster_recovery_block", new CacheUtil<>(new Long(5 * 60 * 1000), new Long(10000)));
  /**
   * Free markers: a free marker cancels a block marker for the same account in isBlocked.
   */
  private static MongoDbInternalConfigHelperWithCache freedCache = new MongoDbInternalConfigHelperWithCache(
      "n_disaster_recovery_free", new CacheUtil<>(new Long(5 * 60 * 1000), new Long(10000)));

  /**
   * Static, yet replaced by every constructor call, so all static methods use the checker of the
   * most recently built synchronizer; it is null until one is built.
   */
  private static MainServerSynchronizer mainServerSynchonizer = null;

  /**
   * Statistics updated only by executeAll and reported by getStatusOfSubclass.
   */
  private int numActiveRuns = 0;
  private long lastActiveRun = 0;
  private long durationActiveRun = 0;

  public DisasterRecoveryActivationSynchronizer(MainServerSynchronizer mainServerSynchonizer) {
    super("DisasterRecoveryActivationSynchronizer");
    if (mainServerSynchonizer == null) {
      DisasterRecoveryActivationSynchronizer.mainServerSynchonizer = new MainServerSynchronizer();
    } else {
      DisasterRecoveryActivationSynchronizer.mainServerSynchonizer = mainServerSynchonizer;
    }
  }

  /**
   * Check on the request path: a null account, or maintenance switched off by configuration, skips
   * the check; otherwise a blocked account gets a CmisInvalidArgumentException.
   */
  public static void throwExceptionIfBlocked(String account, EcmContext context) {
    if (account == null) {
      return;
    }
    if (!isActive()) {
      return;
    }

    if (isBlocked(account, context)) {
      throw new CmisInvalidArgumentException(
          "request to repository blocked because Premium Disaster Recovery was disabled for account: "
              + account);
    }
  }

  private static boolean isActive() {
    // Maintenance counts as active unless the general config string
    // "dr_automatic_maint_stop:enabled" is present.
    return !EcmConfig.containsGeneralString("dr_automatic_maint_stop:enabled");
  }

  private static boolean isBlocked(String account, EcmContext context) {
    if (account == null) {
      return false;
    }

    InternalConfigEntry storedBlockEntry = blockedCache.getCachedEntry(account, VALUE, context);
    InternalConfigEntry storedFreeEntry = freedCache.getCachedEntry(account, VALUE,
        context);
    // Both reads use the caches. Example: block present and free absent gives true; block and free
    // both present gives false; no block gives false.
    if (storedBlockEntry != null && storedFreeEntry == null) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public void run() {
    String method = "DisasterRecoveryActivationSynchronizer.run()";
    // 10 * 60 * 1000 = 600,000 ms, passed to runLoop of the Synchronizer base class.
    long sleepDuration = 10 * 60 * 1000L;
    boolean sleepBeforeFirstRun = false;
    runLoop(method, sleepDuration, sleepBeforeFirstRun);
  }

  @Override
  public long runOnce() {

    // Returns -1 whenever it completes. A RuntimeException is first counted as a failed run in the
    // statistics and then rethrown.
    try {
      boolean failed = false;
      setStartTime();
      // Nothing happens on the Cloud Foundry runtime or when maintenance is stopped; the run is
      // then recorded as not failed.
      if (isActive() && !ConstDbsAndCollections.isCloudFoundryRuntime()) {
        boolean disasterRecoveryStarted = DisasterRecoveryManager.isDisasterRecoveryStarted();
        if (disasterRecoveryStarted) {
          // Every server runs this check once disaster recovery has started, not only the main
          // server; it only logs an error.
          checkSsl();
        }
        // The disaster recovery activator is only executed by the main server of the primary
        // landscape.
        if (DisasterRecoveryLandscapeIndicator.isPrimaryServer()
            && mainServerSynchonizer.isMainServer()) {
          if (disasterRecoveryStarted) {
            failed = executeAll();
          } else {
            // Disaster recovery has not started, so every block and free marker is removed and no
            // account stays blocked.
            EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
            removeAllBlocksAndFrees(context);
          }
        }
      }
      adaptStatData(failed);
      return -1;
    } catch (RuntimeException ex) {
      adaptStatData(true);
      throw ex;
    }
  }

  private void checkSsl() {
    if (!EcmConfig.useSslToMongoDb()) {
      EcmUtils.logErrorSeveralTimes(logger, 30, "ssl not configured for access to MongoDB", null, null, null);
    }
  }

  /**
   * Package-private. A failure in maintainCluster is logged and returned rather than thrown, so
   * runOnce records it without stopping the loop. The duration is set in finally, so failed runs
   * record it too.
   */
  boolean executeAll() {
    boolean failed = false;
    ++numActiveRuns;
    lastActiveRun = System.currentTimeMillis();
    long startTime = System.currentTimeMillis();
    EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
    try {
      maintainCluster(context);
    } catch (RuntimeException ex) {
      Tracer.logError(logger, "maintining DR failed", ex, null, null);
      failed = true;
    } finally {
      durationActiveRun = System.currentTimeMillis() - startTime;
    }
    return failed;
  }

  /**
   * Order: read the active tenant repositories, read all repository config entries, collect their
   * accounts, activate the missing tenant repositories, then reconcile the markers. Each
   * main-server check throws, which stops the work before any further writes.
   */
  public static void maintainCluster(EcmContext context) {
    mainServerSynchonizer.throwExceptionIfNoMainServer();
    HashMap<String, DisasterRecoveryTenantRepoInfo> activeTenantReposMap = DisasterRecoveryTenantRepoManager
        .getActiveTenantReposAsMap(null, null, null, context);
    mainServerSynchonizer.throwExceptionIfNoMainServer();
    List<RepositoryConfigEntry> allConfigEntries = SystemDao.getInstance()
        .getAllConfigEntries(true, context);
    mainServerSynchonizer.throwExceptionIfNoMainServer();
    HashSet<String> accountsWithRepos = getAccounts(allConfigEntries);
    mainServerSynchonizer.throwExceptionIfNoMainServer();
    activate(activeTenantReposMap, allConfigEntries, context);
    maintainBlocksAndFrees(accountsWithRepos, context);
  }

  /**
   * Collects each distinct non-null account; blank strings are kept here, unlike in activate.
   */
  private static HashSet<String> getAccounts(List<RepositoryConfigEntry> allConfigEntries) {
    HashSet<String> accounts = new HashSet<String>();
    for (RepositoryConfigEntry next : allConfigEntries) {
      String account = next.getAccount();
      if (account != null) {
        accounts.add(account);
      }
    }
    return accounts;
  }

  private static void activate(HashMap<String, DisasterRecoveryTenantRepoInfo> activeTenantReposMap,
      List<RepositoryConfigEntry> allConfigEntries, EcmContext context) {
    for (RepositoryConfigEntry repositoryConfigEntry : allConfigEntries) {
      // Entries with a null or blank account are skipped and never activated.
      if (repositoryConfigEntry.getAccount() == null || repositoryConfigEntry.getAccount().trim().isEmpty()) {
        continue;
      }
      mainServerSynchonizer.throwExceptionIfNoMainServer();
      // Every entry is cast to RepositoryConfigEntryMongo; any other type throws a
      // ClassCastException, which is not caught here and ends maintainCluster.
      RepositoryConfigEntryMongo repositoryConfigEntryMongo = (RepositoryConfigEntryMongo) repositoryConfigEntry;
      List<TenantInfo> tenantInfos = repositoryConfigEntryMongo.getTenantInfos();
      if (tenantInfos != null) {
        for (TenantInfo tenantInfo : tenantInfos) {
          mainServerSynchonizer.throwExceptionIfNoMainServer();
          String contentDbName = tenantInfo.getContentDbName();
          // Active tenant repositories are keyed by content database name, so only tenants whose
          // database is missing from the map are activated. A failure is logged per tenant and the
          // loop moves on.
          if (!activeTenantReposMap.containsKey(contentDbName)) {
            try {
              DisasterRecoveryTenantRepoManager.activateForTenantRepo(repositoryConfigEntry.getRepositoryId(),
                  tenantInfo.getTenantId(), context);
            } catch (RuntimeException ex) {
              Tracer.logError(logger, "activating DR failed for " + contentDbName, ex, null, null);
            }
          }
        }
      }
    }
  }

  /**
   * The key sets are read once, before updating. The two loops that follow use this snapshot to
   * delete markers of accounts that no longer have repositories. Any RuntimeException, including
   * loss of main-server status, is logged and swallowed.
   */
  private static void maintainBlocksAndFrees(HashSet<String> accountsWithRepos, EcmContext context) {
    try {
      Set<String> blockedAccounts = blockedCache.getKeys(context);
      Set<String> freedAccounts = freedCache.getKeys(context);

      updateAccountBlocksAndFrees(accountsWithRepos, blockedAccounts, freedAccounts, context);

      for (String accountBlock : blockedAccounts) {
        mainServerSynchonizer.throwExceptionIfNoMainServer();
        if (!accountsWithRepos.contains(accountBlock)) {
          blockedCache.remove(accountBlock, VALUE, context);
        }
      }

      for (String accountFree : freedAccounts) {
        mainServerSynchonizer.throwExceptionIfNoMainServer();
        if (!accountsWithRepos.contains(accountFree)) {
          freedCache.remove(accountFree, VALUE, context);
        }
      }

    } catch (RuntimeException ex) {
      Tracer.logError(logger, "maintaining blocks and frees for DR failed", ex, null, null);
    }
  }

  /**
   * For each account: if PDR is disabled, a block marker is inserted when none exists; if PDR is
   * enabled, its block and free markers are removed. The free marker of a disabled account is
   * kept. Example: a disabled account with a free marker and no block gets a block, keeps its free
   * marker, and isBlocked stays false.
   */
  protected static void updateAccountBlocksAndFrees(HashSet<String> accountsWithRepos,
      Set<String> blockedAccounts, Set<String> freedAccounts, EcmContext context) {
    for (String account : accountsWithRepos) {
      // Outside the try, so losing main-server status ends the whole loop. Other failures are
      // caught per account below.
      mainServerSynchonizer.throwExceptionIfNoMainServer();
      try {
        boolean isPdrEnabled = isPremiumDisasterRecoveryEnabled(account);
        if (!isPdrEnabled) {
          Tracer.logError(logger,
              "Repos with PDR exists for PDR disabled account: " + account, null, null, null);
        }
        if (!isPdrEnabled && !blockedAccounts.contains(account)) {
          blockedCache.insert(account, VALUE, context);
        } else if (isPdrEnabled && blockedAccounts.contains(account)) {
          blockedCache.remove(account, VALUE, context);
        }

        if (isPdrEnabled && freedAccounts.contains(account)) {
          freedCache.remove(account, VALUE, context);
        }

      } catch (RuntimeException ex) {
        Tracer.logError(logger, "blocking unblocking for DR failed for " + account, ex, null, null);
      }
    }
  }

  /**
   * Deletes every entry in both stores and checks main-server status before each removal.
   */
  public static void removeAllBlocksAndFrees(EcmContext context) {
    List<InternalConfigEntry> blocks = blockedCache.getEntries(context);
    for (InternalConfigEntry nextBlock : blocks) {
      mainServerSynchonizer.throwExceptionIfNoMainServer();
      blockedCache.remove(nextBlock.getKey(), VALUE, context);
    }
    List<InternalConfigEntry> frees = freedCache.getEntries(context);
    for (InternalConfigEntry nextFree : frees) {
      mainServerSynchonizer.throwExceptionIfNoMainServer();
      freedCache.remove(nextFree.getKey(), VALUE, context);
    }
  }

  /**
   * Disabled patterns take precedence over enabled patterns, and both are regular expressions
   * matched against the whole account with String.matches. Example: an account matching a pattern
   * in both sets gives false. If no pattern matches, the landscape is asked.
   */
  private static boolean isPremiumDisasterRecoveryEnabled(String account) {
    Set<String> disabledPattern = EcmConfigApi
        .getGeneralStringsFromCache("dr_test_pdr_disabled:");
    if (disabledPattern != null) {
      for (String next : disabledPattern) {
        if (account.matches(next)) {
          return false;
        }
      }
    }

    Set<String> enabledPattern = EcmConfigApi
        .getGeneralStringsFromCache("dr_test_pdr_enabled:");
    if (enabledPattern != null) {
      for (String next : enabledPattern) {
        if (account.matches(next)) {
          return true;
        }
      }
    }

    // no configured pattern matched: ask the landscape
    return isPdrEnabledInLandscape(account);
  }

  public static boolean isPdrEnabledInLandscape(String account) {
    // Creates a new client on each call; no result is cached here.
    DisasterRecoveryAccountClient client = new DisasterRecoveryAccountClient();
    return client.isPremiumDisasterRecoveryEnabled(account);
  }

  public static void freeBlockedAccount(String account, EcmContext context) {
    // Reads with getEntry rather than getCachedEntry, and inserts only when no free marker exists,
    // so calling it twice changes nothing.
    InternalConfigEntry storedEntry = freedCache.getEntry(account, VALUE, context);
    if (storedEntry == null) {
      freedCache.insert(account, VALUE, context);
    }
  }

  public static void unfreeBlockedAccount(String account, EcmContext context) {
    // Removes the free marker only if one exists; a block marker, if present, takes effect again.
    InternalConfigEntry storedEntry = freedCache.getEntry(account, VALUE, context);
    if (storedEntry != null) {
      freedCache.remove(account, VALUE, context);
    }
  }

  /**
   * Returns each blocked account paired with whether it also has a free marker; accounts that are
   * freed but not blocked are left out.
   */
  public static List<EcmPair<String, Boolean>> getBlockedAccounts(EcmContext context) {
    List<InternalConfigEntry> freed = freedCache.getEntries(context);
    HashSet<String> freedAccounts = new HashSet<String>();
    for (InternalConfigEntry internalConfigEntry : freed) {
      freedAccounts.add(internalConfigEntry.getKey());
    }
    List<EcmPair<String, Boolean>> result = new LinkedList<EcmPair<String, Boolean>>();
    List<InternalConfigEntry> blocked = blockedCache.getEntries(context);
    for (InternalConfigEntry nextBlocked : blocked) {
      boolean isFreed = freedAccounts.contains(nextBlocked.getKey());
      result.add(new EcmPair<String, Boolean>(nextBlocked.getKey(), isFreed));
    }
    return result;
  }

  public static Set<String> getFreedAccounts(EcmContext context) {
    Set<String> freedAccounts = freedCache.getKeys(context);
    return freedAccounts;
  }

  /**
   * If PDR is requested, disaster recovery must have started, and the account must be non-null
   * with PDR enabled. If it is not requested but disaster recovery has started, the same account
   * rules apply and a warning is logged. If neither holds, nothing is checked.
   */
  public static void checkRepoCreation(String account, boolean isPdrEnabled) {
    if (isPdrEnabled) {
      if (!DisasterRecoveryManager.isDisasterRecoveryStarted()) {
        throw new CmisInvalidArgumentException(
            "Premium Disaster Recovery not activated on cluster");
      }
      if (account == null) {
        throw new CmisInvalidArgumentException(
            "Premium Disaster Recovery could not be activated for repo with no account");
      }
      if (!isPremiumDisasterRecoveryEnabled(account)) {
        throw new CmisInvalidArgumentException(
            "Premium Disaster Recovery not activated for account "
                + account);
      }
    } else {
      if (DisasterRecoveryManager.isDisasterRecoveryStarted()) {
        if (account == null) {
          throw new CmisInvalidArgumentException(
              "Premium Disaster Recovery could not be activated for repo with no account");
        }
        if (!isPremiumDisasterRecoveryEnabled(account)) {
          throw new CmisInvalidArgumentException(
              "Premium Disaster Recovery not activated for account "
                  + account);
        }
        Tracer.logWarning(
            logger,
            "Repositories without PDR activation was created on Cluster with Premium Disaster Recovery for account "
                + account, null);
      }
    }
  }

  @Override
  protected String getStatusOfSubclass() {
    return RETURN_L1 + "Base Numbers: numActiveRuns: " + numActiveRuns
        + " - lastActiveRun: " + EcmUtils.formatDate(lastActiveRun)
        + " - durationActiveRun: " + durationActiveRun;
  }

  /**
   * Clears the cached state of both marker stores.
   */
  public static void clearCache() {
    blockedCache.clearCache();
    freedCache.clearCache();
  }

}
