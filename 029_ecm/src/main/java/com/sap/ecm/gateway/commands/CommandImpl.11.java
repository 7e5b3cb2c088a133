package com.sap.ecm.gateway.commands;

import com.sap.ecm.gateway.api.wrapper.MongoServiceCommandWrapper;
import com.sap.ecm.gateway.commons.mongo.DeletedRepoEntry;
import com.sap.ecm.gateway.commons.util.EcmUtilsCommands;
import com.sap.ecm.gateway.commons.util.Path;
import com.sap.ecm.gateway.commons.util.Tracer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.apache.log4j.Logger;

public class CommandImpl {

   public static final String ERROR;

   public static Logger logger = Logger.getLogger(CommandImpl.class);

   public void _ecmWriteBlock(EcmCommandInterpreter intr) {
      try {
         String contentDbName = intr.nextArgument();
         if (contentDbName == null) {
            intr.println(ERROR);
            return;
         }
         String timeToWaitString = intr.nextArgument();
         Integer timeToWait = null;
         if (timeToWaitString == null) {
            intr.println(ERROR);
            return;
         }
         timeToWait = new Integer(timeToWaitString);

         String auditMessage = null;
         try{
         	auditMessage = "_ecmWriteBlock - contentDbName: " + contentDbName + " - timeToWait: " + timeToWait;

         	MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
         }catch(Exception e){
         	Tracer.logError(logger, auditMessage, e, null, null);
         }

         boolean success = MongoServiceCommandWrapper.writeBlockDb(contentDbName, timeToWait);
         if (success) {
            intr.println("Done: data base blocked");
         } else {
            intr.println("ERROR: blocking currently not possible");
         }
      } catch (Exception e) {
         logException(e, intr);
         intr.println("An error occured: " + e.getMessage());
      }
   }

   public void _ecmWriteBlockList(EcmCommandInterpreter intr) {
      try {
         String auditMessage = null;
         try{
         	auditMessage = "_ecmWriteBlockList - ";

         	MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
         }catch(Exception e){
         	Tracer.logError(logger, auditMessage, e, null, null);
         }

         List<String> blockedDbs = MongoServiceCommandWrapper.writeBlockList();
         intr.println("Blocked data bases:");
         for (String nextDb : blockedDbs) {
            intr.println("    " + nextDb);
         }
      } catch (Exception e) {
         logException(e, intr);
         intr.println("An error occured: " + e.getMessage());
      }
   }

   public void _ecmWriteUnblock(EcmCommandInterpreter intr) {
      try {
         String contentDbName = intr.nextArgument();
         if (contentDbName == null) {
            intr.println(ERROR);
            return;
         }
         String auditMessage = null;
         try{
         	auditMessage = "_ecmWriteUnblock - contentDbName: " + contentDbName;

         	MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
         }catch(Exception e){
         	Tracer.logError(logger, auditMessage, e, null, null);
         }

         MongoServiceCommandWrapper.writeUnblockDb(contentDbName);
         intr.println("Done: data base unblocked");
      } catch (Exception e) {
         logException(e, intr);
         intr.println("An error occured: " + e.getMessage());
      }
   }

   public void _ecmWriteBlockTest(EcmCommandInterpreter intr) {
      try {
         String contentDbName = intr.nextArgument();
         if (contentDbName == null) {
            intr.println(ERROR);
            return;
         }
         String auditMessage = null;
         try{
         	auditMessage = "_ecmWriteBlockTest - contentDbName: " + contentDbName;

         	MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
         }catch(Exception e){
         	Tracer.logError(logger, auditMessage, e, null, null);
         }

         boolean blocked = MongoServiceCommandWrapper.isWriteBlockedDb(contentDbName);
         if (blocked) {
            intr.println("TRUE: data base is blocked");
         } else {
            intr.println("FALSE: data base is not blocked");
         }
      } catch (Exception e) {
         logException(e, intr);
         intr.println("An error occured: " + e.getMessage());
      }
   }

