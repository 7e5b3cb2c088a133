/*
 * Reads file content and content-store metadata through a Store, and every method uses the same
 * wrapper around the store call. Each method except isPartitionActive first asks
 * ReadTestHelper.checkTestmode and returns null when it answers false. It then opens a
 * ProfilingManager section that a finally block closes, so enter and exit stay paired even when
 * the store throws. Checked IOExceptions from the store become CMIS runtime exceptions whose
 * message names the space. All methods are static and share only the logger and the profiling
 * singleton.
 */
package com.sap.ecm.gateway.filecontent;

import com.sap.ecm.gateway.commons.profiling.ProfilingManager;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.ReadTestHelper;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.filecontent.store.ContentIdInfo;
import com.sap.ecm.gateway.filecontent.store.ContentIdInfoIterator;
import com.sap.ecm.gateway.filecontent.store.Store;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import org.apache.log4j.Logger;

public class ContentStoreReader {
  /**
   * Handed to Tracer with each wrapped store error, so that error is reported under this class.
   */
  private static Logger logger = Logger.getLogger(ContentStoreReader.class);
  /**
   * Fetched once. Each guarded method asks isProfilingEnabled before enter and again in the
   * finally before exit.
   */
  private static final ProfilingManager profilingManager = ProfilingManager.getInstance();

  /**
   * return the contents of a file as InputStream
   *
   * @param contentStore The contentStore to read the file from
   * @param contentDbName The contentDb of the file
   * @param contentId The ID of the file
   * @param offset The start position to read from; a negative value reads the whole file
   * @param ecmContext The context of the user
   * @return the content stream, or null when reading is disabled
   */
  public static InputStream findContent(Store contentStore, String contentDbName, String contentId, long offset, long length,
      String contentKey, EcmContext ecmContext) {
    if (!ReadTestHelper.checkTestmode()) {
      return null;
    }

    if (profilingManager.isProfilingEnabled()) {
      profilingManager
          .enter("ContentStoreReader.findContent(Store contentStore, String contentDbName, ...)");
    }
    try {
      // Zero counts as a position, so offset 0 with length 50 still takes the ranged read of the
      // first 50 bytes. Offset -1 ignores length and reads the whole file. The store read takes
      // contentKey before contentId, the reverse of this method's parameter order.
      if (offset >= 0) {
        return contentStore.read(contentDbName, contentKey, contentId, offset, length);
      } else {
        return contentStore.read(contentDbName, contentKey, contentId);
      }
    } catch (IOException e) {
      StringBuilder msg = new StringBuilder();
      msg.append("error reading content in space ").append(contentDbName).append(" with id ")
          .append(contentId);
      // The repository id argument is null because only the space name is known here. The
      // IOException is kept as the cause of the thrown exception.
      throw Tracer.createCmisRuntimeException(msg.toString(), null, ecmContext, e, logger);
    } finally {
      if (profilingManager.isProfilingEnabled()) {
        profilingManager.exit();
      }
    }
  }

  public static Set<String> getContentIdsFromContentStore(Store contentStore, String contentDbName,
      long atLeastFromInMillis, long atLeastToInMillis, EcmContext ecmContext) {
    if (!ReadTestHelper.checkTestmode()) {
      return null;
    }

    if (profilingManager.isProfilingEnabled()) {
      profilingManager.enter(
          "ContentStoreReader.getContentIdsFromContentStore(Store contentStore, String contentDbName, ...)");
    }
    try {
      // The two millisecond bounds are passed through unchanged. Which write ids fall inside them
      // is decided by the store.
      return contentStore.getWriteIds(contentDbName, atLeastFromInMillis, atLeastToInMillis);
    } catch (IOException e) {
      StringBuilder msg = new StringBuilder();
      msg.append("error reading content in space ").append(contentDbName);

      throw Tracer.createCmisRuntimeException(msg.toString(), null, ecmContext, e, logger);
    } finally {
      if (profilingManager.isProfilingEnabled()) {
        profilingManager.exit();
      }
    }
  }

  public static ContentIdInfoIterator getDocumentsIterator(Store contentStore, String contentDbName,
      ContentIdInfo lastReplicated, long untilDate, EcmContext ecmContext) {
    if (!ReadTestHelper.checkTestmode()) {
      return null;
    }

    if (profilingManager.isProfilingEnabled()) {
      profilingManager
          .enter("ContentStoreReader.getDocumentsIterator(Store contentStore, String contentDbName, ...)");
    }
    try {
      // No IOException is caught here, so the store call can only fail with an unchecked
      // exception, which reaches the caller unwrapped.
      return contentStore.getContentIdInfos(contentDbName, lastReplicated, untilDate);
    } finally {
      if (profilingManager.isProfilingEnabled()) {
        profilingManager.exit();
      }
    }
  }

  public static ContentIdInfo getContentIdInfo(Store contentStore, String contentDbName,
      String contentId, EcmContext ecmContext) {
    if (!ReadTestHelper.checkTestmode()) {
      return null;
    }

    if (profilingManager.isProfilingEnabled()) {
      profilingManager.enter(
          "ContentStoreReader.checkUnfinished(Store contentStore, String contentDbName, ...)");
    }
    try {
      // The profiling label above differs from this method's name, so profiling output for this
      // call appears under that label.
      return contentStore.getContentIdInfo(contentDbName, contentId);
    } catch (IOException e) {
      StringBuilder msg = new StringBuilder();
      msg.append("error checking unfinished in space ").append(contentDbName);

      throw Tracer.createCmisRuntimeException(msg.toString(), null, ecmContext, e, logger);
    } finally {
      if (profilingManager.isProfilingEnabled()) {
        profilingManager.exit();
      }
    }
  }

  public static Set<String> getContentDbNames(Store contentStore) {
    if (!ReadTestHelper.checkTestmode()) {
      return null;
    }

    if (profilingManager.isProfilingEnabled()) {
      profilingManager.enter("ContentStoreReader.getContentDbNames()");
    }
    try {
      // As with the iterator above, nothing is wrapped. The set of space names comes straight from
      // the store.
      return contentStore.getSpaces();
    } finally {
      if (profilingManager.isProfilingEnabled()) {
        profilingManager.exit();
      }
    }
  }

  public static boolean isPartitionActive(Store contentStore, String partition) {
    // Unlike the other methods, this one has no test-mode check and no profiling, so it asks the
    // store on every call.
    return contentStore.isPartitionActive(partition);
  }
}
