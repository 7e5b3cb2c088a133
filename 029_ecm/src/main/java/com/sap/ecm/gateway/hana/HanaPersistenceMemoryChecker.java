/*
 * Throttles writers by the number of unprocessed documents that HanaPersistenceMonitor reports.
 * checkNumOfUnprocessedDocs either fails at once with a PersistenceException when the limit is
 * exceeded, or blocks, polling every five seconds for up to five minutes, and then throws a
 * CmisRuntimeException. Each mode keeps its own lock and cached state, so one measurement is
 * reused by a number of later calls within three minutes before the monitor is queried again. The
 * limit and the reuse count are reloaded from the cached general system info on every call.
 */
package com.sap.ecm.gateway.hana;

import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.server.internal.AbstractTracer;
import com.sap.ecm.server.internal.PersistenceException;

import java.util.Set;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;

public class HanaPersistenceMemoryChecker {
  private static Logger logger = Logger.getLogger(HanaPersistenceMemoryChecker.class);

  public static final int MAX_NUM_UNPROSESSED_DOCS_DEFAULT = 100;

  private static final int MAX_NUM_OF_FREE_TRIALS_DEFAULT = 10;
  /**
   * Holds the current limit and the number of calls that may reuse a measurement. Both are
   * replaced on every call by tryToResetMaxNumOfUnprocessedDocs.
   */
  private static int MAX_NUM_UNPROSESSED_DOCS = MAX_NUM_UNPROSESSED_DOCS_DEFAULT;
  private static int MAX_NUM_OF_FREE_TRIALS = MAX_NUM_OF_FREE_TRIALS_DEFAULT;

  private static final long MAX_REFRESH_TIME = 3 * 1000 * 60; // three minutes

  private static Object skipSync = new Object();
  /**
   * State of the failing mode, guarded by skipSync: the remaining reuses, the time of the last
   * measurement and the last verdict.
   */
  private static int skipNumOfFreeTrials = 0;
  private static long skipLastRefresh = 0;
  private static boolean skip = false;

  private static Object noSkipSync = new Object();
  /**
   * State of the blocking mode, guarded by noSkipSync. It only counts reuses after a passing
   * measurement.
   */
  private static int noSkipNumOfFreeTrials = 0;
  private static long noSkipLastRefresh = 0;
  
  public static void checkNumOfUnprocessedDocs(boolean skipIfQueueIsFull)
      throws PersistenceException {
    // In test mode no check runs at all.
    if (EcmConfig.runsInTestMode()) {
      return; 
    }
    tryToResetMaxNumOfUnprocessedDocs();

    if (skipIfQueueIsFull) {
      if (checkWithSkip(System.currentTimeMillis())) {
        throw new PersistenceException("Number of unprocessed documents exceeds "
                                            + MAX_NUM_UNPROSESSED_DOCS);
      }
    }
    else {
      checkWithoutSkip(System.currentTimeMillis());
    }
  }

  private static void tryToResetMaxNumOfUnprocessedDocs() {
    try {
      Set<String> maxNumSet = EcmConfig.getGeneralSystemInfoFromCache().getGeneralStrings("ftMaxNumNotProc:"); 
      if (maxNumSet != null && maxNumSet.size() > 0) {
        // The value the set's iterator returns first becomes the limit, and a tenth of it the
        // reuse count. For example, 500 gives 50 reuses, while 5 gives 0, so every call queries
        // the monitor. A missing setting restores 100 and 10. A non-numeric value is logged, and
        // the previous values stay.
        MAX_NUM_UNPROSESSED_DOCS = Integer.parseInt(maxNumSet.iterator().next());
        MAX_NUM_OF_FREE_TRIALS = MAX_NUM_UNPROSESSED_DOCS / 10;
      }
      else {
        MAX_NUM_UNPROSESSED_DOCS = MAX_NUM_UNPROSESSED_DOCS_DEFAULT;
        MAX_NUM_OF_FREE_TRIALS = MAX_NUM_OF_FREE_TRIALS_DEFAULT;
      }
    }
    catch(Exception e) {
      AbstractTracer.logError(logger, "checkNumOfUnprocessedDocs", e, null, null);
    }
  }

  private static boolean checkWithSkip(long currentTime) 
  {
    synchronized(skipSync) {
      // A cached verdict is reused while reuses remain and less than three minutes have passed
      // since the last measurement. With 10 reuses, one query serves the next 10 calls.
      if (skipNumOfFreeTrials > 0 && currentTime - skipLastRefresh < MAX_REFRESH_TIME) {
        skipNumOfFreeTrials--;
        return skip;
      }
      // else
      int numOfUnprocessedDocs = HanaPersistenceMonitor.getNumOfUnprocessedDocs(null);
      if (numOfUnprocessedDocs > MAX_NUM_UNPROSESSED_DOCS) {
        skip = true;
      }
      else {
        skip = false;
      }
      skipNumOfFreeTrials = MAX_NUM_OF_FREE_TRIALS;
      // The refresh time is taken after the monitor query, not from currentTime.
      skipLastRefresh = System.currentTimeMillis();
      return skip;
    }
  }

  private static void checkWithoutSkip(long currentTime) 
  {
    synchronized(noSkipSync) {
      if (noSkipNumOfFreeTrials > 0 && currentTime - noSkipLastRefresh < MAX_REFRESH_TIME) {
        noSkipNumOfFreeTrials--;
        return;
      }
      // else
      int numOfUnprocessedDocs = HanaPersistenceMonitor.getNumOfUnprocessedDocs(null);
      int errorCounter = 0;
      long startOfLoop = System.currentTimeMillis();
      // The loop holds noSkipSync throughout, so other blocking callers wait behind it for up to
      // five minutes plus the last sleep.
      do {
        // The first pass tests the measurement already taken without sleeping. Later passes sleep
        // five seconds and measure again.
        if (numOfUnprocessedDocs <= MAX_NUM_UNPROSESSED_DOCS) {
          noSkipNumOfFreeTrials = MAX_NUM_OF_FREE_TRIALS;
          noSkipLastRefresh = System.currentTimeMillis();
          return;
        }
        // else
        EcmUtils.sleep(5 * 1000);
        numOfUnprocessedDocs = HanaPersistenceMonitor.getNumOfUnprocessedDocs(null);
        // Logging is throttled. The first failing pass logs, then the counter climbs to 10 and
        // resets, and the next pass logs again, so every eleventh pass logs, roughly once per 55
        // seconds of sleeping.
        if (errorCounter == 0) {
          AbstractTracer.logError(logger, "checkWithoutSkip", null, null, null);
          errorCounter++;
        }
        else if (errorCounter == 10) {
          errorCounter = 0;
        }
        else {
          errorCounter++;
        }
      } while (System.currentTimeMillis() - startOfLoop <= 5 * 60 * 1000);
      // exceeded max waiting time
      throw new CmisRuntimeException("number of unprocessed documents of Hana " 
                                + numOfUnprocessedDocs + " exceeds limit of " + MAX_NUM_UNPROSESSED_DOCS 
                                + " for more than 5 minutes"); 
    }
  }
  
}
