/*
 * Performs the write-side work on a Store: creating and deleting content, recycling spaces and
 * creating space keys. It also forwards administrative calls such as activation, transcryption and
 * password handling. The guarded methods first consult WriteTestHelper.checkTestmode and skip the
 * work when it answers false. Most methods bracket the work with BlockedAnalyzer enter and leave
 * calls, with leave placed in a finally so each enter gets a matching leave. Where a remote copy
 * is involved, MultiDcManager is asked to act remotely before the local store is changed.
 */
package com.sap.ecm.gateway.filecontent;

import com.sap.ecm.gateway.commons.exceptions.PasswordException;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.profiling.ProfilingManager;
import com.sap.ecm.gateway.commons.util.BlockedAnalyzer;
import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.commons.util.ContentStoreInfo;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.commons.util.WriteTestHelper;
import com.sap.ecm.gateway.filecontent.store.PartitionException;
import com.sap.ecm.gateway.filecontent.store.PartitionManager;
import com.sap.ecm.gateway.filecontent.store.PartitionReadOnlyException;
import com.sap.ecm.gateway.filecontent.store.PartitionSizeConfiguration;
import com.sap.ecm.gateway.filecontent.store.Store;
import com.sap.ecm.gateway.multidc.MultiDcClient;
import com.sap.ecm.gateway.multidc.MultiDcManager;
import com.sap.ecm.server.internal.AbstractTracer;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.log4j.Logger;

public class ContentStoreWriter {
  /**
   * Passed to Tracer and AbstractTracer so that messages and wrapped failures are reported under
   * this class.
   */
  private static Logger logger = Logger.getLogger(ContentStoreWriter.class);
  /**
   * Fetched once. Enter and exit are each guarded by a fresh isProfilingEnabled check.
   */
  private static final ProfilingManager profilingManager = ProfilingManager.getInstance();

  /**
   * Creates a file in the contentStore and sets its id in newContentStreamId.
   *
   * @param repositoryId - id of the repository
   * @param contentStore - the Store to write into
   * @param tenantInfo - the tenantInfo of the tenant
   * @param newContentStreamId - receives the id of the new file in the contentstore
   * @param stream - stream of the document
   * @param contentStoreInfo - information incl. the modification date of the document
   * @param ecmContext - the context of the requesting user
   */
  public static void createContentFile(String repositoryId, Store contentStore,
      TenantInfoMongo tenantInfo, Holder<String> newContentStreamId, RewindableInputStream stream,
      ContentStoreInfo contentStoreInfo, EcmContext ecmContext) {
    // Checked before BlockedAnalyzer is entered, so returning early needs no matching leave.
    if (!WriteTestHelper.checkTestmode()) {
      return;
    }
    BlockedAnalyzer.BLOCKED_ANALYSER.enterNoSystemDbCollection(repositoryId, tenantInfo.getMetaDataDbName(),
        tenantInfo.getCollectionUuid(), ecmContext);
    try {
      if (profilingManager.isProfilingEnabled()) {
        profilingManager
            .enter("ContentStoreWriter.createContentFile(String contentDbName, ObjectId...)");
      }
      try {
        // Looked up for the caller's context on every call and handed to the store's write
        // together with the repository and tenant.
        MultiDcClient multiDcClient =
            MultiDcManager.getInstance().getClientForDirectReplication(ecmContext);
        String id = contentStore.write(tenantInfo.getContentDbName(), contentStoreInfo, stream,
            repositoryId, ecmContext.getTenant(), multiDcClient);

        // The store chooses the id, and the caller only learns it through this holder. The holder
        // is set only after write returns, so when write throws it keeps whatever value it had
        // before.
        newContentStreamId.setValue(id);
        String message = new StringBuilder().append("Content created - contentDb: ")
            .append(tenantInfo.getContentDbName()).append(" - contentId: ").append(id).toString();
        Tracer.logInfo(logger, message, null, repositoryId, false, ecmContext);
      } catch (PartitionException e) {
        AbstractTracer.logErrorIfExceptionNotNull(logger,
            "ContentStoreWriter.createContentFile(Store contentStore...)", e, repositoryId,
            ecmContext);

        throw Tracer.createCmisRuntimeException("error writing in content store", repositoryId,
            ecmContext, e, logger);
      } catch (IOException e) {
        // Any other IOException is logged only at info level and surfaced as an invalid-argument
        // error, blaming the client's stream rather than the store.
        AbstractTracer.logInfo(logger,
            "ContentStoreWriter.createContentFile(Store contentStore...)", e, repositoryId, false,
            ecmContext);
        throw Tracer.createInvalidArgumentException("Error in reading from client stream",
            repositoryId, ecmContext, e);
      } finally {
        if (profilingManager.isProfilingEnabled()) {
          profilingManager.exit();
        }
      }
    } finally {
      // The outer finally releases the BlockedAnalyzer entry even if profiling or the write throws
      // an unchecked exception.
      BlockedAnalyzer.BLOCKED_ANALYSER.leaveNoSystemDbCollection(repositoryId,
          tenantInfo.getMetaDataDbName(), tenantInfo.getCollectionUuid(), ecmContext);
    }
  }