   public void _ecmRemoveBlockedDbs(EcmCommandInterpreter intr) {
      try {
         String contentDbName = intr.nextArgument();
         if (contentDbName == null) {
            intr.println(ERROR);
            return;
         }
         boolean contentStoreDeletion = false;
         String contentStoreDeletionString = intr.nextArgument();
         if (contentStoreDeletionString != null) {
            if (Boolean.TRUE.toString().equals(contentStoreDeletionString)) {
               contentStoreDeletion = true;
            }
         }
         String auditMessage = null;
         try{
         	auditMessage = "_ecmRemoveBlockedDbs - contentDbName: " + contentDbName + " - contentStoreDeletion: " + contentStoreDeletion;

         	MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
         }catch(Exception e){
         	Tracer.logError(logger, auditMessage, e, null, null);
         }

         MongoServiceCommandWrapper.removeBlockedDbs(contentDbName, contentStoreDeletion);
         intr.println("Done: dbs removed");
      } catch (Exception e) {
         logException(e, intr);
         intr.println("An error occured: " + e.getMessage());
      }
   }

   public void _ecmReattachDbs(EcmCommandInterpreter intr) {
      try {
         String contentDbName = intr.nextArgument();
         if (contentDbName == null) {
            intr.println(ERROR);
            return;
         }
         String auditMessage = null;
         try{
         	auditMessage = "_ecmReattachDbs - contentDbName: " + contentDbName;

         	MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
         }catch(Exception e){
         	Tracer.logError(logger, auditMessage, e, null, null);
         }

         MongoServiceCommandWrapper.reattachDbs(contentDbName);
         intr.println("Done: dbs attached");
      } catch (Exception e) {
         logException(e, intr);
         intr.println("An error occured: " + e.getMessage());
      }
   }

   public void _ecmShowRestoreColls(EcmCommandInterpreter intr) {
      try {
         String contentDbName = intr.nextArgument();
         if (contentDbName == null) {
            intr.println(ERROR);
            return;
         }
         String auditMessage = null;
         try{
         	auditMessage = "_ecmShowRestoreColls - contentDbName: " + contentDbName;

         	MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
         }catch(Exception e){
         	Tracer.logError(logger, auditMessage, e, null, null);
         }

         List<String> result = MongoServiceCommandWrapper.showRestoreColls(contentDbName);
         for (String next : result) {
            intr.println(next);
         }
      } catch (Exception e) {
         logException(e, intr);
         intr.println("An error occured: " + e.getMessage());
      }
   }

   public void _ecmGetDeletedTenantRepo(EcmCommandInterpreter intr) {
      try {
         String account = null;
         String repositoryId = null;
         String repositoryUniqueName = null;
         String tenant = null;
         long sinceTimestamp = 0;
         long untilTimestamp = 0;
         String contentDbName = null;
         String argument = intr.nextArgument();
         while (argument != null) {
            if (argument.equals("-a")) {
               account = intr.nextArgument();
            } else if (argument.equals("-r")) {
               repositoryId = intr.nextArgument();
            } else if (argument.equals("-u")) {
               repositoryUniqueName = intr.nextArgument();
            } else if (argument.equals("-t")) {
               tenant = intr.nextArgument();
            } else if (argument.equals("-s")) {
               String dateString = intr.nextArgument();
               SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy_HH:mm");
               sinceTimestamp = sdf.parse(dateString).getTime();
            } else if (argument.equals("-b")) {
               String dateString = intr.nextArgument();
               SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy_HH:mm");
               untilTimestamp = sdf.parse(dateString).getTime();
            } else if (argument.equals("-c")) {
               contentDbName = intr.nextArgument();
            } else {
               throw new IllegalArgumentException("wrong argument: " + argument);
            }
            argument = intr.nextArgument();
         }
         String auditMessage = null;
         try{
         	auditMessage = "_ecmGetDeletedTenantRepo - account: " + account + " - repositoryId: " + repositoryId + " - repositoryUniqueName: " + repositoryUniqueName + " - tenant: " + tenant;

         	MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
         }catch(Exception e){
         	Tracer.logError(logger, auditMessage, e, null, null);
         }

         List<DeletedRepoEntry> result = MongoServiceCommandWrapper.getDeletedTenantRepos(account,
               repositoryId, repositoryUniqueName, tenant, sinceTimestamp, untilTimestamp,
               contentDbName);
         for (DeletedRepoEntry deletedRepoEntry : result) {
            intr.println("\n" + deletedRepoEntry.toString());
         }
      } catch (Exception e) {
         logException(e, intr);
         intr.println("An error occured: " + e.getMessage());
      }

   }

