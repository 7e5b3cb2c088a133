/*
 * Mirrors the repository configurations of this cluster into a shared cluster group store. The
 * mirror keeps one account entry per account and unique name. synchronize first checks, without
 * any lock, whether work is due. sychronizeBlocked then blocks the master repo through SystemDao,
 * re-reads the local state and checks again before synchronizeAccounts runs. synchronizeAccounts
 * diffs local config entries against the cluster's account entries, removes, marks, unmarks,
 * updates and adds account entries, and then records the new account settings identifier in the
 * cluster entry and the local entry. The block token is refreshed with reblock during long work
 * and released in a finally block.
 */
package com.sap.ecm.gateway.clustergrouprepo;

import com.mongodb.DuplicateKeyException;
import com.sap.ecm.gateway.clustergrouprepo.mongo.ClusterGroupRepoGlobalContext;
import com.sap.ecm.gateway.clustergrouprepo.mongo.ClusterGroupRepoMongoDb;
import com.sap.ecm.gateway.commons.mongobasic.ConstDbsAndCollections;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Synchronizer;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.api.RepositoryConfigEntry;
import com.sap.ecm.gateway.mongo.repository.DbCleanerSynchronizer;
import com.sap.ecm.gateway.mongo.repository.SystemDao;
import com.sap.ecm.gateway.simpledr.ClusterGroupRepoSimpleDrTokenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

public class ClusterGroupRepoSynchronizer extends Synchronizer {
  
  private static Logger logger = Logger.getLogger(ClusterGroupRepoSynchronizer.class);
  
  /**
   * Used by isSync as the 86,400,000 ms window: even when the identifiers match, a full
   * synchronization runs once the local identifier time is more than this far in the past.
   */
  public static final long COMPLETE_CHECK_INTERVAL = 24 * 60 * 60 * 1000; // one day
  
  private static final long ONE_MINUTE = 60 * 1000; // one minute
  
  /**
   * Static, so index creation happens once per class loader; it is set only after ensureIndexes
   * returns, so a throwing ensureIndexes is retried on the next run.
   */
  private static boolean indexesCreated = false;
  
  protected String serverIdentifier = ObjectId.get().toString();
  
  public ClusterGroupRepoSynchronizer() {
    super("EcmClusterGroupRepoSynchronizer");
  }
  
  @Override
  public void run() {
    String debugInfo = "EcmClusterGroupRepoSynchronizer.run()";
    // One-minute loop duration handed to runLoop, with no sleep before the first run.
    long loopDurationInMs = ONE_MINUTE;
    boolean sleepBeforeFirstRun = false;
    runLoop(debugInfo, loopDurationInMs, sleepBeforeFirstRun);
  }
  
  @Override
  public long runOnce() {
    try {
      setStartTime();

      // The synchronization itself is skipped for local runs and on the Cloud Foundry runtime, but
      // statistics are still adapted below.
      if (!EcmConfig.runsLocal() && !ConstDbsAndCollections.isCloudFoundryRuntime()) {
        execute();
      }

      // A successful pass records false for the statistics; a RuntimeException records true and is
      // rethrown to the caller.
      adaptStatData(false);
      
      return -1;
    } catch (RuntimeException e) {
      adaptStatData(true);
      throw e;
    }
  }
  
  public void execute() {
    ClusterGroupRepoSynchronizer.synchronize();
  }
  
  public static void synchronize() {
    EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();    
    // if there is no local entry, there is nothing to synchronize
    ClusterGroupRepoLocalEntry localEntry = ClusterGroupRepoLocalEntryHelper.getLocalEntry(false, context);
    if(localEntry == null) {
      return;
    }
    
    // get landscape information
    ClusterGroupRepoGlobalContext clusterContext = ClusterGroupRepoMongoDb.initAndGetGlobalClusterContext(localEntry);
    // Indexes must exist before the first entry lookups and writes against the cluster context.
    if(!indexesCreated) {
      ensureIndexes(localEntry, clusterContext);
      indexesCreated = true;
    }
    
    // May be null when no cluster entry exists yet; isSync and synchronizeAccounts treat null as
    // needing a sync and an insert.
    ClusterGroupRepoClusterEntry landscapeEntry = ClusterGroupRepoClusterEntryHelper.getEntry(localEntry, clusterContext);
    
    // if the landscape information is up to date there is no need to synchronize.
    if(isSync(localEntry, landscapeEntry)) {
      // This first check runs without the block, so a pass with nothing to do costs no blocking;
      // the check is repeated under the block because another server may have synchronized in
      // between.
      sychronizeBlocked(context, clusterContext);
    }
  }
  