  public static void cleanEmptyFoldersInContentStore(String repositoryId, Store contentStore,
      TenantInfoMongo tenantInfo, long fromTimestampIncluded, long toTimestampExcluded,
      EcmContext ecmContext) {
    if (!WriteTestHelper.checkTestmode()) {
      return;
    }
    BlockedAnalyzer.BLOCKED_ANALYSER.enterNoSystemDbCollection(repositoryId, tenantInfo.getMetaDataDbName(),
        tenantInfo.getCollectionUuid(), ecmContext);
    try {
      if (profilingManager.isProfilingEnabled()) {
        profilingManager
            .enter("cleanEmptyFoldersInContentStore(String repositoryId...)");
      }
      
      // Remote empty folders are removed first. If this call throws, the local cleanup below is
      // never attempted. The window includes fromTimestampIncluded and excludes
      // toTimestampExcluded, so 1000 and 2000 cover 1000 through 1999.
      MultiDcManager.getInstance().deleteRemoteEmptyFolders(tenantInfo.getContentDbName(), fromTimestampIncluded,
          toTimestampExcluded, ecmContext);

      try {
        // Only IOException from the local cleanup is caught and wrapped. Failures from the remote
        // call above reach the caller unwrapped.
        contentStore.deleteEmptyFolders(tenantInfo.getContentDbName(), fromTimestampIncluded,
            toTimestampExcluded);
      } catch (IOException e) {
        AbstractTracer.logErrorIfExceptionNotNull(logger,
            "cleanEmptyFoldersInContentStore(String repositoryId...)", e, repositoryId, ecmContext);

        throw Tracer.createCmisRuntimeException("error cleaning empty folders in content store",
            repositoryId, ecmContext, e, logger);
      } finally {
        if (profilingManager.isProfilingEnabled()) {
          profilingManager.exit();
        }
      }
    } finally {
      BlockedAnalyzer.BLOCKED_ANALYSER.leaveNoSystemDbCollection(repositoryId, tenantInfo.getMetaDataDbName(),
          tenantInfo.getCollectionUuid(), ecmContext);
    }

  }



  public static long getFirstWriteTimeStamp(String repositoryId, Store contentStore,
      TenantInfoMongo tenantInfo, EcmContext ecmContext) {
    if (!WriteTestHelper.checkTestmode()) {
      // -1 tells the caller that no timestamp was read because the write check answered false.
      return -1;
    }
    BlockedAnalyzer.BLOCKED_ANALYSER.enterNoSystemDbCollection(repositoryId, tenantInfo.getMetaDataDbName(),
        tenantInfo.getCollectionUuid(), ecmContext);
    try {
      if (profilingManager.isProfilingEnabled()) {
        profilingManager.enter("getFirstWriteTimeStamp(String repositoryId...)");
      }

      try {
        // The timestamp comes from the store for the tenant's content space. An IOException is
        // logged at error level and rethrown as a runtime error.
        return contentStore.getFirstWriteTimeStamp(tenantInfo.getContentDbName());
      } catch (IOException e) {
        AbstractTracer.logErrorIfExceptionNotNull(logger,
            "getFirstWriteTimeStamp(String repositoryId...)", e, repositoryId, ecmContext);

        throw Tracer.createCmisRuntimeException("error fetching first timestamp in content store",
            repositoryId, ecmContext, e, logger);
      } finally {
        if (profilingManager.isProfilingEnabled()) {
          profilingManager.exit();
        }
      }
    } finally {
      BlockedAnalyzer.BLOCKED_ANALYSER.leaveNoSystemDbCollection(repositoryId,
          tenantInfo.getMetaDataDbName(), tenantInfo.getCollectionUuid(), ecmContext);
    }
  }


