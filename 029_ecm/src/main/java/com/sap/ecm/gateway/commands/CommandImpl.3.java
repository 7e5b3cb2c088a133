package com.sap.ecm.gateway.commands;
import com.mongodb.CommandResult;
import com.sap.ecm.gateway.api.wrapper.MongoServiceCommandWrapper;
import com.sap.ecm.gateway.commons.util.EcmPair;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.mongo.accessors.HttpServerTimeCheck;
import com.sap.ecm.gateway.mongo.repository.EcmMongoDbSynchronizer;
import com.sap.ecm.gateway.mongo.repository.EcmServerTimeSynchronizer;
import com.sap.ecm.gateway.mongo.repository.MongoDbServerTimeCollection;
import com.sap.ecm.server.internal.EcmServerTime;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import org.apache.log4j.Logger;

/**
 * Console commands: each reads its arguments from the interpreter, writes an audit entry, then
 * hands off to the Mongo service wrapper or the time synchronizers and prints the result.
 */
public class CommandImpl {
  public static Logger logger = Logger.getLogger(CommandImpl.class);
  public static final String ERROR;

  public void _ecmCreateData(EcmCommandInterpreter intr) {
    try {
      String repositoryId = null;
      String tenantId = null;
      String treeDeep = null;
      String numberOfBranches = null;
      String numberOfDocuments = null;
      String rootFolderName = null;
      String contentSize = null;
      String upperContentSize = null;
      String sampleFolder = null;
      String type = null;
      int numOfThreads = 1;
      boolean retryIfFailed = false;
      String docTagValueDist = null;

      // Flags are read as flag/value pairs: each recognised flag consumes the next argument as its
      // value. An unknown flag throws, and the outer catch prints the message, so no data is
      // created.
      for (String argument = intr.nextArgument(); argument != null; argument = intr.nextArgument()) {
        if (argument.equals("-r")) {
          repositoryId = intr.nextArgument();
        }
        else if (argument.equals("-t")) {
          tenantId = intr.nextArgument();
        }
        else if (argument.equals("-td")) {
          treeDeep = intr.nextArgument();
        }
        else if (argument.equals("-nb")) {
          numberOfBranches = intr.nextArgument();
        }
        else if (argument.equals("-nd")) {
          numberOfDocuments = intr.nextArgument();
        }
        else if (argument.equals("-rn")) {
          rootFolderName = intr.nextArgument();
        }
        else if (argument.equals("-sz")) {
          contentSize = intr.nextArgument();
        }
        else if (argument.equals("-su")) {
          upperContentSize = intr.nextArgument();
        }
        else if (argument.equals("-fs")) {
          sampleFolder = intr.nextArgument();
        }
        else if (argument.equals("-tp")) {
          type = intr.nextArgument();
        }
        else if (argument.equals("-nt")) {
          // A missing or non-numeric thread count throws NumberFormatException here. The outer
          // catch reports it before any generator starts.
          numOfThreads = Integer.parseInt(intr.nextArgument());
        }
        else if (argument.equals("-rf")) {
          retryIfFailed  = Boolean.parseBoolean(intr.nextArgument());
        }
        else if (argument.equals("-dvd")) {
            docTagValueDist  = intr.nextArgument();
          }
        else {
          throw new IllegalArgumentException("wrong argument: " + argument);
        }
      }

      // Without -rn a timestamped name is used, so repeated runs do not reuse the same root
      // folder.
      if (rootFolderName == null) {
        rootFolderName = "TestDataFolder" + System.currentTimeMillis();
      }

      String auditMessage = null;
      // Audit failures are only logged. The command goes on even when the audit entry could not be
      // written.
      try {
        auditMessage = "_ecmCreateData - repositoryId: " + repositoryId + " - tenantId: " + tenantId;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch(Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      // one generator thread per requested thread, each with its own root folder
      List<ParallelDataGenerator> dataGeneratorList = new ArrayList<ParallelDataGenerator>();
      // A thread count of zero or less creates no generators, and the command still reports
      // "Done".
      for(int i = 0; i < numOfThreads; i++) {
        // Each generator gets a distinct folder by index. For example, -rn Docs -nt 3 gives
        // Docs_0, Docs_1 and Docs_2.
        String testFolderName = rootFolderName + "_" + i;
        ParallelDataGenerator dataGenerator =
          new ParallelDataGenerator(repositoryId, tenantId, treeDeep, numberOfBranches, numberOfDocuments, testFolderName, contentSize,
                 upperContentSize, sampleFolder, type, retryIfFailed, docTagValueDist);
        dataGeneratorList.add(dataGenerator);
      }

      // All generators are built before any is started, so a failing constructor aborts the
      // command before any thread runs.
      for(ParallelDataGenerator dataGenerator : dataGeneratorList) {
        dataGenerator.start();
        // Starts are staggered by one second. With 4 threads the last one starts about 3 seconds
        // after the first.
        EcmUtils.sleep(1000L);
      }

      // Waits in list order, polling every 5 seconds. The command returns only after every
      // generator reports finished, so a generator that never finishes blocks the console.
      for(ParallelDataGenerator dataGenerator : dataGeneratorList) {
        while(!dataGenerator.isFinished()) {
          EcmUtils.sleep(5000L);
        }
      }

      for(ParallelDataGenerator dataGenerator : dataGeneratorList) {
        dataGenerator.getExecption();
      }

      intr.println("Done: Testdata created");
    }
    catch(Exception e) {

      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }

  public void _ecmCreateRepTenData(EcmCommandInterpreter intr) {
    try {
      String account = null;
      String prefixUniqueRepName = null;
      Integer numOfReps = null;
      String prefixTenants = null;
      Integer numOfTenants = null;
      Integer treeDepth = null;
      Integer numOfBranches = null;
      Integer numOfDocs = null;
      String rootfolderName = null;

      // Numeric flags go through new Integer, so a non-numeric value throws NumberFormatException
      // and is reported by the outer catch. Flags that are not given stay null and are passed on
      // as null.
      for (String argument = intr.nextArgument(); argument != null; argument = intr.nextArgument()) {
        if (argument.equals("-ac")) {
          account = intr.nextArgument();
        }
        else if (argument.equals("-pu")) {
          prefixUniqueRepName = intr.nextArgument();
        }
        else if (argument.equals("-nr")) {
          numOfReps = new Integer(intr.nextArgument());
        }
        else if (argument.equals("-pt")) {
          prefixTenants = intr.nextArgument();
        }
        else if (argument.equals("-nt")) {
          numOfTenants = new Integer(intr.nextArgument());
        }
        else if (argument.equals("-td")) {
          treeDepth = new Integer(intr.nextArgument());
        }
        else if (argument.equals("-nb")) {
          numOfBranches = new Integer(intr.nextArgument());
        }
        else if (argument.equals("-nd")) {
            numOfDocs = new Integer(intr.nextArgument());
        }
        else if (argument.equals("-rn")) {
          rootfolderName = intr.nextArgument();
        }
        else {
          throw new IllegalArgumentException("wrong argument: " + argument);
        }
      }

      String auditMessage = null;
      try {
        auditMessage = "_ecmCreateRepTenData - account: " + account + " - prefixUniqueRepName: " + prefixUniqueRepName +
          " - numOfReps: " + numOfReps + " - prefixTenants: " + prefixTenants + " - numOfTenants: " + numOfTenants;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch(Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      // All collected values, including nulls for omitted flags, are handed on unchanged.
      MongoServiceCommandWrapper.ecmCreateRepTenData(account, prefixUniqueRepName, numOfReps, prefixTenants, numOfTenants,
                                                     treeDepth, numOfBranches, numOfDocs, rootfolderName);
      intr.println("Done: Repositories created");
    }
    catch(Exception e) {

      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }

  public void _ecmExtractZip(EcmCommandInterpreter intr) {
    try {
      // Arguments are positional: repository, tenant, source, target. Any that are missing are
      // null.
      String repositoryId = intr.nextArgument();
      String tenantId = intr.nextArgument();
      String source = intr.nextArgument();
      String target = intr.nextArgument();

      String auditMessage = null;
      try {
        auditMessage = "_ecmExtractZip - repositoryId: " + repositoryId + " - tenantId: " + tenantId + " - source: " + source + " - target: " + target;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch(Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      MongoServiceCommandWrapper.extractZip(repositoryId, tenantId, source, target);
      intr.println("Done");
    }
    catch(IllegalArgumentException e) {
      intr.println(e);
      _ecmHelp(intr);
    }
  }

  public void _ecmCreateZip(EcmCommandInterpreter intr) {
    try {
      // Arguments are positional: repository, tenant, folder, file name.
      String repositoryId = intr.nextArgument();
      String tenantId = intr.nextArgument();
      String folder = intr.nextArgument();
      String filename = intr.nextArgument();

      String auditMessage = null;
      try {
        auditMessage = "_ecmCreateZip - repositoryId: " + repositoryId + " - tenantId: " + tenantId + " - folder: " + folder + " - filename: " + filename;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch(Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      MongoServiceCommandWrapper.createZip(repositoryId, tenantId, folder, filename);
      intr.println("Done");
    }
    catch(IllegalArgumentException e) {
      intr.println(e);
      _ecmHelp(intr);
    }
  }

  public void _ecmCalculateNodeCount(EcmCommandInterpreter intr) {
    try {
      // Groups digits in thousands, so 1234567 prints as "1,234,567" (the separator depends on the
      // default locale).
      DecimalFormat formatter = new DecimalFormat("###,###");

      // Arguments are positional: depth, branches, documents. They are passed on as strings and
      // parsed by the wrapper.
      String treeDeep = intr.nextArgument();
      String numberOfBranches = intr.nextArgument();
      String numberOfDocuments = intr.nextArgument();

      String auditMessage = null;
      try {
        auditMessage = "_ecmCalculateNodeCount - treeDeep: " + treeDeep + " - numberOfBranches: " + numberOfBranches + " - numberOfDocuments: " + numberOfDocuments;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch(Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      long count = MongoServiceCommandWrapper.calculateNumberOfNodes(treeDeep, numberOfBranches, numberOfDocuments);
      intr.println("Number of nodes to create = " + formatter.format(count));

    }
    catch(IllegalArgumentException e) {
      intr.println(e);
      _ecmHelp(intr);
    }
  }

  public void _ecmStatus(EcmCommandInterpreter intr) {
    try {
      String booleanString = intr.nextArgument();

      boolean advanced = false;
      if( booleanString != null) {
        // Only the exact lowercase string "true" turns on advanced output. "TRUE", "yes", a
        // missing argument or any other value all mean false.
        if( Boolean.TRUE.toString().equals(booleanString) ) {
          advanced = true;
        }
      }

      String auditMessage = null;
      try {
        auditMessage = "_ecmStatus - advanced: " + advanced;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch(Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      intr.println("ECM Status\n");

      intr.println("MongoDB Information");

      for(String statusline : MongoServiceCommandWrapper.getEcmStatus(advanced)) {
        intr.println(statusline);
      }
    }
    catch(Exception e) {

      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }

  public void _ecmInternal(EcmCommandInterpreter intr) {
    try {
      String booleanString = intr.nextArgument();

      boolean advanced = false;
      if( booleanString != null) {
        // Same rule as in _ecmStatus: only the exact string "true" enables advanced output.
        if( Boolean.TRUE.toString().equals(booleanString) ) {
          advanced = true;
        }
      }

      String auditMessage = null;
      try {
        auditMessage = "_ecmInternal - advanced: " + advanced;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch(Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      intr.println("ECM Internal Status\n");

      for(String statusline : MongoServiceCommandWrapper.getInternalStatus(advanced)) {
        intr.println(statusline);
      }

    }
    catch(Exception e) {

      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }

  public void _ecmShowErrors (EcmCommandInterpreter intr) {
    try {
      String dateString = intr.nextArgument();

      // A missing date is reported as a ParseException at offset 0 and goes through the same catch
      // as a malformed date.
      if( dateString == null) {
        throw new ParseException("no date value provided", 0);
      }

      // "*" selects everything since a fixed early date
      if( "*".equals(dateString) ) {
        dateString = "01.01.2001_01:01";
      }

      // Expects day.month.year_hour:minute, with day first and a 24-hour clock. The format is
      // lenient by default, so out-of-range fields roll over instead of failing.
      SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy_HH:mm");
      Date dateBefore = sdf.parse(dateString);

      String errorsWarningsInfos  = intr.nextArgument();

      String auditMessage = null;
      try {
        auditMessage = "_ecmShowErrors - dateBefore: " + dateBefore +
        " - errorsWarningsInfos: " + errorsWarningsInfos;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch(Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      // The date is passed as epoch milliseconds in the server's default time zone.
      String errorDescription =  MongoServiceCommandWrapper.showErrorsOrWarnings(dateBefore.getTime(), errorsWarningsInfos);
      intr.println(errorDescription);
    }
    catch(Exception e) {

      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }

  public void _ecmCreateErrors(EcmCommandInterpreter intr) {
    try {
      // Expects a kind argument followed by a count.
      String errorsWarningsInfos  = intr.nextArgument();
      // A missing or non-numeric count throws NumberFormatException here, before the null check
      // below, and is reported by the outer catch.
      Long numOfErrors = Long.parseLong(intr.nextArgument());

      if( errorsWarningsInfos == null || numOfErrors == null ) {
        intr.println(ERROR);
        return;
      }

      String auditMessage = null;
      try {
        auditMessage = "_ecmCreateErrors - errorsWarningsInfos: " + errorsWarningsInfos +
            " - numOfErrors: " + numOfErrors;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch(Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      MongoServiceCommandWrapper.createErrors(errorsWarningsInfos, numOfErrors);
      intr.println("Done: Problems created ");
    }
    catch(Exception e) {

      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }

  public void _ecmGetMostActiveAccounts(EcmCommandInterpreter intr) {
    try {
      // A missing or non-numeric account limit throws NumberFormatException, which the outer catch
      // reports.
      int maxNumOfAccounts = Integer.parseInt(intr.nextArgument());

      String auditMessage = null;
      try {
        auditMessage = "_ecmGetMostActiveAccounts - maxNumOfAccounts: " + maxNumOfAccounts;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch(Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      List<EcmPair<String, Integer>> result = MongoServiceCommandWrapper.getMostActiveAccounts(maxNumOfAccounts);

      intr.println("Most active accounts:");
      // Each pair holds the account first and its thread count second.
      for(EcmPair<String, Integer> ecmPair : result) {
        intr.println("Account: " + ecmPair.getFirst() + " - " + "Threads: " + ecmPair.getSecond());
      }

      intr.println("Done");
    }
    catch(Exception e) {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }

  public void _ecmBackProcesses(EcmCommandInterpreter intr) {
    try {
      String enableStrings  = intr.nextArgument();

      // Only the exact strings "true" and "false" are accepted. Anything else, or no argument,
      // prints the error text and changes nothing.
      boolean enabled = false;
      if( enableStrings == null) {
        intr.println(ERROR);
        return;
      }
      else if( Boolean.TRUE.toString().equals(enableStrings) ) {
        enabled = true;
      }
      else if( Boolean.FALSE.toString().equals(enableStrings) ) {
        enabled = false;
      }
      else {
        intr.println(ERROR);
        return;
      }

      String auditMessage = null;
      try {
        auditMessage = "_ecmBackProcesses - enabled: " + enabled;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch(Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      MongoServiceCommandWrapper.enableBackProcs(enabled);
      intr.println("Done: Background processes enabled/disabled ");
    }
    catch(Exception e) {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }

  public void _ecmBackProcessRun(EcmCommandInterpreter intr) {
    try {
      String process  = intr.nextArgument();

      // A process name is required. Without one, nothing is audited or started.
      if(process == null) {
        intr.println(ERROR);
        return;
      }

      String auditMessage = null;
      try {
        auditMessage = "_ecmBackProcessRun - process: " + process;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch(Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      MongoServiceCommandWrapper.backProcessRun(process);
      intr.println("Done: Background processes started: ");
    }
    catch(Exception e) {

      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }

  public void _ecmBackProcessesAreRunning(EcmCommandInterpreter intr) {
    try {
      // This list is passed in so its contents can be printed when not all background processes
      // are running.
      List<String> failedProcesses = new LinkedList<String>();
      boolean areRunning = MongoServiceCommandWrapper.backProcessesAreRunning(failedProcesses);
      if(areRunning) {
        intr.println("OK: Background processes are running");
      }
      else {
        intr.println("ERROR: Not all background processes are running - failed processes: " + failedProcesses);
      }
    }
    catch(Exception e) {

      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }

  public void _ecmCheckTime(EcmCommandInterpreter intr) {
    try {
      String url = intr.nextArgument();

      String auditMessage = null;
      try {
        auditMessage = "_ecmCheckTime - url: " + url;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch(Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }


      // The URL is optional. Without it, only the cached results below are shown and no new check
      // is made.
      if(url != null) {
        HttpServerTimeCheck checkTime = EcmServerTimeSynchronizer.checkTime(url);
        intr.println("Response of provided URL:");
        intr.println(checkTime.toString());
      }

      intr.println();
      EcmPair<HttpServerTimeCheck, HttpServerTimeCheck> lastTimeChecks = EcmServerTimeSynchronizer.getLastTimeChecks();
      // The first entry of the pair is the last successful check, the second the last attempted
      // one. Either can be null before any check has run.
      HttpServerTimeCheck lastSuccess = lastTimeChecks.getFirst();
      intr.println("Last successfull server check:");
      if(lastSuccess != null) {
        intr.println(lastSuccess.toString());
      }
      else {
        intr.println("no result available");
      }

      intr.println();
      HttpServerTimeCheck lastCall = lastTimeChecks.getSecond();
      intr.println("Last server check:");
      if(lastCall != null) {
        intr.println(lastCall.toString());
      }
      else {
        intr.println("no result available");
      }

      intr.println();
      MongoDbServerTimeCollection lastServerTimeColl = EcmMongoDbSynchronizer.getLastServerTimeColl();
      intr.println("Last Mongo DB checks:");
      if(lastServerTimeColl != null) {
        intr.println(lastServerTimeColl.toString());
      }
      else {
        intr.println("no result available");
      }

      intr.println();
      // Printed last, after all the stored check results it is shown alongside.
      intr.println("!!! IS WRITE ALLOWED? " + EcmServerTime.isWriteAllowed());
    }
    catch(Exception e) {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }

  public void _ecmCheckTimeStop(EcmCommandInterpreter intr) {
    try {
      String auditMessage = null;
      try {
        auditMessage = "_ecmCheckTimeStop";
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch(Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      EcmServerTimeSynchronizer.checkTimeStop();
    }
    catch(Exception e) {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }

  public void _ecmGetMongoServerStatus(EcmCommandInterpreter intr) {
    try {
      String auditMessage = null;
      try {
        auditMessage = "_ecmGetMongoServerStatus - ";
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch(Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      CommandResult severStatus = MongoServiceCommandWrapper.getSeverStatus();

      intr.println(severStatus);
      // Assumes "localTime" in the status document is a Date. Any other type throws
      // ClassCastException, which the catch below reports after the raw status has already been
      // printed.
      Date serverDate = (Date) severStatus.get("localTime");

      intr.println("Date: " + serverDate);

    }
    catch(Exception e) {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }

  public void _ecmTouchAll(EcmCommandInterpreter intr) {
    try {
      String auditMessage = null;
      try {
        auditMessage = "_ecmTouchAll - ";
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch(Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      MongoServiceCommandWrapper.touchAll();

      intr.println("touched");

    }
    catch(Exception e) {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }
}