  private static void sychronizeBlocked(EcmContext context, ClusterGroupRepoGlobalContext clusterContext) {
    // block the master repo for synchronization
    String changeToken = SystemDao.getInstance().block(context);
    try {
      // get local repository information
      ClusterGroupRepoLocalEntry localEntry = ClusterGroupRepoLocalEntryHelper.getLocalEntry(false, context);
      // Re-read under the block, since the entry may have been changed or removed after the
      // unblocked check.
      if(localEntry == null) {
        return;
      }
      
      // get landscape information
      ClusterGroupRepoClusterEntry landscapeEntry = ClusterGroupRepoClusterEntryHelper.getEntry(localEntry, clusterContext);
    
      // if the landscape information is up to date there is no need to synchronize.
      if(isSync(localEntry, landscapeEntry)) {
        synchronizeAccounts(changeToken, localEntry, landscapeEntry, context, clusterContext);
      }
    } finally {
      // Runs on the early return and on any exception, including the CmisRuntimeException from
      // add, so the master repo never stays blocked.
      SystemDao.getInstance().unblock(changeToken, context);
    }
  }
  
  public static void synchronizeAccounts(String changeToken, ClusterGroupRepoLocalEntry localEntry, 
      ClusterGroupRepoClusterEntry landscapeEntry, EcmContext context, ClusterGroupRepoGlobalContext clusterContext) {    
    // get local account entries
    HashMap<String, RepositoryConfigEntry> allConfigEntriesMap = fetchLocalRepos(changeToken, context);
    
    // get all name entries for this cluster URL
    SystemDao.getInstance().reblock(changeToken, context);
    // Keyed the same way as the local map so that collectChanges can match both sides by key; a
    // later entry with the same key replaces an earlier one.
    List<ClusterGroupRepoAccountEntry> allClusterAccountRepos = 
        ClusterGroupRepoAccountEntryHelper.getEntriesForCluster(localEntry, localEntry.getClusterUrl(), null, clusterContext);
    HashMap<String, ClusterGroupRepoAccountEntry> clusterAccountReposMap = new HashMap<String, ClusterGroupRepoAccountEntry>();
    for (ClusterGroupRepoAccountEntry next : allClusterAccountRepos) {
      String compoundName = escape(next.getAccount(), next.getUniqueName());
      clusterAccountReposMap.put(compoundName, next);
    }
    
    // re-block
    SystemDao.getInstance().reblock(changeToken, context);
    
    // find differences
    List<ClusterGroupRepoAccountEntry> toBeRemoved = new LinkedList<ClusterGroupRepoAccountEntry>();
    List<ClusterGroupRepoAccountEntry> toBeMarked = new LinkedList<ClusterGroupRepoAccountEntry>();
    List<ClusterGroupRepoAccountEntry> toBeUnmarked = new LinkedList<ClusterGroupRepoAccountEntry>();
    List<ClusterGroupRepoAccountEntry> toBeUpdated = new LinkedList<ClusterGroupRepoAccountEntry>();
    
    // Besides filling the four lists, collectChanges removes every key that matched a cluster
    // entry from allConfigEntriesMap, so afterwards the map holds only local entries that are new
    // to the cluster.
    collectChanges(allConfigEntriesMap, clusterAccountReposMap, toBeRemoved,
        toBeMarked, toBeUnmarked, toBeUpdated);
    
    // perform cluster db operations
    remove(changeToken, localEntry, toBeRemoved, context, clusterContext);
    markDeleted(changeToken, localEntry, toBeMarked, context, clusterContext);
    unmark(changeToken, localEntry, toBeUnmarked, context, clusterContext);
    update(changeToken, localEntry, toBeUpdated, context, clusterContext);
    // Must run last because it consumes the map left by collectChanges; if it throws, the
    // identifier and local entry updates below are skipped, so the local time stays old and a
    // later run tries again.
    add(changeToken, localEntry, allConfigEntriesMap, context, clusterContext);
    
    // re-block
    SystemDao.getInstance().reblock(changeToken, context);
    
    // update account settings identifier in cluster group repo
    if(landscapeEntry == null) {
      // First synchronization for this cluster URL: the cluster entry is created with the local
      // identifier.
      ClusterGroupRepoClusterEntry newEntry = new ClusterGroupRepoClusterEntry(
          localEntry.getClusterUrl(),
          localEntry.getAccountSettingsIdentifier());
      ClusterGroupRepoClusterEntryHelper.insert(localEntry, newEntry, clusterContext);
    } else if(!(localEntry.getAccountSettingsIdentifier().equals(landscapeEntry.getAccountSettingsId()))) {
      ClusterGroupRepoClusterEntry newEntry = new ClusterGroupRepoClusterEntry(
          localEntry.getClusterUrl(),
          localEntry.getAccountSettingsIdentifier());
      ClusterGroupRepoClusterEntryHelper.update(localEntry, newEntry, clusterContext);
    }
    
    // re-block
    SystemDao.getInstance().reblock(changeToken, context);
    
    // update local repo information for cluster group repo
    if(!(localEntry.getInitialized())) {
      localEntry.setInitialized(true);
    }
    // Refreshing the time restarts the one-day window checked in isSync; the entry is persisted
    // whether or not the initialized flag changed.
    localEntry.refreshAccountSettingsIdentifierTime();
    ClusterGroupRepoLocalEntryHelper.update(localEntry, context);
  } // end synchronizeAccounts()
  