  public static void removeContentDirectly(Store contentStore, String contentDbName,
      String contentId, EcmContext ecmContext) {
    // No TenantInfoMongo is available here, so the repository id is derived from the space name
    // and the collection uuid passed to BlockedAnalyzer is null.
    String repositoryId = EcmUtils.getRepositoryIdFromDbName(contentDbName);
    BlockedAnalyzer.BLOCKED_ANALYSER.enterNoSystemDbCollection(repositoryId, contentDbName, 
        null, ecmContext);
    try {
      // Unlike createContentFile, this check sits inside the try, so returning here still runs the
      // finally that leaves BlockedAnalyzer.
      if (!WriteTestHelper.checkTestmode()) {
        return;
      }
      // The remote copy is deleted before the local one and outside the IOException handler, so a
      // remote failure stops the local delete and is not rewrapped.
      MultiDcManager.getInstance().deleteRemoteContent(contentDbName, contentId, ecmContext);

      if (profilingManager.isProfilingEnabled()) {
        profilingManager
            .enter("ContentStoreWriter.createContentFile(String contentDbName, ObjectId...)");
      }
      try {
        String messageToDelete =
            new StringBuilder().append("Content to delete - contentDb: ").append(contentDbName)
                .append(" - contentId: ").append(contentId).toString();
        Tracer.logInfo(logger, messageToDelete, null, repositoryId, false, ecmContext);
  
        // The info line above is written before the delete is attempted, so a log may show
        // "Content to delete" without a following "Content deleted".
        boolean ok = contentStore.delete(contentDbName, contentId);
        // A false result from delete becomes an error. It is not an IOException, so it passes the
        // catch below and reaches the caller after the profiling exit.
        if (!ok) {
          StringBuilder message = new StringBuilder();
          message.append("It was not possible to remove content with id ").append(contentId)
              .append(" from space ").append(contentDbName);
          throw new CmisRuntimeException(message.toString());
        }
        String messageDeleted =
            new StringBuilder().append("Content deleted - contentDb: ").append(contentDbName)
                .append(" - contentId: ").append(contentId).toString();
        Tracer.logInfo(logger, messageDeleted, null, repositoryId, false, ecmContext);
      } catch (IOException e) {
        StringBuilder message = new StringBuilder();
        message.append("It was not possible to remove content with id ").append(contentId)
            .append(" from space ").append(contentDbName);
        // Built directly, with the same message as the false-result case plus the IOException as
        // cause, rather than through Tracer.
        throw new CmisRuntimeException(message.toString(), e);
      } finally {
        if (profilingManager.isProfilingEnabled()) {
          profilingManager.exit();
        }
      }
    } finally {
      BlockedAnalyzer.BLOCKED_ANALYSER.leaveNoSystemDbCollection(repositoryId, contentDbName, 
          null, ecmContext);
    }
  }


  public static void dropDataBase(Store contentStore, String contentDbName, EcmContext ecmContext) {
    // Only names accepted by EcmUtils.isContentDbName can be dropped, and this check runs before
    // any remote or local action.
    if (!EcmUtils.isContentDbName(contentDbName)) {
      throw Tracer.createCmisRuntimeException(
          "db name is not correct " + contentDbName, null, ecmContext, null, logger);
    }
    // The remote space delete is requested before the test-mode check below, so it runs even when
    // the local recycle is then skipped.
    MultiDcManager.getInstance().deleteRemoteSpace(contentDbName, ecmContext);
    String repositoryId = EcmUtils.getRepositoryIdFromDbName(contentDbName);
    BlockedAnalyzer.BLOCKED_ANALYSER.enterNoSystemDbCollection(repositoryId, contentDbName, 
        null, ecmContext);
    try {
      if (!WriteTestHelper.checkTestmode()) {
        return;
      }
      if (profilingManager.isProfilingEnabled()) {
        profilingManager
            .enter("ContentStoreWriter.dropDataBase(Store contentStore...)");
      }
  
      try {
        // A false result is only logged, and a read-only partition only produces a warning.
        // dropDataBase returns normally in both cases, whereas dropBlockedDb throws for both.
        boolean ok = contentStore.recycleSpace(contentDbName);
        if (!ok) {
          Tracer.logError(logger, "Deleting contend db failed: " + contentDbName, null, 
              repositoryId, ecmContext);
        }
      } catch (PartitionReadOnlyException e) {
        AbstractTracer.logWarning(logger,
            "ContentStoreWriter.dropDataBase failed because partition is read only", e,
            repositoryId, ecmContext);
      } finally {
        if (profilingManager.isProfilingEnabled()) {
          profilingManager.exit();
        }
      }
    } finally {
      BlockedAnalyzer.BLOCKED_ANALYSER.leaveNoSystemDbCollection(repositoryId, contentDbName, 
          null, ecmContext);
    }
  }



