package com.sap.ecm.gateway.commands;

import com.sap.ecm.gateway.api.wrapper.MongoServiceCommandWrapper;
import com.sap.ecm.gateway.commons.mongo.ExternalConfigEntry;
import com.sap.ecm.gateway.commons.mongo.InternalConfigEntry;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.api.RepositoryConfigEntry;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import org.apache.log4j.Logger;

/**
 * Console command handlers. Each handler reads its arguments from the
 * interpreter, writes an audit entry, calls the Mongo service wrapper and
 * prints the results.
 */
 public class CommandImpl {
     
   /**
    * Shared by all handlers so that their failures are traced under this class's category.
    */
   public static Logger logger = Logger.getLogger(CommandImpl.class);

   private static String SIGNATURE;
   
   public static final String ERROR;
   
   
   /**
    * Prints the statistics text for an optional account. Flags: -a <account> and -c true|false.
    * With neither flag, account stays null and fromCache is false.
    */
   public void _ecmStat (EcmCommandInterpreter intr)
   {
     try
     {
       String account = null;
       boolean fromCache = false;

       // nextArgument() returns null when the arguments run out, which ends the loop. A flag given
       // last, with no value, therefore gets null as its value.
       for (String arg = intr.nextArgument (); arg != null; arg = intr.nextArgument ()) {
         if (arg.equals ("-a")) {
           account = intr.nextArgument ();
         }
         else if (arg.equals ("-c")) {
           // Only the exact lowercase strings "true" and "false" are accepted. "TRUE", an empty
           // string or a missing value (null) all fail with an IllegalArgumentException.
           String tmp = intr.nextArgument ();
           if ("true".equals(tmp)) {
             fromCache = true;
           }
           else if ("false".equals(tmp)) {
             fromCache = false;
           }
           else {
             throw new IllegalArgumentException(
                 "wrong value for cache: " + tmp);
           }

         }
         else {
           // Any unknown token aborts the whole command before anything is audited or queried.
           throw new IllegalArgumentException ("wrong argument: " + arg);
         }
       }
       
       // msg is assigned before the audit call so that the trace below still carries the text if
       // auditing fails.
       String msg = null;
       try {
         msg = "_ecmStat - fromCache: " + fromCache + " - account: " + account;
         MongoServiceCommandWrapper.auditLogOsgi(msg);
       } catch (Exception e1) {
         Tracer.logError(logger, msg, e1, null, null);
       }
       
       // The header is printed before the lookup, so on a failure it appears above the error line.
       intr.println("ECM Statistics\n");
       String result = MongoServiceCommandWrapper.getStatisticsAsString(fromCache, account);
       
       intr.println(result);
       
     }
     catch (Exception e) {
       logException (e, intr);
       intr.println ("An error occured: " + e.getMessage ());
     }
   }
   
   /**
    * Prints the fixed usage text held in SIGNATURE.
    */
   public void _ecmHelp (EcmCommandInterpreter intr)
   {
     try
      {  
         intr.println (SIGNATURE);
      }
     catch (Exception e) {
       logException (e, intr);
       intr.println ("An error occured: " + e.getMessage ());
     }
   }
   
   /**
    * Lists repository config entries filtered by regular expressions (-n, -d, -u, -a), by
    * repository id (-r) and by a time window (-da since, -db before). Repeating a flag keeps only
    * its last value.
    */
   public void _ecmList (EcmCommandInterpreter intr)
   {
     try
     {
       String repUniqueNameRegEx = null;
       String repNameRegEx = null;
       String repDescrRegEx = null;
       String accountRegEx = null;
       String repositoryId = null;
       Date since = null;
       Date before = null;

       for (String arg = intr.nextArgument (); arg != null; arg = intr
           .nextArgument ()) {
         if (arg.equals ("-n")) {
           repNameRegEx = intr.nextArgument ();
         }
         else if (arg.equals ("-d")) {
           repDescrRegEx = intr.nextArgument ();
         }
         else if (arg.equals ("-u")) {
           repUniqueNameRegEx = intr.nextArgument ();
         }
         else if (arg.equals ("-a")) {
           accountRegEx = intr.nextArgument();
         }
         else if (arg.equals ("-r")) {
           repositoryId = intr.nextArgument ();
         }
         else if (arg.equals ("-da")) {
           // A missing date is reported as a ParseException, so it goes through the same error
           // path as a malformed one.
           String dateString = intr.nextArgument ();
           if (dateString == null)
             throw new ParseException ("no date value provided", 0);

           // The format is day.month.year, then an underscore, then 24-hour hours:minutes. A new
           // formatter is built for each use because SimpleDateFormat keeps mutable parse state.
           // It is lenient by default, so an out-of-range field rolls over into the next unit
           // instead of failing. parse(String) also ignores text after a valid prefix.
           SimpleDateFormat sdf = new SimpleDateFormat ("dd.MM.yyyy_HH:mm");
           since = sdf.parse (dateString);
         }
         else if (arg.equals ("-db")) {
           String dateString = intr.nextArgument ();
           if (dateString == null)
             throw new ParseException ("no date value provided", 0);

           SimpleDateFormat sdf = new SimpleDateFormat ("dd.MM.yyyy_HH:mm");
           before = sdf.parse (dateString);
         }
         else {
           throw new IllegalArgumentException ("wrong argument: " + arg);
         }
       }
       
       // The date window is not part of the audit text. Only the regex and id filters are logged.
       String msg = null;
       try {
         msg = "_ecmList - accountRegEx: " + accountRegEx 
             + " - repUniqueNameRegEx: " + repUniqueNameRegEx 
             + " - repNameRegEx: " + repNameRegEx
             + " - repDescrRegEx: " + repDescrRegEx
             + " - repositoryId: " + repositoryId;
         MongoServiceCommandWrapper.auditLogOsgi(msg);
       } catch (Exception e1) {
         Tracer.logError(logger, msg, e1, null, null);
       }
       
       // The regex and id filters are applied by the wrapper query. since and before are applied
       // only while printing each entry.
       List<RepositoryConfigEntry> entries = MongoServiceCommandWrapper.listAll(accountRegEx, repUniqueNameRegEx, repNameRegEx, 
           repDescrRegEx, repositoryId);
       
       // This is the count of entries returned by the query, before the date window is applied. It
       // can be larger than the number of entries that actually get printed.
       int numOfRepositories = entries.size(); 
       int numOfTenantRepositories = 0;
       
       intr.println ("Config Entries");

       for (RepositoryConfigEntry e : entries) {
         // The cast assumes every entry is a RepositoryConfigEntryMongo. Any other type throws
         // ClassCastException, which the outer catch reports, after earlier entries have already
         // been printed. The returned int is summed as the tenant-repository count.
         int tmpNum = printConfigEntry(intr, ((RepositoryConfigEntryMongo)e), false, since, before);
         numOfTenantRepositories += tmpNum;
       }
       
       intr.println();
       intr.println("Number of Repositories: " + numOfRepositories + " - Number of Tenant-Repositories: " + numOfTenantRepositories);
     }
     catch (Exception e) {
       logException (e, intr);
       intr.println ("An error occured: " + e.getMessage ());
     }
     
   }

   /**
    * Prints each account name on its own line, in the iteration order of the returned set. No
    * arguments are read.
    */
   public void _ecmListAccounts (EcmCommandInterpreter intr)
   {
     try
     {      
       String msg = null;
       try {
         msg = "_ecmListAccounts";
         MongoServiceCommandWrapper.auditLogOsgi(msg);
       } catch (Exception e1) {
         Tracer.logError(logger, msg, e1, null, null);
       }
       Set<String> result = MongoServiceCommandWrapper.getAccounts();
       for(String string : result){
         intr.println(string);
       }
     }
     catch (Exception e) {
       logException (e, intr);
       intr.println ("An error occured: " + e.getMessage ());
     }
     
   }

   /**
    * Shows one repository. Both -r <repositoryId> and -t <tenantId> are required. -x takes no
    * value and asks for extended output.
    */
   public void _ecmShowRepository (EcmCommandInterpreter intr)
   {
     try
     {
       String repositoryId = null;
       String tenantId = null;
       boolean extended = false;

       for (String arg = intr.nextArgument (); arg != null; arg = intr
           .nextArgument ()) {
         if (arg.equals ("-r")) {
           repositoryId = intr.nextArgument ();
         }
         else if (arg.equals ("-t")) {
           tenantId = intr.nextArgument ();
         }  
         else if (arg.equals ("-x")) {
           extended = true;
         }
         else {
           throw new IllegalArgumentException ("wrong argument: " + arg);
         }
       }
       
       // The audit entry is written even when a required id is missing and nothing is queried.
       String msg = null;
       try {
         msg = "_ecmShowRepository - repositoryId: " + repositoryId 
             + " - tenantId: " + tenantId 
             + " - extended: " + extended;
         MongoServiceCommandWrapper.auditLogOsgi(msg);
       } catch (Exception e1) {
         Tracer.logError(logger, msg, e1, null, null);
       }
       
       // If either id is missing, the wrapper is not called and only ERROR is printed.
       if (repositoryId != null && tenantId != null){
         List<String> result = MongoServiceCommandWrapper.showRepository(repositoryId, tenantId, extended);
        
         for(String string : result){
           intr.println(string);
         }
       }
      
       else {
         intr.println(ERROR);
       }
       
     }
     catch (Exception e) {
       logException (e, intr);
       intr.println ("An error occured: " + e.getMessage ());
     }
     
   }
   
   /**
    * Looks up a repository by account (-a) and unique name (-u). Either one may be null if its
    * flag is omitted, and it is passed on as null.
    */
   public void _ecmShowRepoForName (EcmCommandInterpreter intr)
   {
     try
     {
       String uniqueName = null;
       String account = null;

       for (String arg = intr.nextArgument (); arg != null; arg = intr
           .nextArgument ()) {
         if (arg.equals ("-a")) {
           account = intr.nextArgument ();
         }
         else if (arg.equals ("-u")) {
           uniqueName = intr.nextArgument ();
         }          
         else {
           throw new IllegalArgumentException ("wrong argument: " + arg);
         }
       }
       
       String msg = null;
       try {
         msg = "_ecmShowRepoForName - account: " + account 
             + " - uniqueName: " + uniqueName;
         MongoServiceCommandWrapper.auditLogOsgi(msg);
       } catch (Exception e1) {
         Tracer.logError(logger, msg, e1, null, null);
       }
      
       RepositoryConfigEntry result = MongoServiceCommandWrapper.showRepositoryForName(account, uniqueName);  
         // No date window is applied here. A null result passes the cast unchanged and is handed
         // to printConfigEntry as null.
         printConfigEntry(intr, ((RepositoryConfigEntryMongo)result), false, null, null);
       
     }
     catch (Exception e) {
       logException (e, intr);
       intr.println ("An error occured: " + e.getMessage ());
     }
     
   }

   /**
    * Prints internal config entries for the optional namespace (-n) and key (-k). It prints "Done"
    * even when nothing matched.
    */
   public void _ecmInternalConfigGetEntries (EcmCommandInterpreter intr)
   {
     try
     {
       String nameSpace = null;
       String key = null;

       for (String arg = intr.nextArgument (); arg != null; arg = intr
           .nextArgument ()) {
         if (arg.equals ("-n")) {
           nameSpace = intr.nextArgument ();
         } else if (arg.equals ("-k")) {
           key = intr.nextArgument ();
         } else {
           throw new IllegalArgumentException ("wrong argument: " + arg);
         }
       }

       String msg = null;
       try {
         msg = "_ecmInternalConfigGetEntries - nameSpace: " + nameSpace
             + "key: " + key;
         MongoServiceCommandWrapper.auditLogOsgi (msg);
       } catch (Exception e1) {
         Tracer.logError (logger, msg, e1, null, null);
       }

       List<InternalConfigEntry> result = MongoServiceCommandWrapper
           .getInternalConfigEntries (nameSpace, key);

       for (InternalConfigEntry e : result) {
         intr.println (e.toString());
       }

       intr.println ("Done");

     }
     catch (Exception e) {
       logException (e, intr);
       intr.println ("An error occured: " + e.getMessage ());
     }

   }

   /**
    * Inserts one value. -writeMajority takes no value and is passed on as the write flag. Null is
    * forwarded for any of -n, -k or -v that is left out.
    */
   public void _ecmInternalConfigInsertSingleValue (EcmCommandInterpreter intr)
   {
     try
     {
       String nameSpace = null;
       String key = null;
       String value = null;
       boolean writeToMajority = false;

       for (String arg = intr.nextArgument (); arg != null; arg = intr
           .nextArgument ()) {
         if (arg.equals ("-n")) {
           nameSpace = intr.nextArgument ();
         } else if (arg.equals ("-k")) {
           key = intr.nextArgument ();
         } else if (arg.equals ("-v")) {
           value = intr.nextArgument ();
         } else if (arg.equals ("-writeMajority")) {
           writeToMajority = true;
         } else {
           throw new IllegalArgumentException ("wrong argument: " + arg);
         }
       }

       String msg = null;
       try {
         msg = "_ecmInternalConfigInsertSingleValue - nameSpace: " + nameSpace
             + "key: " + key + "value: " + value;
         MongoServiceCommandWrapper.auditLogOsgi (msg);
       } catch (Exception e1) {
         Tracer.logError (logger, msg, e1, null, null);
       }

       MongoServiceCommandWrapper.insertInternalConfigEntriesSingleValue (
           nameSpace, key, value, writeToMajority);

       intr.println ("Done");

     }
     catch (Exception e) {
       logException (e, intr);
       intr.println ("An error occured: " + e.getMessage ());
     }

   }

   /**
    * Same arguments as the single-value insert, but calls the update operation.
    */
   public void _ecmInternalConfigUpdateSingleValue (EcmCommandInterpreter intr)
   {
     try
     {
       String nameSpace = null;
       String key = null;
       String value = null;
       boolean writeToMajority = false;

       for (String arg = intr.nextArgument (); arg != null; arg = intr
           .nextArgument ()) {
         if (arg.equals ("-n")) {
           nameSpace = intr.nextArgument ();
         } else if (arg.equals ("-k")) {
           key = intr.nextArgument ();
         } else if (arg.equals ("-v")) {
           value = intr.nextArgument ();
         } else if (arg.equals ("-writeMajority")) {
           writeToMajority = true;
         } else {
           throw new IllegalArgumentException ("wrong argument: " + arg);
         }
       }

       String msg = null;
       try {
         msg = "_ecmInternalConfigUpdateSingleValue - nameSpace: " + nameSpace
             + "key: " + key + "value: " + value;
         MongoServiceCommandWrapper.auditLogOsgi (msg);
       } catch (Exception e1) {
         Tracer.logError (logger, msg, e1, null, null);
       }

       MongoServiceCommandWrapper.updateInternalConfigEntriesSingleValue (
           nameSpace, key, value, writeToMajority);

       intr.println ("Done");

     }
     catch (Exception e) {
       logException (e, intr);
       intr.println ("An error occured: " + e.getMessage ());
     }

   }

   /**
    * Each -v appends one value, so the list keeps command-line order and may contain duplicates. A
    * trailing -v with no value appends null. With no -v at all, an empty list is passed on.
    */
   public void _ecmInternalConfigInsertMultiValues (EcmCommandInterpreter intr)
   {
     try
     {
       String nameSpace = null;
       String key = null;
       List<String> values = new LinkedList<String>();
       boolean writeToMajority = false;

       for (String arg = intr.nextArgument (); arg != null; arg = intr
           .nextArgument ()) {
         if (arg.equals ("-n")) {
           nameSpace = intr.nextArgument ();
         } else if (arg.equals ("-k")) {
           key = intr.nextArgument ();
         } else if (arg.equals ("-v")) {
           values.add (intr.nextArgument ());
         } else if (arg.equals ("-writeMajority")) {
           writeToMajority = true;
         } else {
           throw new IllegalArgumentException ("wrong argument: " + arg);
         }
       }

       String msg = null;
       try {
         msg = "_ecmInternalConfigInsertMultiValues - nameSpace: " + nameSpace
             + "key: " + key + "values: " + values;
         MongoServiceCommandWrapper.auditLogOsgi (msg);
       } catch (Exception e1) {
         Tracer.logError (logger, msg, e1, null, null);
       }

       MongoServiceCommandWrapper.insertInternalConfigEntriesMultiValues (
           nameSpace, key, values, writeToMajority);

       intr.println ("Done");

     }
     catch (Exception e) {
       logException (e, intr);
       intr.println ("An error occured: " + e.getMessage ());
     }

   }

   /**
    * Value handling is the same as in the multi-value insert: repeated -v accumulate in order.
    */
   public void _ecmInternalConfigUpdateMultiValues (EcmCommandInterpreter intr)
   {
     try
     {
       String nameSpace = null;
       String key = null;
       List<String> values = new LinkedList<String>();
       boolean writeToMajority = false;

       for (String arg = intr.nextArgument (); arg != null; arg = intr
           .nextArgument ()) {
         if (arg.equals ("-n")) {
           nameSpace = intr.nextArgument ();
         } else if (arg.equals ("-k")) {
           key = intr.nextArgument ();
         } else if (arg.equals ("-v")) {
           values.add (intr.nextArgument ());
         } else if (arg.equals ("-writeMajority")) {
           writeToMajority = true;
         } else {
           throw new IllegalArgumentException ("wrong argument: " + arg);
         }
       }

       String msg = null;
       try {
         msg = "_ecmInternalConfigUpdateMultiValues - nameSpace: " + nameSpace
             + "key: " + key + "values: " + values;
         MongoServiceCommandWrapper.auditLogOsgi (msg);
       } catch (Exception e1) {
         Tracer.logError (logger, msg, e1, null, null);
       }

       MongoServiceCommandWrapper.updateInternalConfigEntriesMultiValues (
           nameSpace, key, values, writeToMajority);

       intr.println ("Done");

     }
     catch (Exception e) {
       logException (e, intr);
       intr.println ("An error occured: " + e.getMessage ());
     }

   }

   /**
    * Removes internal entries by namespace (-n) and key (-k). Null is forwarded for any omitted
    * flag.
    */
   public void _ecmInternalConfigRemove (EcmCommandInterpreter intr)
   {
     try
     {
       String nameSpace = null;
       String key = null;
       boolean writeToMajority = false;

       for (String arg = intr.nextArgument (); arg != null; arg = intr
           .nextArgument ()) {
         if (arg.equals ("-n")) {
           nameSpace = intr.nextArgument ();
         } else if (arg.equals ("-k")) {
           key = intr.nextArgument ();
         } else if (arg.equals ("-writeMajority")) {
           writeToMajority = true;
         } else {
           throw new IllegalArgumentException ("wrong argument: " + arg);
         }
       }

       String msg = null;
       try {
         msg = "_ecmInternalConfigRemove - nameSpace: " + nameSpace + "key: "
             + key;
         MongoServiceCommandWrapper.auditLogOsgi (msg);
       } catch (Exception e1) {
         Tracer.logError (logger, msg, e1, null, null);
       }

       MongoServiceCommandWrapper.removeInternalConfigEntries (nameSpace, key,
           writeToMajority);

       intr.println ("Done");

     }
     catch (Exception e) {
       logException (e, intr);
       intr.println ("An error occured: " + e.getMessage ());
     }

   }

   /**
    * Reads external config entries filtered by namespace, key and value. Each flag is optional and
    * forwarded as null when absent.
    */
   public void _ecmExternalConfigGetEntries (EcmCommandInterpreter intr)
   {
     try
     {
       String nameSpace = null;
       String key = null;
       String value = null;

       for (String arg = intr.nextArgument (); arg != null; arg = intr
           .nextArgument ()) {
         if (arg.equals ("-n")) {
           nameSpace = intr.nextArgument ();
         } else if (arg.equals ("-k")) {
           key = intr.nextArgument ();
         } else if (arg.equals ("-v")) {
           value = intr.nextArgument ();
         } else {
           throw new IllegalArgumentException ("wrong argument: " + arg);
         }
       }

       // Only the namespace is recorded in the audit entry. Key and value are not logged.
       String msg = null;
       try {
         msg = "_ecmExternalConfigGetEntries - nameSpace: " + nameSpace;
         MongoServiceCommandWrapper.auditLogOsgi (msg);
       } catch (Exception e1) {
         Tracer.logError (logger, msg, e1, null, null);
       }

       List<ExternalConfigEntry> result = MongoServiceCommandWrapper
           .getExternalConfigEntries (nameSpace, key, value);

       for (ExternalConfigEntry e : result) {
         intr.println (e.toString());
       }

       intr.println ("Done");

     }
     catch (Exception e) {
       logException (e, intr);
       intr.println ("An error occured: " + e.getMessage ());
     }

   }

   /**
    * Inserts an external entry. As with reading, only the namespace reaches the audit log.
    */
   public void _ecmExternalConfigInsert (EcmCommandInterpreter intr)
   {
     try
     {
       String nameSpace = null;
       String key = null;
       String value = null;

       for (String arg = intr.nextArgument (); arg != null; arg = intr
           .nextArgument ()) {
         if (arg.equals ("-n")) {
           nameSpace = intr.nextArgument ();
         } else if (arg.equals ("-k")) {
           key = intr.nextArgument ();
         } else if (arg.equals ("-v")) {
           value = intr.nextArgument ();
         } else {
           throw new IllegalArgumentException ("wrong argument: " + arg);
         }
       }

       String msg = null;
       try {
         msg = "_ecmExternalConfigInsert - nameSpace: " + nameSpace;
         MongoServiceCommandWrapper.auditLogOsgi (msg);
       } catch (Exception e1) {
         Tracer.logError (logger, msg, e1, null, null);
       }

       MongoServiceCommandWrapper.insertExternalConfigEntries (nameSpace, key,
           value);

       intr.println ("Done");

     }
     catch (Exception e) {
       logException (e, intr);
       intr.println ("An error occured: " + e.getMessage ());
     }

   }

   /**
    * Removes external entries that match namespace, key and value. Null is forwarded for any flag
    * left out.
    */
   public void _ecmExternalConfigRemove (EcmCommandInterpreter intr)
   {
     try
     {
       String nameSpace = null;
       String key = null;
       String value = null;

       for (String arg = intr.nextArgument (); arg != null; arg = intr
           .nextArgument ()) {
         if (arg.equals ("-n")) {
           nameSpace = intr.nextArgument ();
         } else if (arg.equals ("-k")) {
           key = intr.nextArgument ();
         } else if (arg.equals ("-v")) {
           value = intr.nextArgument ();
         } else {
           throw new IllegalArgumentException ("wrong argument: " + arg);
         }
       }

       // The key and value used for the removal do not appear in the audit text.
       String msg = null;
       try {
         msg = "_ecmExternalConfigRemove - nameSpace: " + nameSpace;
         MongoServiceCommandWrapper.auditLogOsgi (msg);
       } catch (Exception e1) {
         Tracer.logError (logger, msg, e1, null, null);
       }

       MongoServiceCommandWrapper.removeExternalConfigEntries (nameSpace, key,
           value);

       intr.println ("Done");

     }
     catch (Exception e) {
       logException (e, intr);
       intr.println ("An error occured: " + e.getMessage ());
     }

   }
}