  /**
   * Sorts each cluster entry by its local counterpart. For example, cluster key "acme_docs" with
   * repository R1: no local entry and no mark gives toBeMarked. Marked and past the cleanup
   * duration gives toBeRemoved. A local entry with R1 gives toBeUnmarked only if it was marked. A
   * local entry with R2 gives an R2 entry with no deletion time in toBeUpdated.
   */
  private static void collectChanges(HashMap<String, RepositoryConfigEntry> allConfigEntriesMap,
      HashMap<String, ClusterGroupRepoAccountEntry> clusterAccountReposMap,
      List<ClusterGroupRepoAccountEntry> toBeRemoved,
      List<ClusterGroupRepoAccountEntry> toBeMarked,
      List<ClusterGroupRepoAccountEntry> toBeUnmarked,
      List<ClusterGroupRepoAccountEntry> toBeUpdated) {
    
    for (String compoundName : clusterAccountReposMap.keySet()) {
      ClusterGroupRepoAccountEntry clusterGroupRepoAccountEntry = clusterAccountReposMap.get(compoundName);
      RepositoryConfigEntry repositoryConfigEntry = allConfigEntriesMap.get(compoundName); 

      // check if there is a local entry
      if(repositoryConfigEntry == null) {
        // there is no local entry for this name    
        if(clusterGroupRepoAccountEntry.getMarkedForDeletionTime() == null) {
          // only the first time
          toBeMarked.add(clusterGroupRepoAccountEntry);
        } else {                      
          // not the first time
          if(isOverTimeBorder(clusterGroupRepoAccountEntry)) {
            // Marked entries still within the cleanup duration fall through and stay as they are
            // until a later run.
            toBeRemoved.add(clusterGroupRepoAccountEntry);
          }
        }
      } else {
        // local entry exists
        // check for alternative configuration under this name
        if(repositoryConfigEntry.getRepositoryId().equals(clusterGroupRepoAccountEntry.getRepositoryId())) {
          // the same
          // unmark the deletion if it was marked before
          if(clusterGroupRepoAccountEntry.getMarkedForDeletionTime() != null) {
            toBeUnmarked.add(clusterGroupRepoAccountEntry);
          }            
          
          // remove from list to be added
          allConfigEntriesMap.remove(compoundName);
        } else {
          // this is a different configuration
          ClusterGroupRepoAccountEntry newEntry = 
              new ClusterGroupRepoAccountEntry(
                  clusterGroupRepoAccountEntry.getAccount(),
                  clusterGroupRepoAccountEntry.getUniqueName(),
                  repositoryConfigEntry.getRepositoryId(),
                  clusterGroupRepoAccountEntry.getClusterUrl(),
                  null); // remove from deletion list
          // This entry carries the local repository id and a null deletion time, so it also clears
          // any earlier mark.
          toBeUpdated.add(newEntry);

          // remove from list to be added
          allConfigEntriesMap.remove(compoundName);
        }
      }      
    }
  }