  public static void dropBlockedDb(Store contentStore, String contentDbName,
      EcmContext ecmContext) {
    // Unlike dropDataBase, there is no name check, no remote delete and no BlockedAnalyzer bracket
    // here. Only the local space is recycled.
    if (!WriteTestHelper.checkTestmode()) {
      return;
    }
    if (profilingManager.isProfilingEnabled()) {
      profilingManager
          .enter("ContentStoreWriter.dropBlockedDb(Store contentStore...)");
    }

    try {
      boolean ok = contentStore.recycleSpace(contentDbName);
      if (!ok) {
        // The exception is thrown inside the try, and the finally still closes the profiling
        // section before it reaches the caller.
        throw Tracer.createCmisRuntimeException("Deleting contend db failed: " + contentDbName,
            null, ecmContext, null, logger);
      }
    } catch (PartitionReadOnlyException e) {
      throw new CmisRuntimeException("Failed because partition is read only", e);
    } finally {
      if (profilingManager.isProfilingEnabled()) {
        profilingManager.exit();
      }
    }
  }


  public static void emptyRecyclingBin(Store contentStore, EcmContext ecmContext) {
    if (!WriteTestHelper.checkTestmode()) {
      return;
    }
    if (profilingManager.isProfilingEnabled()) {
      profilingManager
          .enter("ContentStoreWriter.emptyRecyclingBin(Store contentStore...)");
    }

    try {
      // Empties the store's recycling bin, which holds no space-specific scope here. A false
      // result is turned into a runtime error.
      boolean ok = contentStore.emptyRecyclingBin();
      if (!ok) {
        throw Tracer.createCmisRuntimeException("cleaning recycle bin failed", null, ecmContext,
            null, logger);
      }
    } finally {
      if (profilingManager.isProfilingEnabled()) {
        profilingManager.exit();
      }
    }
  }



  public static String createKey(String repositoryId, TenantInfoMongo tenantInfo,
      Store contentStore, Integer contentEncryptionLength, EcmContext ecmContext) {
    String contentDbName = tenantInfo.getContentDbName();
    BlockedAnalyzer.BLOCKED_ANALYSER.enterNoSystemDbCollection(repositoryId, tenantInfo.getMetaDataDbName(),
        tenantInfo.getCollectionUuid(), ecmContext);
    try {
      // A null length falls back to the 128 constant. Any value other than the 128 or 256
      // constants is rejected below.
      if (contentEncryptionLength == null) {
        contentEncryptionLength = Const.CONTENT_ENCR_KEY_LENGTH_128;
      }
  
      // For example, 192 fails both equals checks. The exception thrown here is inside the try, so
      // the catch below logs it and rethrows it as "no key generated" with it as cause.
      if (!(contentEncryptionLength.equals(Const.CONTENT_ENCR_KEY_LENGTH_128))
          && !(contentEncryptionLength.equals(Const.CONTENT_ENCR_KEY_LENGTH_256))) {
        throw Tracer.createCmisRuntimeException(
            "wrong key length " + contentEncryptionLength, null, null, null, logger);
      }
  
      // Runs after validation, so in test mode a valid 256 is lowered to 128, while an invalid
      // length still fails.
      if (EcmConfig.runsInTestMode()) {
        contentEncryptionLength = Const.CONTENT_ENCR_KEY_LENGTH_128;
      }
  
      Tracer.logInfo(logger,
          "ContentStoreHelper - create space start - contentDbName: " + contentDbName + 
          " - contentEncryptionLength: " + contentEncryptionLength);
  
      // createSpace creates the tenant's content space with the chosen key length and returns the
      // key string that this method hands back to the caller.
      String key = contentStore.createSpace(contentDbName, contentEncryptionLength);
  
      Tracer.logInfo(logger,
          "ContentStoreHelper - create space finished - contentDbName: " + contentDbName);
  
      return key;
    } catch (Exception e) {
      Tracer.logInfo(logger, "ContentStoreHelper - create space error - contentDbName: " + contentDbName + 
          " - contentEncryptionLength: " + contentEncryptionLength + 
          " - error: " + e.getMessage());
      throw Tracer.createCmisRuntimeException("no key generated", null, null, e, logger);
    } finally {
      BlockedAnalyzer.BLOCKED_ANALYSER.leaveNoSystemDbCollection(repositoryId, tenantInfo.getMetaDataDbName(),
          tenantInfo.getCollectionUuid(), ecmContext);
    }
  }