   public void _ecmEnableProfiling(EcmCommandInterpreter intr) {
      try {
         String enableStrings = intr.nextArgument();
         Boolean enabled = null;
         if (enableStrings == null) {
            intr.println(ERROR);
            return;
         }
         if (Boolean.TRUE.toString().equals(enableStrings)) {
            enabled = true;
         } else if (Boolean.FALSE.toString().equals(enableStrings)) {
            enabled = false;
         } else {
            intr.println(ERROR);
            return;
         }
         String durationBorderString = intr.nextArgument();
         Long durationBorder = null;
         if (durationBorderString == null) {
            intr.println(ERROR);
            return;
         }
         durationBorder = new Long(durationBorderString);
         String userListString = intr.nextArgument();
         List<String> userList = new ArrayList<String>();
         if (userListString != null) {
            String[] userArray = userListString.split(",");
            for (int i = 0; i < userArray.length; i++) {
               if (userArray[i] != null && !userArray[i].trim().isEmpty()) {
                  String nextUser = userArray[i].trim();
                  userList.add(nextUser);
               }
            }
         }
         String auditMessage = null;
         try{
         	auditMessage = "_ecmEnableProfiling - userList: " + userList + " - durationBorder: " + durationBorder + " - enabled: " + enabled;

         	MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
         }catch(Exception e){
         	Tracer.logError(logger, auditMessage, e, null, null);
         }

         MongoServiceCommandWrapper.enableProfiling(userList, durationBorder, enabled);
         intr.println("Done: profiling settings stored");
      } catch (Exception e) {
         logException(e, intr);
         intr.println("An error occured: " + e.getMessage());
      }
   }

   public void _ecmGetSystemVariables(EcmCommandInterpreter intr) {
      try {
         String varName = intr.nextArgument();
         String auditMessage = null;
         try{
         	auditMessage = "_ecmGetSystemVariables - varName: " + varName;

         	MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
         }catch(Exception e){
         	Tracer.logError(logger, auditMessage, e, null, null);
         }

         if (varName == null) {
            Map<String,String> env = System.getenv();
            for (Map.Entry<String, String> entry : env.entrySet()) {
               intr.println(entry.getKey() + "=" + entry.getValue());
            }
         } else {
            String value = System.getenv(varName);
            intr.println(varName + "=" + value);
         }
      } catch (Exception e) {
         logException(e, intr);
         intr.println("An error occured: " + e.getMessage());
      }
   }

   public void _ecmGetSystemProperties(EcmCommandInterpreter intr) {
      try {
         String varName = intr.nextArgument();
         String auditMessage = null;
         try{
         	auditMessage = "_ecmGetSystemProperties - varName: " + varName;

         	MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
         }catch(Exception e){
         	Tracer.logError(logger, auditMessage, e, null, null);
         }

         if (varName == null) {
            Properties properties = System.getProperties();
            for (String propName : properties.stringPropertyNames()) {
               intr.println(propName + "=" + properties.getProperty(propName));
            }
         } else {
            String value = System.getProperty(varName);
            intr.println(varName + "=" + value);
         }

      } catch (Exception e) {
         logException(e, intr);
         intr.println("An error occured: " + e.getMessage());
      }
   }

