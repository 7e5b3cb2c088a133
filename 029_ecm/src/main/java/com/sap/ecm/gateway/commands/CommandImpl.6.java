package com.sap.ecm.gateway.commands;

import com.sap.ecm.gateway.api.wrapper.MongoServiceCommandWrapper;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.api.RepositoryConfigEntry;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.apache.log4j.Logger;

/**
 * Console commands for repository administration; each public method reads its arguments in order
 * from the interpreter, prints ERROR and returns on a missing or malformed argument, and prints
 * any other exception's message instead of rethrowing it.
 */
public class CommandImpl {

	public static Logger logger = Logger.getLogger(CommandImpl.class);

	public static final String ERROR;

    
	public void _ecmShowIndexes(EcmCommandInterpreter intr){
	  try
	  {
	    String repositoryId = intr.nextArgument();
	    if (repositoryId == null)
	    {
	      intr.println(ERROR);
	      return;
	    }
	    String tenant = intr.nextArgument();
	    if (tenant == null)
	    {
	      intr.println(ERROR);
	      return;
	    }
	    
      // The audit call has its own try so that a failed audit write is only logged and the lookup
      // below still runs.
      String auditMessage = null;
      try {
        auditMessage = "_ecmShowIndexes - " + "repositoryId: " + repositoryId + " - tenant: " + tenant;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }
	    
	    // Each index is printed as one line using the list's toString form, for example "[a, b]".
	    List<List<String>> indexes = MongoServiceCommandWrapper.showIndexesOfDocCollection(repositoryId, tenant);
	    
	    intr.println("Indexes");
	    for(List<String> index : indexes) {
	      intr.println(index.toString());
	    }
	  }
    catch (Exception e)
    {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
	}
	
  public void _ecmHelpEncoding(EcmCommandInterpreter intr)
  {
    try
    {
      String help = Encoder.help();
      intr.println(help);
    }
    catch (Exception e)
    {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }

  }

	public void _ecmBatch(EcmCommandInterpreter intr) {
		try {
			String inBatchFilename = intr.nextArgument();
			if (inBatchFilename == null) {
				intr.println(ERROR);
				return;
			}
			String outReportFilename = intr.nextArgument();
			if (outReportFilename == null) {
				intr.println(ERROR);
				return;
			}
			// The wrapper's result string is printed as is.
			String result = MongoServiceCommandWrapper.batchCommand(
					inBatchFilename, outReportFilename);
			intr.println(result);
		} catch (Exception e) {
			logException(e, intr);
			intr.println("An error occured: " + e.getMessage());
		}
	}

  public void _ecmDeleteType(EcmCommandInterpreter intr)
  {
    try
    {
      String repositoryId = intr.nextArgument();
      if (repositoryId == null)
      {
        intr.println(ERROR);
        return;
      }
      String tenant = intr.nextArgument();
      if (tenant == null)
      {
        intr.println(ERROR);
        return;
      }
      String type = intr.nextArgument();
      if (type == null)
      {
        intr.println(ERROR);
        return;
      }
      String auditMessage = null;
      try {
        auditMessage = "_ecmDeleteType - " + "repositoryId: " + repositoryId + " - tenant: " + tenant + " - type: " + type;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      } 
      // The success line is printed only if deleteType returns without throwing.
      MongoServiceCommandWrapper.deleteType(repositoryId, tenant, type);
      intr.println("Done: For Repository " + repositoryId + " Type " + type + " deleted.");
    }
    catch (Exception e)
    {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }
  
  public void _ecmDeleteTypeForRepository(EcmCommandInterpreter intr)
  {
    try
    {
      String repositoryId = intr.nextArgument();
      if (repositoryId == null)
      {
        intr.println(ERROR);
        return;
      }
      String type = intr.nextArgument();
      if (type == null)
      {
        intr.println(ERROR);
        return;
      }
      String auditMessage = null;
      try {
        auditMessage = "_ecmDeleteTypeForRepository - " + "repositoryId: " + repositoryId + " - type: " + type;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      } 
      // Each message returned by the delete is printed after the summary line.
      List<String> messages = MongoServiceCommandWrapper.deleteTypeForRepository(repositoryId, type);
      intr.println("Done: For Repository " + repositoryId + " Type " + type + " deleted.");
      for (String s : messages){
        intr.println(s);
      }
    }
    catch (Exception e)
    {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }
  
  public void _ecmExportModel(EcmCommandInterpreter intr)
  {
    try
    {
      String repositoryId = intr.nextArgument();
      if (repositoryId == null)
      {
        intr.println(ERROR);
        return;
      }
      String tenant = intr.nextArgument();
      if (tenant == null)
      {
        intr.println(ERROR);
        return;
      }
      String path = intr.nextArgument();
      if (path == null)
      {
        intr.println(ERROR);
        return;
      }
      
      String auditMessage = null;
      try {
        auditMessage = "_ecmExportModel - " + "repositoryId: " + repositoryId + " - tenant: " + tenant + " - path: " + path;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      } 
      MongoServiceCommandWrapper.exportModel(repositoryId, tenant, path);
      intr.println("Done: For Repository " + repositoryId + " model exported to " + path);
    }
    catch (Exception e)
    {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }
  
  public void _ecmDelete(EcmCommandInterpreter intr)
  {
    try
    {
      String repositoryId = intr.nextArgument();
      if (repositoryId == null)
      {
        intr.println(ERROR);
        return;
      }
      // Exactly one argument is accepted; any extra token rejects the whole command so a stray
      // value cannot be taken as something else.
      String junk = intr.nextArgument();
      if (junk != null)
      {
        intr.println(ERROR);
        return;
      }
      
      String auditMessage = null;
      try {
        auditMessage = "_ecmDelete - " + "repositoryId: " + repositoryId;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      } 
      
      MongoServiceCommandWrapper.deleteRepositoryEntry(repositoryId);
      intr.println("Done: Repository " + repositoryId + " deleted");
    }
    catch (Exception e)
    {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }
  
  public void _ecmMassDelete(EcmCommandInterpreter intr)
  {
    try
    {
      String arg;
      String accountRegEx = null;
      String repUniqueNameRegEx = null;
      String repNameRegEx = null;
      String repDescrRegEx = null;
      boolean delete = false;
      // Flags may come in any order; a value flag consumes the next argument, so a trailing "-a"
      // with nothing after it leaves that filter null.
      for (arg = intr.nextArgument(); arg != null; arg = intr.nextArgument()) {
        if (arg.equals("-delete")) {
          delete = true;
        }
        else if (arg.equals("-a"))
        {
          accountRegEx = intr.nextArgument();
        }
        else if (arg.equals("-n"))
        {
          repNameRegEx = intr.nextArgument();
        }
        else if (arg.equals("-d"))
        {
          repDescrRegEx = intr.nextArgument();
        }
        else if (arg.equals("-u"))
        {
          repUniqueNameRegEx = intr.nextArgument();
        }
        else
        {
          throw new IllegalArgumentException("wrong argument: " + arg);
        }
      }
      
      String auditMessage = null;
      try {
        auditMessage = "_ecmMassDelete - " + "accountRegEx: " + accountRegEx + " - repUniqueNameRegEx: " + repUniqueNameRegEx + " - repNameRegEx: " + repNameRegEx
                + " - repDescrRegEx: " + repDescrRegEx + " - delete: " + delete;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      } 
      
      // A filter not given on the command line is passed as null.
      List<RepositoryConfigEntry> configEntries = MongoServiceCommandWrapper.listAll(accountRegEx, repUniqueNameRegEx, repNameRegEx, repDescrRegEx, null);
      
      int counter = 0;
      for (RepositoryConfigEntry configEntry : configEntries) {
        // Only repositories with an empty tenant set are counted, printed or deleted; matching
        // entries that still have tenants are skipped.
        if (configEntry.getTenants().isEmpty()) {
          counter++;
          // Without -delete this is a dry run: the same entries are listed and counted, but
          // nothing is removed.
          if (delete) {
            MongoServiceCommandWrapper.deleteRepositoryEntry(configEntry.getRepositoryId());
          }
          intr.println("Repository Id:          " + configEntry.getRepositoryId()); 
          intr.println("Repository Unique Name: " + configEntry.getRepositoryUniqueName()); 
          intr.println("Repository Name:        " + configEntry.getRepositoryName());
          intr.println("Repository Description: " + configEntry.getDescription());
          intr.println();
        }
      }
      intr.println("=================================================");
      if (delete){
        intr.println(counter + " Repositories without tenants were deleted!");
      }
      else {
        intr.println(counter + " Repositories without tenants were selected.");
      }
    }
    catch (Exception e) {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }
  
  public void _ecmAddTenants(EcmCommandInterpreter intr)
  {
    
    try {
      String repositoryId = null;
      boolean isStrongEncryption = false;
      boolean isfullText = false;
      Set<String> fullTextOptions = null;
      String tenantsString;
      Set<String> tenants = null;
      for (String arg = intr.nextArgument(); arg != null; arg = intr.nextArgument()) {
        if (arg.equals("-r"))
        {
          repositoryId = intr.nextArgument();
        }
        else if (arg.equals("-e"))
        {
          // Boolean.parseBoolean yields false for anything but "true" in any case, so a misspelled
          // value silently turns the option off.
          String strongEnryptionString = intr.nextArgument();
          isStrongEncryption = Boolean.parseBoolean(strongEnryptionString);
        }
        else if (arg.equals("-ft"))
        {
          String fullTextString = intr.nextArgument();
          isfullText = Boolean.parseBoolean(fullTextString);
        }
        else if (arg.equals("-fto"))
        {
          String optionsString = intr.nextArgument();
          fullTextOptions = EcmUtils.commaSeparatedStringToSet(optionsString);
        }
        else if (arg.equals("-t"))
        {
          tenantsString = intr.nextArgument(); 
          tenants = EcmUtils.commaSeparatedStringToSet(tenantsString);
        }
        else
        {
          throw new IllegalArgumentException("wrong argument: " + arg);
        }
      }

      // A repository and at least one tenant are required; a "-t" followed by an empty list also
      // fails here.
      if ((repositoryId == null) || (tenants == null) || (tenants.isEmpty()))
      {
        intr.println(ERROR);
        return;
      }
          
      String auditMessage = null;
      try {
        auditMessage = "_ecmAddTenants - " + "repositoryId: " + repositoryId + " - tenants: " + tenants 
                         + " - isStrongEncryption: " + isStrongEncryption + " - fullTextOptions: " + fullTextOptions + " - isfullText: " + isfullText;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      } catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      // Full text forces "es" into the options, creating the set when -fto was not given; the
      // audit line above therefore shows the options as typed, before "es" is added.
      if(isfullText) {
        if(fullTextOptions == null) {
          fullTextOptions = new HashSet<String>();
        }
        if(fullTextOptions.contains("es") == false) {
          fullTextOptions.add("es");
        }
      }

      MongoServiceCommandWrapper.addTenants(repositoryId, tenants, isStrongEncryption, fullTextOptions, isfullText);
      intr.println("Done: Tenants added");
    }
    catch (Exception e)
    {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }
  
  public void _ecmAddIndex(EcmCommandInterpreter intr)
  {
    try
    {
      String repositoryId = intr.nextArgument();
      if (repositoryId == null)
      {
        intr.println(ERROR);
        return;
      }
      String addQueryableTypesString = intr.nextArgument();
      if (addQueryableTypesString == null)
      {
        intr.println(ERROR);
        return;
      }
      boolean addQueryableTypes;

      // Unlike parseBoolean, only the exact strings "true" and "false" are accepted; "TRUE" or
      // "yes" print ERROR.
      if (Boolean.TRUE.toString().equals(addQueryableTypesString))
      {
        addQueryableTypes = true;
      }
      else if (Boolean.FALSE.toString().equals(addQueryableTypesString))
      {
        addQueryableTypes = false;
      }
      else
      {
        intr.println(ERROR);
        return;
      }

      List<String> propIds = new ArrayList<String>();
      String propId;
      // All remaining arguments are taken as property ids, so they must come last.
      while ((propId = intr.nextArgument()) != null)
      {
        propIds.add(propId);
      }
      // At least one property id is required.
      if (propIds.size() == 0)
      {
        intr.println(ERROR);
        return;
      }

      String auditMessage = null;
      try {
        auditMessage = "_ecmAddIndex - " + "repositoryId: " + repositoryId + " - addQueryableTypes: " + addQueryableTypes + " - propIds: " + propIds;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      } 
      
      MongoServiceCommandWrapper.addIndex(repositoryId, addQueryableTypes, propIds);
      intr.println("Done: Index added");
    }
    catch (Exception e)
    {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }
  
  public void _ecmRefreshIndexes(EcmCommandInterpreter intr)
  {
    try
    {
      String repositoryId = intr.nextArgument();
      if (repositoryId == null)
      {
        intr.println(ERROR);
        return;
      }

      String auditMessage = null;
      try {
        auditMessage = "_ecmRefreshIndexes - " + "repositoryId: " + repositoryId;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      } 
      
      // Refreshing calls addIndex with no property ids and without queryable types, the same call
      // that _ecmAddIndex would refuse to make.
      MongoServiceCommandWrapper.addIndex(repositoryId, false, new ArrayList<String>());
      intr.println("Done: Indexes refreshed");
    }
    catch (Exception e)
    {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }
  public void _ecmRemoveIndex(EcmCommandInterpreter intr)
  {
    try
    {
      String repositoryId = intr.nextArgument();
      if (repositoryId == null)
      {
        intr.println(ERROR);
        return;
      }
      String addQueryableTypesString = intr.nextArgument();
      if (addQueryableTypesString == null)
      {
        intr.println(ERROR);
        return;
      }
      boolean addQueryableTypes;

      // Same strict "true"/"false" parsing as in _ecmAddIndex.
      if (Boolean.TRUE.toString().equals(addQueryableTypesString))
      {
        addQueryableTypes = true;
      }
      else if (Boolean.FALSE.toString().equals(addQueryableTypesString))
      {
        addQueryableTypes = false;
      }
      else
      {
        intr.println(ERROR);
        return;
      }
      
      List<String> propIds = new ArrayList<String>();
      String propId;
      while ((propId = intr.nextArgument()) != null)
      {
        propIds.add(propId);
      }
      // At least one property id is required.
      if (propIds.size() == 0)
      {
        intr.println(ERROR);
        return;
      }

      String auditMessage = null;
      try {
        auditMessage = "_ecmRemoveIndex - " + "repositoryId: " + repositoryId + " - addQueryableTypes: " + addQueryableTypes + " - propIds: " + propIds;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      } 
      
      MongoServiceCommandWrapper.removeIndex(repositoryId, addQueryableTypes, propIds);
      intr.println("Done: Index removed");
    }
    catch (Exception e)
    {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }
  
  public void _ecmSetMasterPassword(EcmCommandInterpreter intr)
  {
    try
    {
      String password = intr.nextArgument();
      if (password == null)
      {
        intr.println(ERROR);
        return;
      }
      // Both values go to setPassword unchanged; comparing them is left to that call.
      String repeatedPassword = intr.nextArgument();
      if (repeatedPassword == null)
      {
        intr.println(ERROR);
        return;
      }

      String auditMessage = null;
      try {
        // Only the command name is audited here; the password arguments are left out of the
        // message so they are not written to the audit log.
        auditMessage = "_ecmSetMasterPassword - ";
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      } 
      
      MongoServiceCommandWrapper.setPassword(password, repeatedPassword);
      intr.println("Done: Initial master password set");
    }
    catch (Exception e)
    {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }
  
  public void _ecmGetPathForMasterPassword(EcmCommandInterpreter intr)
  {
    try
    {
      String auditMessage = null;
      try {
        auditMessage = "_ecmGetPathForMasterPassword - ";
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      } 
      
      String path = MongoServiceCommandWrapper.getPathForApplication();
      intr.println("Path: " + path);
    }
    catch (Exception e)
    {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }
  
  public void _ecmChangeMasterPassword(EcmCommandInterpreter intr)
  {
    try
    {
      String oldPassword = intr.nextArgument();
      if (oldPassword == null)
      {
        intr.println(ERROR);
        return;
      }
      String newPassword = intr.nextArgument();
      if (newPassword == null)
      {
        intr.println(ERROR);
        return;
      }
      // All three values are required here; no comparison between them is made in this method.
      String repeatedNewPassword = intr.nextArgument();
      if (repeatedNewPassword == null)
      {
        intr.println(ERROR);
        return;
      }

      String auditMessage = null;
      try {
        auditMessage = "_ecmChangeMasterPassword - ";
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      } 
      
      MongoServiceCommandWrapper.changeMasterPassword(oldPassword, newPassword, repeatedNewPassword);
      intr.println("Done: Process to change old password started");
    }
    catch (Exception e)
    {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }
  
  public void _ecmTriggerMasterPasswordChange(EcmCommandInterpreter intr)
  {
    try
    {
      String auditMessage = null;
      try {
        auditMessage = "_ecmTriggerMasterPasswordChange - ";
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      } 
      
      MongoServiceCommandWrapper.triggerMasterPasswordChange();
      intr.println("Done: Process started to trigger transcription in a short timeframe");
    }
    catch (Exception e)
    {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }
  
  public void _ecmCheckMasterPasswordChange(EcmCommandInterpreter intr)
  {
    try
    {
      String password = intr.nextArgument();
      if (password == null)
      {
        intr.println(ERROR);
        return;
      }

      String auditMessage = null;
      try {
        auditMessage = "_ecmCheckMasterPasswordChange - ";
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      } 
      
      String status = MongoServiceCommandWrapper.checkMasterPasswordChange(password);
      intr.println("Done: "+status);
    }
    catch (Exception e)
    {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }
  
  public void _ecmRestoreMasterPasswords(EcmCommandInterpreter intr)
  {
    try
    {
      List<String> passwords = new ArrayList<String>();
      for (String password = intr.nextArgument(); password != null; password = intr.nextArgument())
      {
        // A blank or whitespace-only password aborts the whole command before anything is audited
        // or restored, even if valid ones came before it.
        if (password.trim().isEmpty()) {
          throw new IllegalArgumentException("Empty password provided");
        }
        else {
          passwords.add(password);
        }
      }
      // At least one password must be given.
      if (passwords.isEmpty()) {throw new IllegalArgumentException("No passwords provided");}

      String auditMessage = null;
      try {
        auditMessage = "_ecmRestoreMasterPasswords - ";
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      }
      catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      } 
      
      MongoServiceCommandWrapper.restoreMasterPasswords(passwords);
      intr.println("Done: Old passwords restored");
    }
    catch (Exception e)
    {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }


}