  /**
   * From here on, each method forwards to the Store with the arguments it was given. There is no
   * test-mode check, profiling, BlockedAnalyzer bracket or wrapping, so the checked exceptions
   * declared here reach the caller unchanged.
   */
  public static void activate(Store contentStore, String password, String repeatedPassword,
      EcmContext ecmContext) throws PasswordException, IOException {
    contentStore.activate(password, repeatedPassword);
  }

  public static void activateForMultiDc(Store contentStore, String password, boolean force) throws IOException, GeneralSecurityException {
    contentStore.activateForMultiDc(password, force);
  }

  /**
   * Returns the list the store produces when activating the partition in the given mode. forced is
   * passed along unchanged.
   */
  public static List<String> activatePartition(Store contentStore, String partition,
      boolean forced, String mode) throws IOException {
    return contentStore.activatePartition(partition, forced, mode);
  }

  public static void activatePartitionsForMultiDc(Store contentStore, Map<String, PartitionManager.Mode> partitionModeMap) throws IOException {
    contentStore.activatePartitionsForMultiDc(partitionModeMap);
  }
  
  /**
   * The verification hash and the returned bytes are passed through as they are. This method does
   * not inspect either.
   */
  public static byte[] createSpaceForMultiDc(Store contentStore, String space, String partition, byte[] verificationHash) throws IOException {
    return contentStore.createSpaceForMultiDc(space, partition, verificationHash);
  }
  
  public static boolean deleteContentForMultiDc(Store contentStore, String space, String contentId) throws IOException {
    // Deletes only in the local store and returns the store's result. Unlike
    // removeContentDirectly, there is no remote delete, no logging, and a false result is not an
    // error.
    return contentStore.delete(space, contentId);
  }

  public static void endTranscryption(Store contentStore) throws PasswordException {
    contentStore.endTranscryption();
  }

  public static void forceRewriteVerificationHash(Store contentStore, String contentDbName, String keyForContentStore) throws IOException {
    contentStore.forceRewriteVerificationHash(contentDbName, keyForContentStore);
  }

  public static boolean recycleSpaceForMultiDc(Store contentStore, String space) throws IOException {
    // Local recycle only. Unlike dropDataBase, the name is not validated and a false result is
    // returned to the caller instead of logged.
    return contentStore.recycleSpace(space);
  }

  public static void removeExpiredPasswords(Store contentStore, long olderThan) throws PasswordException {
    // olderThan is handed to the store unchanged, and the store decides which passwords count as
    // expired.
    contentStore.removeExpiredPasswords(olderThan);
  }
  
  public static void restartTranscryption(Store contentStore) throws PasswordException {
    contentStore.restartTranscryption();

  }

  public static void restorePasswords(Store contentStore, List<String> passwords, boolean transcryptionActive) throws GeneralSecurityException, IOException {
    // The password list and the transcryption flag go to the store in the given order. No copy is
    // made here.
    contentStore.restorePasswords(passwords, transcryptionActive);
  }
  
  public static void startTranscryption(Store contentStore, String oldPassword, String newPassword, String repeatedNewPassword) throws PasswordException {
    // Both new-password arguments are passed on, and comparing them is left to the store.
    contentStore.startTranscryption(oldPassword, newPassword, repeatedNewPassword);
  }
  
  public static String transcryptKey(Store contentStore, String contentDbName, String keyForContentStore) throws GeneralSecurityException, IOException {
    return contentStore.transcryptKey(contentDbName, keyForContentStore);
  }

  public static String updateKey(Store contentStore, String contentDbName, String keyForContentStore) throws GeneralSecurityException, IOException {
    return contentStore.updateKey(contentDbName, keyForContentStore);
  }

  /**
   * The caller supplies the content id and cluster id here, whereas in createContentFile the store
   * chooses the id.
   */
  public static void writeWithDedicatedPath(Store contentStore, String contentDbName, String contentId, String clusterId, ContentStoreInfo contentStoreInfo,
      InputStream is) throws IOException {
    contentStore.writeWithDedicatedPath(contentDbName, contentId, clusterId, contentStoreInfo, is);
  }

  public static List<String> checkPartitionSizesAndAdjustPartitionModes(Store contentStore, PartitionSizeConfiguration partitionSizeConfig)
      throws IOException {
    // Returns the list produced by the store while it checks partition sizes against the
    // configuration and adjusts partition modes.
    return contentStore.checkPartitionSizesAndAdjustPartitionModes(partitionSizeConfig);
  }
}
