/*
 * Keeps one process-wide GeneralSystemInfo snapshot and answers configuration lookups against it
 * through static methods. Each setting is a string such as "virusScannerTimeout:120". The
 * constants below are the key prefixes: lookups match entries with startsWith and hand back the
 * text after the prefix. setGeneralSystemInfoCache installs or replaces the snapshot under
 * generalSysInfoSync, and every getter reads whichever snapshot is current. Until the first set
 * call the lookups return null and getVirusScannerTimeout falls back to 60.
 * isAllowedForDirectManipulation stands apart: it only classifies a setting string and never
 * touches the cache.
 */
package com.sap.ecm.server.internal;

import java.util.Set;

import org.apache.log4j.Logger;

/**
 * config API for configuration settings
 *
 */
public class EcmConfigApi {
  /**
   * Used only by getVirusScannerTimeout, to report a value that cannot be read.
   */
  private static Logger logger = Logger.getLogger(EcmConfigApi.class);

  /**
   * Lock object for the snapshot: every write to generalSystemInfoCache and the fallback read in
   * getGeneralSystemInfoFromCache synchronize on it.
   */
  private static Object generalSysInfoSync = new Object();

  /**
   * Most keys end in a colon so that startsWith matching stops at the key boundary:
   * "blockWriteRepo:" does not match an entry "blockWriteRepoEnabled:true", which it would without
   * the colon. For an entry "ftEngine:abc" a lookup with this key returns "abc".
   */
  public static final String FULL_TEXT_ENGINE = "ftEngine:";
  public static final String VIRUS = "virus:";
  public static final String FULL_TEXT_INCLUDE_MIME = "ftInMime:";
  public static final String FULL_TEXT_INCLUDE_PATTERN_MIME = "ftInPatMime:";
  public static final String FULL_TEXT_EXCLUDE_MIME = "ftExMime:";
  public static final String FULL_TEXT_EXCLUDE_PATTERN_MIME = "ftExPatMime:";
  public static final String MAX_SIZE_OF_FOLDER_TREE = "maxSizeOfFolderTree:";
  public static final String MAX_SIZE_OF_HIERARCHY = "maxSizeOfHierarchy:";
  public static final String STOP_PARALLEL_WRITE = "stopParallelWrite:";
  public static final String STOP_CHANGE_TYPE = "stopChangeType:";
  public static final String NO_FULL_TEXT_REPINFO = "noFullTextRepInfo:";
  /**
   * Unlike its neighbours this key has no trailing colon, so getGeneralStringFromCache returns
   * whatever text directly follows it, and it matches any entry that merely begins with these
   * characters.
   */
  public static final String ECM_RUNS_LOCAL = "ECM_RUNS_LOCAL";
  public static final String SEARCH_PATH_COMP_STOP = "searchPathCompStop:";
  public static final String SEARCH_PATH_COMP_DELAY = "searchPathCompDelay:";
  public static final String ECM_SHARED_DEV_LANDSCAPE = "ecmSharedDevLandscape:";
  public static final String ES_MAX_NUM_OF_ASYNC_THREADS = "esMaxNumOfAsyncThreads:";
  public static final String ES_MAX_NUM_OF_NON_MAIN_SERVER_BACKGROUND_THREADS = "esMaxNumOfNonMainServerBackgroundThreads:";
  public static final String ES_USE_HTTP = "esUseHttp:";
  public static final String ES_ELASTICSEARCH_SERVER = "esElasticsearchServer:";
  public static final String ES_ELASTICSEARCH_USER = "esElasticsearchUser:";
  public static final String ES_ELASTICSEARCH_PW = "esElasticsearchPw:";
  public static final String ES_MARVEL_INDEX_EXPIRY_DAYS = "esMarvelIndexExpiryInDays:";
  public static final String CONTENT_REMOVAL_DELAY = "contentRemovalDelay:";
  public static final String VIRUS_SCANNER_TIMEOUT = "virusScannerTimeout:";
  public static final String BLOCK_PARALLEL_WRITE = "blockParallelWrite:";
  public static final String ECM_TRACE_METHOD_EXCEPTION = "ecmTraceMethodException:";
  public static final String STAT_CACHE_SYNCHRONIZER_DISABLE = "statCacheSynchronizerDisable:";