  /**
   * The config read can take long, so the block is refreshed right after it.
   */
  private static HashMap<String, RepositoryConfigEntry> fetchLocalRepos(String changeToken, EcmContext context) {
    List<RepositoryConfigEntry> allConfigEntries = SystemDao.getInstance().getAllConfigEntries(false, context);
    SystemDao.getInstance().reblock(changeToken, context);
    
    HashMap<String, RepositoryConfigEntry> allConfigEntriesMap = new HashMap<String, RepositoryConfigEntry>();
    for (RepositoryConfigEntry repositoryConfigEntry : allConfigEntries) {
      // Entries lacking any required field are left out, which makes a matching cluster entry look
      // orphaned and eventually marked.
      if(ClusterGroupRepoAccountEntry.allFilled(repositoryConfigEntry)) {
        // all fields are set, the name can be used within the cluster group repo
        String compoundName = escape(repositoryConfigEntry.getAccount(), repositoryConfigEntry.getRepositoryUniqueName());
        allConfigEntriesMap.put(compoundName, repositoryConfigEntry);
      }
    }
    
    return allConfigEntriesMap;
  }

  private static void markDeleted(String changeToken, ClusterGroupRepoLocalEntry localEntry, 
      List<ClusterGroupRepoAccountEntry> toBeMarked, EcmContext context, ClusterGroupRepoGlobalContext clusterContext) {
    // The counter reaches 11 on the eleventh write, triggers a reblock and resets to 0, so the
    // block is refreshed after every 11 writes; remove, unmark, update and add use the same
    // pattern.
    int counter = 0;
    for (ClusterGroupRepoAccountEntry next : toBeMarked) {
      // The current time becomes the deletion mark, which isOverTimeBorder later compares against
      // the cleanup duration.
      ClusterGroupRepoAccountEntry entry = new ClusterGroupRepoAccountEntry(
          next.getAccount(), next.getUniqueName(), next.getRepositoryId(),
          localEntry.getClusterUrl(), System.currentTimeMillis());
      ClusterGroupRepoAccountEntryHelper.updateByName(localEntry, entry, clusterContext);
      
      // re-block
      counter++;
      if(counter > 10) {
        SystemDao.getInstance().reblock(changeToken, context);
        counter = 0;
      }
    }
  }

  /**
   * Deletes by account and unique name alone, so the repository id of the removed entry is not
   * checked.
   */
  static void remove(String changeToken, ClusterGroupRepoLocalEntry localEntry, 
      List<ClusterGroupRepoAccountEntry> toBeRemoved, EcmContext context, ClusterGroupRepoGlobalContext clusterContext) {
    int counter = 0;
    for (ClusterGroupRepoAccountEntry next : toBeRemoved) {
      ClusterGroupRepoAccountEntryHelper.removeByName(localEntry, next.getAccount(), next.getUniqueName(), clusterContext);
      
      // re-block
      counter++;
      if(counter > 10) {
        SystemDao.getInstance().reblock(changeToken, context);
        counter = 0;
      }
    }
  }

  private static void unmark(String changeToken, ClusterGroupRepoLocalEntry localEntry, 
      List<ClusterGroupRepoAccountEntry> toBeUnmarked, EcmContext context, ClusterGroupRepoGlobalContext clusterContext) {
    int counter = 0;
    for (ClusterGroupRepoAccountEntry next : toBeUnmarked) {
      // A null deletion time clears the mark while account, name and repository id stay the same.
      ClusterGroupRepoAccountEntry entry = 
          new ClusterGroupRepoAccountEntry(
              next.getAccount(), next.getUniqueName(), 
              next.getRepositoryId(), localEntry.getClusterUrl(), null);
      ClusterGroupRepoAccountEntryHelper.updateByName(localEntry, entry, clusterContext);

      // re-block
      counter++;
      if(counter > 10) {
        SystemDao.getInstance().reblock(changeToken, context);
        counter = 0;
      }
    }
  }

  private static void update(String changeToken, ClusterGroupRepoLocalEntry localEntry, 
      List<ClusterGroupRepoAccountEntry> toBeUnmarked, EcmContext context, ClusterGroupRepoGlobalContext clusterContext) {
    int counter = 0;
    for (ClusterGroupRepoAccountEntry next : toBeUnmarked) {
      // Entries already carry the new repository id and a null deletion time from collectChanges
      // and are written as they are.
      ClusterGroupRepoAccountEntryHelper.updateByName(localEntry, next, clusterContext);
      
      // re-block
      counter++;
      if(counter > 10) {
        SystemDao.getInstance().reblock(changeToken, context);
        counter = 0;
      }
    }
  }

