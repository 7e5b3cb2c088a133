/*
 * Watches an external virus scanner and restarts it when it seems stuck at high CPU or stops
 * detecting a test sample. Each public check takes a timestamp and adds a sample to the head of a
 * static list, so the newest entry comes first. It then walks that list from newest to oldest to
 * test whether the condition has held for longer than a configured duration. A restart clears both
 * lists, so history rebuilds from empty. Thresholds and delays come from EcmConfig strings in
 * minutes, with defaults used when they are absent; non-null test fields replace the real
 * measurements.
 */
package com.sap.ecm.gateway.commons.resourcecontrol;

import com.sap.ecm.gateway.commons.mongobasic.ConstDbsAndCollections;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtilsCommands;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.server.internal.EcmVirusHelper;
import com.sap.ecm.server.internal.EcmVirusInfectionException;
import com.sap.ecm.server.internal.impl.EcmVirusHelperImpl;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;

public class EcmResourceControlVirusScanner {
  private static Logger logger = Logger.getLogger(EcmResourceControlVirusScanner.class);

  /**
   * Entries are kept for their border duration plus this margin, so the oldest sample needed to
   * span the border survives cleanup; with the one-hour low border, CPU entries older than 70
   * minutes are dropped.
   */
  private static long durationBuffer = 1000*60*10;	//ten minutes //remove the entries that are older than durationLowBorder/FailureBorder+durationBuffer 
  private static long durationHighBorderDefault = 1000*60*10; //ten minutes
  private static long durationLowBorderDefault = 1000*60*60; 	//one hour
  private static long durationFailureBorderDefault = 1000*60*10;	//ten minutes
  private static int highBorderDefault = 70;
  private static int lowBorderDefault = 50;

  /**
   * When non-null, these replace the CPU count, the CPU usage and the scanner probe, so tests can
   * drive both checks without real processes.
   */
  private static Integer testNumOfCpus = null;
  private static Integer testCpuUsage = null;
  private static Boolean testVirusScannerRunning = null;
  /**
   * Both lists are appended with addFirst and trimmed from the tail, which keeps them ordered
   * newest first as long as callers pass non-decreasing times.
   */
  private static LinkedList<CpuUsageEntry> cpuUsageList = new LinkedList<CpuUsageEntry>();
  private static LinkedList<VirusFailureEntry> virusFailureList = new LinkedList<VirusFailureEntry>();

  /**
   * Returns true only when this call triggered a restart; an IOException from the restart is
   * rethrown unchecked as CmisRuntimeException.
   */
  public static boolean checkVirusScannerFailure(long currentTime) {
    logInfo("EcmResourceControlVirusScanner - checkFailure: check virus scanner failure start");
    try {
      if (!isActiveForFailure()) {
        return false;
      }

      // skip the check while the newest entry is younger than the configured delay
      long failureDelay = getFailureDelay();
      if (!virusFailureList.isEmpty()) {
        // With the default delay of 0 every call takes a sample; with a 5-minute delay, a call 3
        // minutes after the newest sample returns false without probing.
        if ((currentTime - virusFailureList.getFirst().getTime()) < failureDelay) {
          return false;
        }
      }

      boolean isVirusScannerRunning = checkIfVirusScannerRunning();
      logInfo("EcmResourceControlVirusScanner: scanner running - checkFailure: " + isVirusScannerRunning);

      VirusFailureEntry newEntry = new VirusFailureEntry(currentTime, isVirusScannerRunning);
      logInfo("EcmResourceControlVirusScanner: VirusFailureEntry - checkFailure: " + newEntry);
      virusFailureList.addFirst(newEntry);

      // The new sample is added first, so the decision includes the current probe.
      boolean doRestart = checkRestartVirusFailure(currentTime, getDurationForFailureBorder());
      if (doRestart) {
        logInfo("EcmResourceControlVirusScanner - checkFailure: restart because virus scanner not running");
        restartVirusScanner();
      }
      // After a restart the list is already empty and this loop does nothing.
      cleanupFailureList(currentTime);
      logInfo("EcmResourceControlVirusScanner - checkFailure: check virus scanner failure stop");
      return doRestart;
    } catch (IOException e) {
      throw new CmisRuntimeException(e.getMessage(), e);
    }
  }