  public static final String RC_STOP_MAX_PARALLEL_THREADS = "rc_stopMaxParallelThreads:";
  public static final String RC_MAX_REQUESTS = "rc_maxRequests:";
  public static final String RC_PERC_MAX_REQUESTS_ACCOUNT = "rc_percMaxRequestsAccount:";
  public static final String RC_PERC_A = "rc_percA:";
  public static final String RC_PERC_B = "rc_percB:";
  public static final String RC_PERC_Z = "rc_percZ:";
  /**
   * Ends in an underscore instead of a colon, so it matches every entry starting with
   * "rc_accountFactor_" and the suffix keeps everything after it: "rc_accountFactor_X:5" yields
   * "X:5".
   */
  public static final String RC_ACCOUNT_FACTOR = "rc_accountFactor_";
  public static final String RCV_STOP_FOR_VIRUS_SCANNER_CPU = "rcv_stopForVirusScannerCpu:";
  public static final String RCV_DURATION_HIGH_BORDER = "rcv_durationHighBorder:";
  public static final String RCV_DURATION_LOW_BORDER = "rcv_durationLowBorder:";
  public static final String RCV_HIGH_BORDER = "rcv_highBorder:";
  public static final String RCV_LOW_BORDER = "rcv_lowBorder:";
  public static final String RCV_STOP_FOR_VIRUS_SCANNER_FAILURE = "rcv_stopForVirusScannerFailure:";
  public static final String RCV_DURATION_FAILURE_BORDER = "rcv_durationFailureBorder:";
  public static final String RCV_CPU_USAGE_DELAY = "rcv_cpuUsageDelay:";
  public static final String RCV_FAILURE_DELAY = "rcv_failureDelay:";

  /**
   * RCRC_PREFIX is a prefix of every other rcrc_ key, including the two RC_READ_CONTENT keys
   * below, so a lookup with it matches whichever of those entries the set yields first rather than
   * one setting.
   */
  public static final String RCRC_PREFIX = "rcrc_";
  public static final String RCRC_READ_STATISTICS_PERIOD = "rcrc_readStatisticsPeriod:";
  public static final String RCRC_LOG_INFO = "rcrc_logInfo:";
  public static final String RCRC_BYTES_PER_CPU_PERCENTAGE = "rcrc_bytesPerCpuPercentage:";
  public static final String RCRC_REDUCE_READ_BORDER_PERCENTAGE = "rcrc_reduceReadBorderPercentage:";
  public static final String RCRC_ADAPT_CPU_BORDER_PERCENTAGE = "rcrc_adaptCpuBorderPercentage:";
  public static final String RCRC_CPU_USAGE_BORDER_PER_CORE = "rcrc_cpuUsageBorderPerCore:";
  public static final String RCRC_PERCENTAGE_OF_MEAN = "rcrc_percentageOfMean:";
  public static final String RCRC_MIN_INITIAL_REDUCT_PERC = "rcrc_minInitialReductPerc:";
  public static final String RCRC_MIN_INCREASE_REDUCT_PERC = "rcrc_minIncreaseReductPerc:";
  public static final String RCRC_MIN_REDUCE_REDUCT_PERC = "rcrc_minReduceReductPerc:";
  public static final String RCRC_ADD_REDUCE_REDUCT_PERC = "rcrc_addReduceReductPerc:";
  public static final String RCRC_MIN_SMALL_MOD_REDUCT_PERC = "rcrc_minSmallModReductPerc:";
  public static final String RCRC_ADD_SMALL_REDUCE_REDUCT_PERC = "rcrc_addSmallReduceReductPerc:";
  public static final String RCRC_ADD_NON_MAX_ACC_MOD_PERC = "rcrc_addNonMaxAccModPerc:";
  public static final String RCRC_VARIANT = "rcrc_variant:";
  public static final String RCRC_WEIGHT_FACTOR = "rcrc_weightFactor:";
  public static final String RCRC_ERROR_REDUCTION_FACTOR = "rcrc_errorReductionFactor:";
  public static final String RCRC_INCREASE_FACTOR_1 = "rcrc_increaseFactor1:";
  public static final String RCRC_INCREASE_FACTOR_2 = "rcrc_increaseFactor2:";
  public static final String RCRC_INCREASE_FACTOR_3 = "rcrc_increaseFactor3:";
  public static final String RCRC_INCREASE_FACTOR_4 = "rcrc_increaseFactor4:";
  public static final String RCRC_REDUCE_FACTOR_1 = "rcrc_reduceFactor1:";
  public static final String RCRC_REDUCE_FACTOR_2 = "rcrc_reduceFactor2:";
  public static final String RCRC_ADAPT_FACTOR_1 = "rcrc_adaptFactor1:";
  public static final String RCRC_ADAPT_FACTOR_2 = "rcrc_adaptFactor2:";
  public static final String RCRC_ADAPT_FACTOR_3 = "rcrc_adaptFactor3:";

