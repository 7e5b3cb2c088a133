package com.sap.ecm.gateway.commands;
import com.sap.ecm.gateway.api.wrapper.MongoServiceCommandWrapper;
import com.sap.ecm.gateway.commons.api.AdditionalRepositorySettings;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.RepoKeyAndId;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.typedefinition.AbstractTypeDefinitionMongo;
import com.sap.ecm.gateway.mongo.accessors.GeneralCleanupSynchronizer;
import com.sap.ecm.gateway.mongo.accessors.InvalidAccountEntry;
import com.sap.ecm.gateway.mongo.accessors.InvalidAccountEntryHelper;
import com.sap.ecm.server.internal.AccountInfo;
import com.sap.ecm.server.internal.impl.AccountInfoImpl;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.log4j.Logger;

/**
 * Console command handlers: each method reads its own arguments from the interpreter, audit-logs
 * the request, calls the Mongo command wrapper and prints the result. Every handler catches its
 * exceptions and prints them, so a failing command never propagates past the console.
 */
public class CommandImpl {
  public static Logger logger = Logger
      .getLogger(CommandImpl.class);

  /**
   * Printed whenever a required argument is missing or a boolean flag is not exactly "true" or
   * "false".
   */
  public static final String ERROR;

  /**
   * Creates a repository from flag/value pairs such as "-u name -k key -ft true". Flags may come
   * in any order; a repeated flag overwrites the earlier value, except that "-enc" and "-cl" only
   * ever switch a setting one way.
   */
  public void _ecmCreate(EcmCommandInterpreter intr) {
    try {
      String account = null;
      String repositoryUniqueName = null;
      String repositoryDisplayName = null;
      String repositoryKey = null;
      String certSubject = null;
      String visibility = null;
      String appId = null;
      String description = null;
      String tenant = null;
      String contentStorageTypeRestriction = null;
      long changeLogTimeout = 0;
      boolean isStrongEncryption = false;
      boolean fullTextSearch = false;
      Set<String> fullTextOptions = null;
      List<String> oldVersionIndexes = null;

      AdditionalRepositorySettings additionalSettings = new AdditionalRepositorySettings();

      String nextArgument = intr.nextArgument();
      while (nextArgument != null) {
        // Each recognised flag consumes the following argument as its value. A flag at the very
        // end yields a null value, which is stored as null rather than rejected.
        if (nextArgument.equals("-ac")) {
          account = intr.nextArgument();
        } else if (nextArgument.equals("-u")) {
          repositoryUniqueName = intr.nextArgument();
        } else if (nextArgument.equals("-n")) {
          repositoryDisplayName = intr.nextArgument();
        } else if (nextArgument.equals("-k")) {
          repositoryKey = intr.nextArgument();
        } else if (nextArgument.equals("-c")) {
          certSubject = intr.nextArgument();
        } else if (nextArgument.equals("-v")) {
          visibility = intr.nextArgument();
        } else if (nextArgument.equals("-a")) {
          appId = intr.nextArgument();
        } else if (nextArgument.equals("-d")) {
          description = intr.nextArgument();
        } else if (nextArgument.equals("-t")) {
          tenant = intr.nextArgument();
        } else if (nextArgument.equals("-s")) {
          contentStorageTypeRestriction = intr.nextArgument();
        } else if (nextArgument.equals("-enc")) {
          // Only an explicit false disables encryption; "true", any other text or a missing value
          // leaves the default in AdditionalRepositorySettings untouched.
          String encrytionString = intr.nextArgument();
          boolean encrytion = Boolean.parseBoolean(encrytionString);
          if (encrytion == false) {
            additionalSettings.setEnableEncryption(false);
          }
        } else if (nextArgument.equals("-cl")) {
          String changeLogTimeoutString = intr.nextArgument();
          // A non-numeric value throws NumberFormatException, which the outer catch reports. Zero
          // or a negative timeout is accepted but does not enable the change log.
          changeLogTimeout = Long.parseLong(changeLogTimeoutString);
          if (changeLogTimeout > 0L) {
            additionalSettings.enableChangeLog(true, changeLogTimeout, true);
          }
        } else if (nextArgument.equals("-str")) {
          String isStrongEncryptionString = intr.nextArgument();
          isStrongEncryption = Boolean.parseBoolean(isStrongEncryptionString);
        } else if (nextArgument.equals("-ft")) {
          String fullSearchString = intr.nextArgument();
          fullTextSearch = Boolean.parseBoolean(fullSearchString);
        } else if (nextArgument.equals("-fto")) {
          String optionsString = intr.nextArgument();
          // Replaces, not merges, any options from an earlier "-fto"; the "es" entry added below
          // is applied after parsing and so survives.
          fullTextOptions = EcmUtils.commaSeparatedStringToSet(optionsString);
        } else if (nextArgument.equals("-ovi")) {
          String propertiesString = intr.nextArgument();
          oldVersionIndexes = EcmUtils
              .commaSeparatedStringToList(propertiesString);
          additionalSettings.setOldVersionIndexes(oldVersionIndexes);
        } else if (nextArgument.equals("-hp")) {
          String hashProfileCommaSeparated = intr.nextArgument();
          List<String> hashProfileList = EcmUtils
              .commaSeparatedStringToList(hashProfileCommaSeparated);
          additionalSettings.setHashProfiles(hashProfileList);
        } else {
          throw new IllegalArgumentException("wrong argument: "
              + nextArgument);
        }
        nextArgument = intr.nextArgument();
      }

      // Audit logging is best effort: a failure here is traced and the create still proceeds. The
      // repository key and certificate subject are left out of the message.
      String auditMessage = null;
      try {
        auditMessage = "_ecmCreate - account: " + account
            + " - repositoryUniqueName: " + repositoryUniqueName
            + " - repositoryDisplayName: " + repositoryDisplayName
            + " - description: " + description 
            + " - tenant: " + tenant + " - contentStorageTypeRestriction: "
            + contentStorageTypeRestriction + " - fullTextSearch: "
            + fullTextSearch + " - fullTextOptions: " + fullTextOptions
            + " - oldVersionsIndexes: " + oldVersionIndexes;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      } catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      // Full-text search always implies the "es" option, whether or not "-fto" was given. Example:
      // "-ft true -fto a" ends with {a, es}; "-ft true" alone ends with {es}.
      if (fullTextSearch) {
        if (fullTextOptions == null) {
          fullTextOptions = new HashSet<String>();
        }
        if (!fullTextOptions.contains("es")) {
          fullTextOptions.add("es");
        }
      }

      String repositoryId = MongoServiceCommandWrapper
          .configureRepositoryByVisibility(account, repositoryUniqueName,
              repositoryDisplayName, RepoKeyAndId.create(repositoryKey, null),
              certSubject, visibility, appId, description, tenant, null, null,
              contentStorageTypeRestriction, additionalSettings,
              isStrongEncryption, fullTextSearch, fullTextOptions);

      intr.println("Done: " + "Repository with ID " + repositoryId
          + " created");
    } catch (Exception e) {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }

  /**
   * Creates a repository from just an account, a name and one or more tenants. The name also
   * serves as display name and description.
   */
  public void _ecmCreateTest(EcmCommandInterpreter intr) {
    try {
      String account = null;
      String repositoryName = null;
      String tenant = null;
      Set<String> tenants = new HashSet<String>();
      List<String> oldVersionIndexes = null;

      AdditionalRepositorySettings additionalSettings = new AdditionalRepositorySettings();

      String nextArgument = intr.nextArgument();
      while (nextArgument != null) {
        if (nextArgument.equals("-ac")) {
          account = intr.nextArgument();
        } else if (nextArgument.equals("-n")) {
          repositoryName = intr.nextArgument();
        } else if (nextArgument.equals("-t")) {
          // "-t" may be repeated; every value is collected into the tenant set, while tenant
          // itself holds only the last one for the null check.
          tenant = intr.nextArgument();
          tenants.add(tenant);
        } else if (nextArgument.equals("-hp")) {
          String hashProfileCommaSeparated = intr.nextArgument();
          // Unlike "-hp" in _ecmCreate, this splits the value directly, so a missing value throws
          // NullPointerException and empty entries such as "a,,b" are kept.
          String[] splitList = hashProfileCommaSeparated.split(",");
          List<String> profiles = new ArrayList<String>();
          for (String hashProfile : splitList) {
            profiles.add(hashProfile);
          }
          additionalSettings.setHashProfiles(profiles);
        } else if (nextArgument.equals("-ovi")) {
          String propertiesString = intr.nextArgument();
          oldVersionIndexes = EcmUtils
              .commaSeparatedStringToList(propertiesString);
          additionalSettings.setOldVersionIndexes(oldVersionIndexes);
        } else {
          throw new IllegalArgumentException("wrong argument: "
              + nextArgument);
        }
        nextArgument = intr.nextArgument();
      }

      // Name and tenant are required; the account may stay null and is passed on as is.
      if ((repositoryName == null)) {
        intr.println(ERROR);
        return;
      }

      if ((tenant == null)) {
        intr.println(ERROR);
        return;
      }

      String description = repositoryName;

      String auditMessage = null;
      try {
        auditMessage = "_ecmCreateTest - account: " + account
            + " - repositoryName: " + repositoryName + " - description: "
            + description + " - tenants: " + tenants;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      } catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      String repositoryId = MongoServiceCommandWrapper.configureRepository(
          account, repositoryName, repositoryName, description, null, null,
          null, false, tenants, null, null, additionalSettings, null, null,
          null);

      intr.println("Done: " + "Repository with ID " + repositoryId
          + " created");
    } catch (Exception e) {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }

  /**
   * Takes one tenant id and prints its alias as returned by the wrapper, which may print "null".
   */
  public void _ecmShowTenantAliasForId(EcmCommandInterpreter intr) {
    try {
      String tenantId = intr.nextArgument();

      if ((tenantId == null)) {
        intr.println(ERROR);
        return;
      }

      String auditMessage = null;
      try {
        auditMessage = "_ecmShowTenantAliasForId - tenantId: " + tenantId;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      } catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      String alias = MongoServiceCommandWrapper.showTenantAliasForId(tenantId);

      intr.println("Done: " + "Alias: " + alias);
    } catch (Exception e) {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }

  /**
   * Reverse of _ecmShowTenantAliasForId: takes an alias and prints the tenant id.
   */
  public void _ecmShowTenantIdForAlias(EcmCommandInterpreter intr) {
    try {
      String tenantAlias = intr.nextArgument();

      if ((tenantAlias == null)) {
        intr.println(ERROR);
        return;
      }

      String auditMessage = null;
      try {
        auditMessage = "_ecmShowTenantIdForAlias - alias: " + tenantAlias;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      } catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      String tenantId = MongoServiceCommandWrapper
          .showTenantIdForAlias(tenantAlias);

      intr.println("Done: " + "Tenant ID: " + tenantId);
    } catch (Exception e) {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }

  /**
   * Prints the account info for one account; a null result is printed as "AccountInfo: null"
   * instead of being treated as an error.
   */
  public void _ecmCheckAccount(EcmCommandInterpreter intr) {
    try {
      String account = intr.nextArgument();

      if ((account == null)) {
        intr.println(ERROR);
        return;
      }

      String auditMessage = null;
      try {
        auditMessage = "_ecmCheckAccount - account: " + account;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      } catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      AccountInfo domainDbClient = AccountInfoImpl.getInstance();

      AccountInfo.Account accountInfo = domainDbClient.getAccountInfo(account);

      if (accountInfo == null) {
        intr.println("AccountInfo: " + accountInfo);
      } else {
        intr.println("AccountInfo: \n" + accountInfo.toString());
      }
    } catch (Exception e) {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }

  /**
   * Lists invalid account entries. With "true" the accounts are recomputed first; any other value,
   * or none at all, only reads the entries already stored.
   */
  public void _ecmShowInvalidAccounts(EcmCommandInterpreter intr) {
    try {
      String booleanString = intr.nextArgument();

      boolean withUpdate = false;

      // The comparison is case-sensitive and null-safe, so "TRUE" or a missing argument means no
      // update.
      if (Boolean.TRUE.toString().equals(booleanString)) {
        withUpdate = true;
      }

      String auditMessage = null;
      try {
        auditMessage = "_ecmShowInvalidAccounts - ";
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      } catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      Collection<InvalidAccountEntry> invalidAccounts = null;
      boolean failed = false;
      EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();

      if (withUpdate) {
        invalidAccounts = new LinkedList<InvalidAccountEntry>();
        // The search fills the list passed in and reports failure through its return value; the 0
        // is passed through unchanged.
        failed = GeneralCleanupSynchronizer.findNotExistingAccounts(0, invalidAccounts, context);
      } else {
        invalidAccounts = InvalidAccountEntryHelper.getInvalidAccountEntries(context).values();
      }
      
      // On failure nothing from the partly filled list is printed, only the failure line.
      if (!failed) {
        for (InvalidAccountEntry invalidAccountEntry : invalidAccounts) {
          intr.println("\n");
          intr.println(invalidAccountEntry.toString());
        }
        intr.println("\n");
        intr.println("Number of invalid accounts: " + invalidAccounts.size());
      } else {
        intr.println("Request failed!!!!");
      }
    } catch (Exception e) {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }
  
  /**
   * Arguments are positional: repositoryId, tenant, path, blocking, allowReplace. All five are
   * required and both flags must be exactly "true" or "false".
   */
  public void _ecmUploadModelForTenant(EcmCommandInterpreter intr) {
    try {
      String repositoryId = intr.nextArgument();

      if ((repositoryId == null)) {
        intr.println(ERROR);
        return;
      }
      
      String tenant = intr.nextArgument();

      if ((tenant == null)) {
        intr.println(ERROR);
        return;
      }

      String path = intr.nextArgument();

      if ((path == null)) {
        intr.println(ERROR);
        return;
      }

      boolean blocking = false;
      String blockingString = intr.nextArgument();
      if (blockingString == null) {
        intr.println(ERROR);
        return;
      } else if (blockingString.equals("true")) {
        blocking = true;
      } else if (blockingString.equals("false")) {
        blocking = false;
      } else {
        intr.println(ERROR);
        return;
      }

      boolean allowReplace = false;
      String allowReplaceString = intr.nextArgument();
      if (allowReplaceString == null) {
        intr.println(ERROR);
        return;
      } else if (allowReplaceString.equals("true")) {
        allowReplace = true;
      } else if (allowReplaceString.equals("false")) {
        allowReplace = false;
      } else {
        intr.println(ERROR);
        return;
      }

      String auditMessage = null;
      try {
        auditMessage = "_ecmUploadModelForTenant - repositoryId: " + repositoryId + " - tenant: " + tenant
            + " - path: " + path + " - blocking: " + blocking + " - allowReplace: " + allowReplace;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      } catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      List<String> notUploaded = MongoServiceCommandWrapper.uploadModelForTenant(repositoryId, tenant, path,
          !blocking, allowReplace);

      intr.println("Done: " + "For Repository " + repositoryId
          + " model uploaded from " + path);
      // The returned list holds the types that were skipped; an empty list prints only the done
      // line.
      for (String type : notUploaded) {
        intr.println(" not uploaded type: " + type);
      }

    } catch (Exception e) {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }
  
  /**
   * Positional repositoryId and tenantId, both required. Mongo-backed types print their extended
   * form, and any other TypeDefinition falls back to toString.
   */
  public void _ecmShowTypes(EcmCommandInterpreter intr) {
    try {
      String repositoryId = intr.nextArgument();
      String tenantId = intr.nextArgument();

      if ((repositoryId == null) || (tenantId == null)) {
        intr.println(ERROR);
        return;
      }
      
      String auditMessage = null;
      try {
        auditMessage = "_ecmShowTypes - repositoryId: " + repositoryId + " - tenantId: " + tenantId;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      } catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }
      
      List<TypeDefinition> results = MongoServiceCommandWrapper.getTypes(repositoryId, tenantId);
      
      for (TypeDefinition nextResult : results) {
        intr.println("\n\n*************** Next Type ******************");
        if (nextResult instanceof AbstractTypeDefinitionMongo) {
          AbstractTypeDefinitionMongo mndef = (AbstractTypeDefinitionMongo) nextResult;
          intr.println(mndef.toExtendedString());
        } else {
          intr.println(nextResult.toString());
        }
      }
      
    } catch (Exception e) {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }
  
  /**
   * The tenant id is optional here and is passed to the wrapper as null when omitted.
   */
  public void _ecmShowRepositoryModel(EcmCommandInterpreter intr) {
    try {
      String repositoryId = intr.nextArgument();

      if ((repositoryId == null)) {
        intr.println(ERROR);
        return;
      }
      
      String tenantId = intr.nextArgument();

      String auditMessage = null;
      try {
        auditMessage = "_ecmShowRepositoryModel - repositoryId: " + repositoryId + " - tenantId: " + tenantId;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      } catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }
      
      List<String> results = MongoServiceCommandWrapper.showRepositoryModel(repositoryId, tenantId);
      
      for (String nextResult : results) {
        intr.println(nextResult);
      }
      
    } catch (Exception e) {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }
  
  /**
   * Same argument handling as _ecmShowRepositoryModel: repositoryId is required and tenantId is
   * optional.
   */
  public void _ecmShowAddRemIndexes(EcmCommandInterpreter intr) {
    try {
      String repositoryId = intr.nextArgument();

      if ((repositoryId == null)) {
        intr.println(ERROR);
        return;
      }
      
      String tenantId = intr.nextArgument();

      String auditMessage = null;
      try {
        auditMessage = "_ecmShowAddRemIndexes - repositoryId: " + repositoryId + " - tenantId: " + tenantId;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      } catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }
      
      List<String> results = MongoServiceCommandWrapper.showAddRemIndexes(repositoryId, tenantId);
      
      for (String nextResult : results) {
        intr.println(nextResult);
      }
      
    } catch (Exception e) {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }
  
  /**
   * Like _ecmUploadModelForTenant but without a tenant. The literal "nopath" stands for a null
   * path, because a missing argument is already treated as an error.
   */
  public void _ecmUploadModelForRepository(EcmCommandInterpreter intr) {
    try {
      String repositoryId = intr.nextArgument();

      if ((repositoryId == null)) {
        intr.println(ERROR);
        return;
      }

      String path = intr.nextArgument();

      if ((path == null)) {
        intr.println(ERROR);
        return;
      } else if (path.equals("nopath")) {
        path = null;
      }

      boolean blocking = false;
      String blockingString = intr.nextArgument();
      if (blockingString == null) {
        intr.println(ERROR);
        return;
      } else if (blockingString.equals("true")) {
        blocking = true;
      } else if (blockingString.equals("false")) {
        blocking = false;
      } else {
        intr.println(ERROR);
        return;
      }

      boolean allowReplace = false;
      String allowReplaceString = intr.nextArgument();
      if (allowReplaceString == null) {
        intr.println(ERROR);
        return;
      } else if (allowReplaceString.equals("true")) {
        allowReplace = true;
      } else if (allowReplaceString.equals("false")) {
        allowReplace = false;
      } else {
        intr.println(ERROR);
        return;
      }

      String auditMessage = null;
      try {
        auditMessage = "_ecmUploadModelForRepository - repositoryId: " + repositoryId + " - path: "
            + path + " - blocking: " + blocking + " - allowReplace: " + allowReplace;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      } catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }

      List<String> resultReport = MongoServiceCommandWrapper.uploadModelForRepository(repositoryId, path,
          !blocking, allowReplace);

      // When "nopath" was given the message reads "uploaded from null".
      intr.println("Done: " + "For Repository " + repositoryId
          + " model uploaded from " + path);
      for (String next : resultReport) {
        intr.println("  " + next);
      }
    } catch (Exception e) {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }
  
  /**
   * Clears the cached type model for one repository and tenant; both arguments are required.
   */
  public void _ecmClearModelCache(EcmCommandInterpreter intr) {
    try {
      String repositoryId = intr.nextArgument();

      if ((repositoryId == null)) {
        intr.println(ERROR);
        return;
      }
      
      String tenant = intr.nextArgument();

      if ((tenant == null)) {
        intr.println(ERROR);
        return;
      }

      String auditMessage = null;
      try {
        auditMessage = "_ecmClearModelCache - repositoryId: " + repositoryId + " - tenant: " + tenant;
        MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
      } catch (Exception e) {
        Tracer.logError(logger, auditMessage, e, null, null);
      }
      
      MongoServiceCommandWrapper.clearModelCache(repositoryId, tenant);

      intr.println("Done: " + "For Repository " + repositoryId
          + " type cache cleared");
    } catch (Exception e) {
      logException(e, intr);
      intr.println("An error occured: " + e.getMessage());
    }
  }
  
}