  public static boolean checkCpuUsage(long currentTime) {
    logInfo("EcmResourceControlVirusScanner - checkCpuUsage: check virus scanner cpu usage startet");
    try {
      if (!isActiveForCpu()) {
        return false;
      }

      // skip the check while the newest entry is younger than the configured delay
      long cpuUsageDelay = getCpuUsageDelay();
      if (!cpuUsageList.isEmpty()) {
        if ((currentTime - cpuUsageList.getFirst().getTime()) < cpuUsageDelay) {
          return false;
        }
      }

      int scannerCpuUsage = getCpuUsage("ds_am");
      CpuUsageEntry newEntry = new CpuUsageEntry(currentTime, scannerCpuUsage);
      logInfo("EcmResourceControlVirusScanner - checkCpuUsage: usageEntry: " + newEntry);
      cpuUsageList.addFirst(newEntry);

      int numOfCpus = getNumberOfCpus();
      logInfo("EcmResourceControlVirusScanner - checkCpuUsage: number of cpus - checkCpuUsage: " + numOfCpus);
      // The border is scaled by the CPU count: with 4 CPUs and a high border of 70 it is 280.
      int border = numOfCpus*getHighBorder(); 
      boolean doRestart = checkRestartCpuUsage(currentTime, border, getDurationForHighBorder());
      if (doRestart) {
        logInfo("EcmResourceControlVirusScanner - checkCpuUsage: restart because of high border");
      }
      // The low border is tried only when the high one did not fire; by default it uses a lower
      // level (50 per CPU) held for longer (one hour instead of ten minutes).
      if (!doRestart) {
        border = numOfCpus*getLowBorder();
        doRestart = checkRestartCpuUsage(currentTime, border, getDurationForLowBorder());
        if (doRestart) {
          logInfo("EcmResourceControlVirusScanner - checkCpuUsage: restart because of low border");
        }
      }

      if (doRestart) {
        restartVirusScanner();
      }
      cleanupUsageList(currentTime);
      logInfo("EcmResourceControlVirusScanner - checkCpuUsage: check virus scanner cpu usage stopped");
      return doRestart;
    } catch (IOException e) {
      throw new CmisRuntimeException(e.getMessage(), e);      
    }
  }

  private static void logInfo(String message, Object info) {
    logInfo(message+info);
  }

  private static void logInfo(String message) {
    Tracer.logInfo(logger, message);
  }

  // remove old cpu entries from usage list
  private static void cleanupUsageList(long currentTime) {
    // Scanning stops at the first entry inside the window, because every entry nearer the head is
    // newer.
    while (!cpuUsageList.isEmpty()) {
      CpuUsageEntry lastEntry = cpuUsageList.getLast();
      long diff = currentTime - lastEntry.getTime();
      if (diff <= getDurationForLowBorder()+durationBuffer) {
        break;
      }
      cpuUsageList.removeLast();
    }
  }

  // remove old failure entries from failure list
  private static void cleanupFailureList(long currentTime) {
    while (!virusFailureList.isEmpty()) {
      VirusFailureEntry lastEntry = virusFailureList.getLast();
      long diff = currentTime - lastEntry.getTime();
      if (diff <= getDurationForFailureBorder()+durationBuffer) {
        break;
      }
      virusFailureList.removeLast();
    }
  }

  /**
   * The restart command runs only outside local and Cloud Foundry runtimes; success is judged by
   * an output line containing both expected fragments. The lists are cleared in every case, so
   * sampling starts over after any restart attempt.
   */
  private static void restartVirusScanner() throws IOException {
    if (!EcmConfig.runsLocal() && !ConstDbsAndCollections.isCloudFoundryRuntime()) {
      List<String> commandResult = EcmUtilsCommands.executeCommand("sudo", "/etc/init.d/ds_agent", "restart");
      boolean restartSuccessfull = false;
      for (String next: commandResult) {
        if (next.contains("Starting ds_agent") && next.contains("done")) {
          restartSuccessfull = true;
          break;
        }
      }

      if (restartSuccessfull) {
        Tracer.logError(logger, "virus scanner restarted", null, null, null);
      } else {
        Tracer.logError(logger, "virus scanner restart failed", null, null, null);
      }
    }
    cpuUsageList.clear();
    virusFailureList.clear();
  }

  /**
   * Walks samples newest to oldest: any sample below the border ends the walk with false, and the
   * first sample older than durationBorder gives true. Example: border 280, duration 10 minutes,
   * samples 300 at t, 290 at t-5 and 285 at t-11 give true at the third. If no sample is old
   * enough yet, the result is false.
   */
  private static boolean checkRestartCpuUsage(long currentTime, int cpuBorder, long durationBorder) {
    if (logger.isInfoEnabled()) {
      logInfo("Current Time: " + new Date(currentTime) + " - cpuBorder: " + cpuBorder + " - durationBorder: " + durationBorder+"\ncpuUsageList: ", cpuUsageList);
    }
    for (CpuUsageEntry nextCpuUsageEntry: cpuUsageList) {
      int nextCpuUsage = nextCpuUsageEntry.getCpuUsage();
      if (nextCpuUsage < cpuBorder) {
        return false;
      }

      long nextTime = nextCpuUsageEntry.getTime();
      if ((currentTime - nextTime) > durationBorder) {
        return true;
      }
    }

    return false;
  }

  /**
   * A scanner that works rejects the sample bytes with EcmVirusInfectionException, so that
   * exception means it is running. Any other exception, a scan that returns normally, or a missing
   * sample counts as not running.
   */
  private static boolean checkIfVirusScannerRunning() {
    if (testVirusScannerRunning != null) {
      return testVirusScannerRunning;
    }

    try {
      if (EcmVirusHelperImpl.VIRUS_EICAR != null) {
        EcmVirusHelper virusHelper = EcmVirusHelperImpl.getInstance();
        EcmContext adminContextWithCounter = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        virusHelper.scanBytes(EcmVirusHelperImpl.VIRUS_EICAR, EcmVirusHelperImpl.VIRUS_EICAR.length, "unknownRepo", "unknownName", 1l, adminContextWithCounter);
      } else {
        Tracer.logWarning(logger, "example virus not available", null, null, null);
      }
    } catch (Exception e) {
      if (e instanceof EcmVirusInfectionException) {
        return true;
      }
      Tracer.logError(logger, "virus scanner not running", e, null, null);
      return false;
    }

    Tracer.logError(logger, "virus scanner not running", null, null, null);
    return false;
  }