  /**
   * These two carry the rcrc_ prefix despite their RC_ names, so they fall inside any RCRC_PREFIX
   * match.
   */
  public static final String RC_READ_CONTENT_STOP = "rcrc_readContentStop:";
  public static final String RC_READ_CONTENT_TEST = "rcrc_readContentTest:";

  public static final String GENERAL_CLEANUP_STOP = "generalCleanupStop:";
  
  public static final String DP_DETAILED_PROFILING_CMIS = "dp_detailedProfilingCmis:";
  public static final String DP_DETAILED_PROFILING_CMIS_BORDER = "dp_detailedProfilingCmisBorder:";
  public static final String DP_DETAILED_PROFILING_CMIS_BORDER_OP = "dp_detailedProfilingCmisBorderOp:";
  public static final String DP_DETAILED_PROFILING_CMIS_STACKTRACE = "dp_detailedProfilingCmisStacktrace:";
  public static final String DP_DETAILED_PROFILING_MONGO = "dp_detailedProfilingMongo:";
  public static final String DP_DETAILED_PROFILING_MONGO_BORDER = "dp_detailedProfilingMongoBorder:";
  public static final String DP_DETAILED_PROFILING_MONGO_STACKTRACE = "dp_detailedProfilingMongoStacktrace:";

  public static final String BI_SYNC_INDEXING_STOP = "bi_syncIndexingStop:";
  public static final String BI_SYNC_INDEXING_SLEEP = "bi_syncIndexingSleep:";

  public static final String WA_MAX_DELAY = "wa_maxDelay:";
  public static final String WA_MIN_DELAY = "wa_minDelay:";
  public static final String WA_SLOPE = "wa_slope:";
  public static final String WA_CONST = "wa_const:";
  public static final String WA_CHECK_TIME = "wa_checkTime:";
  public static final String WA_BASIC_DELAY = "wa_basicDelay:";
  public static final String WA_NO_BASIC_DELAY = "wa_noBasicDelay:";
  public static final String WA_LOG_LAGS = "wa_logLags:";
  /**
   * Like RC_ACCOUNT_FACTOR these end in an underscore, so an entry "wa_delayedRepo_r1:5" yields
   * "r1:5".
   */
  public static final String WA_DELAYED_REPO = "wa_delayedRepo_";
  public static final String WA_MASS_OP_DELAYED_REPO = "wa_massOpDelayedRepo_";

  public static final String AUDIT_LOG_BORDER = "auditLogBorder:";
  public static final String AUDIT_LOG_SYNC = "auditLogSync:";
  public static final String AUDIT_LOG_THREADS = "auditLogThreads:";

  public static final String MASS_OP_BORDER = "massOpBorder:";
  public static final String MASS_OP_DELAY = "massOpDelay:";

  public static final String DISABLE_NON_RECUSIVE_TREE_TRAVERSAL = "disableNonRecursiveTreeTraversal:";