  /**
   * Each DuplicateKeyException is logged and collected so that the remaining inserts still run;
   * any collected failure ends the method with a CmisRuntimeException after all inserts were
   * tried.
   */
  private static void add(String changeToken, ClusterGroupRepoLocalEntry localEntry, 
      HashMap<String, RepositoryConfigEntry> toAdd, EcmContext context, ClusterGroupRepoGlobalContext clusterContext) {
    // add new name entries for this cluster URL using the local entries
    Set<ClusterGroupRepoAccountEntry> failedAccountsToAdd = new HashSet<ClusterGroupRepoAccountEntry>();
    int counter = 0;
    for (String key : toAdd.keySet()) {
      RepositoryConfigEntry repositoryConfigEntry = toAdd.get(key);
      String account = repositoryConfigEntry.getAccount();
      String uniqueName = repositoryConfigEntry.getRepositoryUniqueName();
      String repositoryId = repositoryConfigEntry.getRepositoryId();
      ClusterGroupRepoAccountEntry entry = 
          new ClusterGroupRepoAccountEntry(
              account, uniqueName, repositoryId, localEntry.getClusterUrl(), null);
      try {
        ClusterGroupRepoAccountEntryHelper.insert(localEntry, entry, clusterContext);
      } catch (DuplicateKeyException e){
        String errorMessage = "ClusterGroupRepoSynchronizer: account failed to be added: " + entry;
        Tracer.logError(logger, errorMessage, e, null, context);
        failedAccountsToAdd.add(entry);
      }
      
      // re-block
      counter++;
      if(counter > 10) {
        SystemDao.getInstance().reblock(changeToken, context);
        counter = 0;
      }
    }
    
    // re-block
    SystemDao.getInstance().reblock(changeToken, context);
    
    // The failure set is logged 25 times before the exception is thrown; the throw unwinds to
    // sychronizeBlocked, whose finally still unblocks.
    if(!failedAccountsToAdd.isEmpty()) {
      for(int i = 0; i < 25; i++) {
        String errorMessage = "ClusterGroupRepoSynchronizer: accounts failed to be added: " + failedAccountsToAdd;
        Tracer.logError(logger, errorMessage, null, null, context);
      }
      String errorMessage = "ClusterGroupRepoSynchronizer: accounts failed to be added - " + failedAccountsToAdd;
      throw new CmisRuntimeException(errorMessage);
    }
  }

  private static boolean isOverTimeBorder(ClusterGroupRepoAccountEntry next) {
    // Strictly greater: an entry marked at time T is removed only on a run after T plus the
    // cleanup duration; the caller guarantees the mark time is non-null.
    if(System.currentTimeMillis() - next.getMarkedForDeletionTime() > DbCleanerSynchronizer.getDbCleanupMarkedDeletedDuration()) {
      return true;
    }

    return false;
  }

  /**
   * Returns true when synchronization should proceed. It returns false only when all of these
   * hold: the local entry is initialized, its identifier time is within the last day, a cluster
   * entry exists, and both identifiers are equal. An uninitialized local entry therefore always
   * yields true.
   */
  private static boolean isSync(ClusterGroupRepoLocalEntry localEntry, ClusterGroupRepoClusterEntry landscapeEntry) {
    //  for non-initialized groups the ID is to be ignored
    if(localEntry.getInitialized() && 
       System.currentTimeMillis() - ClusterGroupRepoSynchronizer.COMPLETE_CHECK_INTERVAL <= localEntry.getAccountSettingsIdentifierTime() &&
       landscapeEntry != null &&
       localEntry.getAccountSettingsIdentifier().equals(landscapeEntry.getAccountSettingsId())) {
        // Example: initialized, identifier time two hours ago, equal identifiers gives false and
        // no work; the same with a time 25 hours ago gives true.
        return false;
    }
    
    return true;
  }

  /**
   * Asks each of the four helpers to ensure its indexes in the cluster context.
   */
  public static void ensureIndexes(ClusterGroupRepoLocalEntry localEntry, 
      ClusterGroupRepoGlobalContext clusterContext) {
    ClusterGroupRepoClusterEntryHelper.ensureIndexes(localEntry, clusterContext);
    ClusterGroupRepoAccountEntryHelper.ensureIndexes(localEntry, clusterContext);
    ClusterGroupRepoStrategyHelper.ensureIndexes(localEntry, clusterContext);
    ClusterGroupRepoSimpleDrTokenHelper.ensureIndexes(localEntry, clusterContext);
  }
  
  /**
   * Builds the map key shared by local and cluster entries, for example "acme" and "docs" give
   * "acme_docs".
   */
  private static String escape(String account, String repositoryUniqueName) {
    return account + "_" + repositoryUniqueName;
  }
}