   public void _ecmExecuteCommand(EcmCommandInterpreter intr) {
      try {
         List<String> command = new ArrayList<String>();
         String nextInput = null;
         while (true) {
            nextInput = intr.nextArgument();
            if (nextInput == null) {
               break;
            }
            command.add(nextInput);
         }
         String[] array = command.toArray(new String[command.size()]);
         List<String> result = EcmUtilsCommands.executeCommand(array);
         intr.println("Done: ");
         for (String next : result) {
            intr.println(next);
         }
      } catch (Exception e) {
         logException(e, intr);
         intr.println("An error occured: " + e.getMessage());
      }
   }

   public void _ecmExport(EcmCommandInterpreter intr) {
      try {
         String repositoryId = null;
         String tenant = null;
         String pathString = null;
         long splitSizeInMegabyte = 1000;
         boolean synchronously = false;
         String argument = intr.nextArgument();
         while (argument != null) {
            if (argument.equals("-r")) {
               repositoryId = intr.nextArgument();
            } else if (argument.equals("-t")) {
               tenant = intr.nextArgument();
            } else if (argument.equals("-p")) {
               pathString = intr.nextArgument();
            } else if (argument.equals("-s")) {
               splitSizeInMegabyte = Long.parseLong(intr.nextArgument());
            } else if (argument.equals("-sy")) {
               synchronously = Boolean.parseBoolean(intr.nextArgument());
            } else {
               throw new IllegalArgumentException("wrong argument: " + argument);
            }
            argument = intr.nextArgument();
         }
         if (repositoryId == null || tenant == null || pathString == null || splitSizeInMegabyte <= 0) {
            intr.println(ERROR);
            return;
         }
         Path path = Path.getPath(pathString);
         long splitSizeInByte = splitSizeInMegabyte * 1000 * 1000;
         long startTime = System.currentTimeMillis();
         String auditMessage = null;
         try{
         	auditMessage = "_ecmExport - repositoryId: " + repositoryId + " - tenant: " + tenant + " - path: " + path + " - synchronously: " + synchronously;

         	MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
         }catch(Exception e){
         	Tracer.logError(logger, auditMessage, e, null, null);
         }

         String identifier = MongoServiceCommandWrapper.exportData(repositoryId, tenant, path, splitSizeInByte, synchronously);
         long duration = System.currentTimeMillis()-startTime;
         if (synchronously) {
         intr.println("Done: Data exported in "+duration+" ms - ID: "+identifier);
         } else {
            intr.println("Done: Data export started as background process - ID: "+identifier);
         }
      } catch (Exception e) {
         logException(e, intr);
         intr.println("An error occured: " + e.getMessage());
      }
   }