  /**
   * Same walk as the CPU check: any newer running entry gives false, and a non-running entry older
   * than durationBorder gives true when all newer entries were also failing.
   */
  private static boolean checkRestartVirusFailure(long currentTime, long durationBorder) {
    if (logger.isInfoEnabled()) {
      logInfo("Current Time: " + new Date(currentTime) + " - durationBorder: " + durationBorder + "\nvirusFailureList: ", virusFailureList);
    }
    for (VirusFailureEntry nextEntry: virusFailureList) {
      if (nextEntry.isRunning()) {
        return false;
      }

      long nextTime = nextEntry.getTime();
      if ((currentTime - nextTime) > durationBorder) {
        return true;
      }
    }

    return false;
  }

  /**
   * Test override first; otherwise asks EcmUtilsCommands, which may throw IOException.
   */
  public static int getNumberOfCpus() throws IOException {
    if (testNumOfCpus != null) {
      return testNumOfCpus;
    }

    return EcmUtilsCommands.getNumOfCpus();    
  }

  public static int getCpuUsage(String processName) throws IOException {
    if (testCpuUsage != null) {
      return testCpuUsage;
    }

    return EcmUtilsCommands.getCpuUsageOfProcess(processName);    
  }

  /**
   * Each check runs only when EcmConfig reports its own enabling entry, so the two checks are
   * switched separately.
   */
  private static boolean isActiveForCpu() {
    return EcmConfig.containsNotGeneralString("rcv_stopForVirusScannerCpu:enabled");
  }

  private static boolean isActiveForFailure() {
    return EcmConfig.containsNotGeneralString("rcv_stopForVirusScannerFailure:enabled");
  }

  /**
   * Configured values are minutes converted to milliseconds, so "15" becomes 900000. A non-numeric
   * value throws NumberFormatException, which the IOException handlers do not catch.
   */
  private static long getDurationForHighBorder() {
    String value = EcmConfig.getFirstGeneralString("rcv_durationHighBorder:");
    if (value == null) {
      return durationHighBorderDefault;
    }

    return Long.parseLong(value) * 1000 * 60;
  }

  private static long getDurationForLowBorder() {
    String value = EcmConfig.getFirstGeneralString("rcv_durationLowBorder:");
    if (value == null) {
      return durationLowBorderDefault;
    }
    return Long.parseLong(value) * 1000 * 60;
  }

  private static int getHighBorder() {
    String value = EcmConfig.getFirstGeneralString("rcv_highBorder:");
    if (value == null) {
      return highBorderDefault;
    }
    return Integer.parseInt(value);
  }

  private static int getLowBorder() {
    String value = EcmConfig.getFirstGeneralString("rcv_lowBorder:");
    if (value == null) {
      return lowBorderDefault;
    }
    return Integer.parseInt(value);
  }

  private static long getDurationForFailureBorder() {
    String value = EcmConfig.getFirstGeneralString("rcv_durationFailureBorder:");
    if (value == null) {
      return durationFailureBorderDefault;
    }
    return Long.parseLong(value)*1000*60;
  }

  /**
   * Both delays default to 0, which means no throttling between samples.
   */
  private static long getCpuUsageDelay() {
    String value = EcmConfig.getFirstGeneralString("rcv_cpuUsageDelay:");
    if (value == null) {
      return 0;
    }
    return Long.parseLong(value)*1000*60;
  }

  private static long getFailureDelay() {
    String value = EcmConfig.getFirstGeneralString("rcv_failureDelay:");
    if (value == null) {
      return 0;
    }
    return Long.parseLong(value)*1000*60;
  }

  public static void setTestNumOfCpus(Integer testNumOfCpus) {
    EcmResourceControlVirusScanner.testNumOfCpus = testNumOfCpus;
  }

  public static void setTestCpuUsage(Integer testCpuUsage) {
    EcmResourceControlVirusScanner.testCpuUsage = testCpuUsage;
  }

  /**
   * Resets test overrides and history so one test's state does not leak into the next.
   */
  public static void cleanup() {
    testNumOfCpus = null;
    testCpuUsage = null;
    testVirusScannerRunning = null;
    cpuUsageList.clear();
    virusFailureList.clear();
  }

  /**
   * Returns the live list, so callers see and can change the scanner's state directly.
   */
  public static LinkedList<CpuUsageEntry> getCpuUsageList() {
    return cpuUsageList;
  }

  public static void setTestVirusScannerRunning(Boolean testVirusScannerRunning) {
    EcmResourceControlVirusScanner.testVirusScannerRunning = testVirusScannerRunning;
  }

  public static LinkedList<VirusFailureEntry> getVirusFailureList() {
    return virusFailureList;
  }
}