  public static final String BLOCK_WRITE_REPO_ENABLED = "blockWriteRepoEnabled:";
  public static final String BLOCK_WRITE_REPO = "blockWriteRepo:";

  public static final String WRITE_DELAY_ENABLED = "enableWriteDelay:";
  public static final String WRITE_DELAY_MAX_WRITES = "writeDelayMaxNumberOfWrites:";
  
  public static final String ENABLE_VIRUS_CONSTRAINED_EX = "enableVirusConstrainedEx:";

  public static final String NDD_STOP = "ndd_stop:";
  public static final String NDD_DELETE_DELAY = "ndd_deleteDelay:";

  public static final String VER_MAX_NUM = "ver_maxNum:";
  public static final String VER_MAX_NUM_ACCOUNT = "ver_maxNumAccount_";
  
  public static final String UCT_URL_CHECK_TIME_STOP = "uct_urlCheckTimeStop:";
  public static final String UCT_URL = "uct_url:";
  public static final String UCT_HTTP_PROXY_HOST = "uct_httpProxyHost:";
  public static final String UCT_HTTP_PROXY_PORT = "uct_httpProxyPort:";
  public static final String UCT_RUN_LOCAL = "uct_runLocal:";
  
  public static final String CF_OBJECT_STORE_DISABLED = "cf_objectStoreDisabled:";
  public static final String CF_METERING_BATCH_DELAY = "cf_meteringBatchDelay:";
  public static final String CF_METERING_BATCH_SIZE = "cf_meteringBatchSize:";

  public static final String ARCHIVE_LINK_UPGRADE_DELAY = "archiveLinkUpgradeDelay:";
  public static final String ARCHIVE_LINK_UPGRADE_TEST_MODE = "archiveLinkUpgradeTestMode:";
  public static final String ARCHIVE_LINK_TEST_PREFIX = "archiveLinkUpgradeTestPrefix:";
  public static final String ARCHIVE_LINK_TEST_REPLACE_PREFIX = "archiveLinkUpgradeTestReplacePrefix:";

  public static final String MAX_NUM_CONTENT_CHANGES = "maxNumContentChanges:";

  public static final String CHECK_PARTITION_SIZE_ENABLED = "checkPartitionSizeEnabled:";

  public static final String TEST_WRITE_TO_MAJORITY_STOP = "testWriteToMajorityStop:";

  public static final String ALLOW_APPEND_CONTENT = "allowAppendContent:";

  public static final String SDR_DISABLED = "sdr_disabled:";

  public static final String MULTI_DC_DISABLED = "multi_dc_disabled:";

  public static final String TRANSFER = "transfer:";
  
  // cache
  private static GeneralSystemInfo generalSystemInfoCache = null;

  /**
   * @return list of all general sys info strings
   */
  public static Set<String> getGeneralStringsFromCache() {
    // Null here means no snapshot is installed; otherwise the result is exactly what
    // getGeneralStrings returns.
    GeneralSystemInfo tmp = getGeneralSystemInfoFromCache();
    if (tmp == null) {
      return null; // general sys info not available
    }
    return tmp.getGeneralStrings();
  }

  /**
   * @param prefix
   *          entry identification
   * @return String (suffix) or null
   */

  public static String getGeneralStringFromCache(final String prefix) {
    // Scans the set in its iteration order and returns the suffix of the first entry beginning
    // with prefix, so when two entries share a prefix, which one wins depends on the set; null
    // entries are skipped. With entry "massOpDelay:500" and prefix MASS_OP_DELAY the result is
    // "500"; an entry equal to the key alone gives "", and no match, no snapshot or a null set
    // gives null. prefix must be non-null once a non-null entry is reached, since startsWith then
    // throws NullPointerException.
    GeneralSystemInfo tmp = getGeneralSystemInfoFromCache();
    if (tmp != null && tmp.getGeneralStrings() != null) {
      for (String generalString : tmp.getGeneralStrings()) {
        if (generalString != null && generalString.startsWith(prefix)) {
          // access found
          return generalString.substring(prefix.length(), generalString.length());
        }
      }
    }
    return null; // prefix not found
  }