   public void _ecmExportToRepo(EcmCommandInterpreter intr) {
      try {
         String repositoryId = null;
         String tenant = null;
         String targetRepositoryId = null;
         String targetTenant = null;
         String pathString = null;
         long splitSizeInMegabyte = 1000;
         boolean synchronously = false;
         String argument = intr.nextArgument();
         while (argument != null) {
            if (argument.equals("-r")) {
               repositoryId = intr.nextArgument();
            } else if (argument.equals("-t")) {
               tenant = intr.nextArgument();
            } else if (argument.equals("-tr")) {
               targetRepositoryId = intr.nextArgument();
            } else if (argument.equals("-tt")) {
               targetTenant = intr.nextArgument();
            } else if (argument.equals("-p")) {
               pathString = intr.nextArgument();
            } else if (argument.equals("-s")) {
               splitSizeInMegabyte = Long.parseLong(intr.nextArgument());
            } else if (argument.equals("-sy")) {
               synchronously = Boolean.parseBoolean(intr.nextArgument());
            } else {
               throw new IllegalArgumentException("wrong argument: " + argument);
            }
            argument = intr.nextArgument();
         }
         if (repositoryId == null || tenant == null
               || targetRepositoryId == null || targetTenant == null
               || pathString == null) {
            intr.println(ERROR);
            return;
         }
         Path path = Path.getPath(pathString);
         long splitSizeInByte = splitSizeInMegabyte * 1000 * 1000;
         long startTime = System.currentTimeMillis();
         String auditMessage = null;
         try{
         	auditMessage = "_ecmExportToRepo - repositoryId: " + repositoryId + " - tenant: " + tenant + " - targetRepositoryId: " + targetRepositoryId + " - targetTenant: " + targetTenant  + " - path: " + path + " - synchronously: " + synchronously;

         	MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
         }catch(Exception e){
         	Tracer.logError(logger, auditMessage, e, null, null);
         }

         String identifier = MongoServiceCommandWrapper.exportDataToRepo(repositoryId, tenant, targetRepositoryId, targetTenant, path, splitSizeInByte, synchronously);
         long duration = System.currentTimeMillis()-startTime;
         if (synchronously) {
         intr.println("Done: Data exported in "+duration+" ms - ID: "+identifier);
         } else {
            intr.println("Done: Data export started as background process - ID: "+identifier);
         }
      } catch (Exception e) {
         logException(e, intr);
         intr.println("An error occured: " + e.getMessage());
      }
   }

   public void _ecmImport(EcmCommandInterpreter intr) {
      try {
         String repositoryId = null;
         String tenant = null;
         String pathString = null;
         boolean stableIds = false;
         boolean changeRoot = false;
         boolean merge = false;
         boolean conflictReport = false;
         boolean importTypes = false;
         boolean synchronously = false;
         String argument = intr.nextArgument();
         while (argument != null) {
            if (argument.equals("-r")) {
               repositoryId = intr.nextArgument();
            } else if (argument.equals("-t")) {
               tenant = intr.nextArgument();
            } else if (argument.equals("-p")) {
               pathString = intr.nextArgument();
            } else if (argument.equals("-s")) {
               stableIds = Boolean.parseBoolean(intr.nextArgument());
            } else if (argument.equals("-rs")) {
               changeRoot = Boolean.parseBoolean(intr.nextArgument());
            } else if (argument.equals("-m")) {
               merge = Boolean.parseBoolean(intr.nextArgument());
            } else if (argument.equals("-cr")) {
              conflictReport = Boolean.parseBoolean(intr.nextArgument());
            } else if (argument.equals("-ty")) {
               importTypes = Boolean.parseBoolean(intr.nextArgument());
            } else if (argument.equals("-sy")) {
            	synchronously = Boolean.parseBoolean(intr.nextArgument());
            } else {
               throw new IllegalArgumentException("wrong argument: " + argument);
            }
            argument = intr.nextArgument();
         }
         if (repositoryId == null || tenant == null || pathString == null) {
            intr.println(ERROR);
            return;
         }
         Path path = Path.getPath(pathString);
         long startTime = System.currentTimeMillis();
         String auditMessage = null;
         try{
         	auditMessage = "_ecmImport - repositoryId: " + repositoryId + " - tenant: " + tenant + " - path: " + path;

         	MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
         }catch(Exception e){
         	Tracer.logError(logger, auditMessage, e, null, null);
         }

         String identifier = MongoServiceCommandWrapper.importData(repositoryId, tenant, path, stableIds, changeRoot, merge, conflictReport, importTypes, synchronously);
         long duration = System.currentTimeMillis()-startTime;
         if (synchronously) {
         intr.println("Done: Data imported in "+duration+" ms - ID: "+identifier);
         } else {
            intr.println("Done: Data import started as background process - ID: " + identifier);
         }
      } catch (Exception e) {
         logException(e, intr);
         intr.println("An error occured: " + e.getMessage());
      }
   }

}