  /**
   * get set of general sys info matching prefix
   *
   * @param prefix
   * @return set of strings
   */
  public static Set<String> getGeneralStringsFromCache(final String prefix) {
    // Same null rule as the no-argument variant; the filtering by prefix is done by
    // GeneralSystemInfo.getGeneralStrings(prefix).
    GeneralSystemInfo tmp = getGeneralSystemInfoFromCache();
    if (tmp == null) {
      return null; // general sys info not available
    }
    return tmp.getGeneralStrings(prefix);
  }

  /**
   * @return configured virus scanner timeout (default 60)
   */
  public static long getVirusScannerTimeout() {

    // Default used when there is no snapshot or no entry, and when the entry cannot be parsed;
    // configuredDelay is overwritten only after parseLong succeeds.
    long configuredDelay = 60;
    try {
      String timeoutString = getGeneralStringFromCache(VIRUS_SCANNER_TIMEOUT);
      if (timeoutString != null) {
        // The suffix is not trimmed: "virusScannerTimeout: 90" yields " 90", which parseLong
        // rejects, so the error is logged and 60 is returned. Zero and negative values parse and
        // are passed on unchanged.
        configuredDelay = Long.parseLong(timeoutString);
      }
    } catch (Exception e) {
      // Catching Exception keeps a bad setting from failing the caller; the failure is only
      // logged.
      AbstractTracer.logError(logger, "error fetching virus scanner timeout", e, null, null);
    }
    return configuredDelay;
  }

  /** set general system info to cache
   * @param newGeneralSysInfo
   */
  public static void setGeneralSystemInfoCache(final GeneralSystemInfo newGeneralSysInfo) {
    synchronized (generalSysInfoSync) {
      // Replaces the whole snapshot at once; passing null clears it, after which every lookup
      // behaves as if nothing was configured.
      generalSystemInfoCache = newGeneralSysInfo;
    }
  }

  /**
   * get GeneralSysInfo from internal cache
   *
   * @return GeneralSysInfo
   */
  public static GeneralSystemInfo getGeneralSystemInfoFromCache() {
    // Reads the field once into a local so that the null check and the return see the same
    // snapshot even if a setter runs in between.
    GeneralSystemInfo tmp = generalSystemInfoCache;
    if (tmp != null) {
      return tmp;
    }
    // Reached only when no snapshot was seen; re-reading under the lock observes a value set by
    // setGeneralSystemInfoCache on another thread, though the result may still be null.
    synchronized (generalSysInfoSync) {
      return generalSystemInfoCache;
    }
  }

  /**
   * determines if a config string is allowed
   * <b>The following settings must not be changed with pure database manipulation</b>
   * <li>ftEngine:
   * <li>ftInMime:
   * <li>ftInPatMime:
   * <li>ftExMime:
   * <li>ftExPatMime:
   * <li>contentRemovalDelay:
   *
   * @param generalString
   * @return true (e.g. unrelated setting) or false
   */
  public static boolean isAllowedForDirectManipulation(final String generalString) {
    final String testString = generalString;
    // Null, empty and whitespace-only strings are rejected, e.g. "  " returns false.
    if (testString == null || testString.trim().isEmpty()) {
      return false; // not expected
    }

    // Only these six keys are protected; any other string, including unknown keys such as
    // "virus:on", returns true, while "ftEngine:x" or "contentRemovalDelay:10" returns false.
    if (generalString.startsWith(FULL_TEXT_ENGINE)
        || generalString.startsWith(FULL_TEXT_INCLUDE_MIME)
        || generalString.startsWith(FULL_TEXT_INCLUDE_PATTERN_MIME)
        || generalString.startsWith(FULL_TEXT_EXCLUDE_MIME)
        || generalString.startsWith(FULL_TEXT_EXCLUDE_PATTERN_MIME)
        || generalString.startsWith(CONTENT_REMOVAL_DELAY)) {
      return false;
    }
    return true;
  }

}
