/*
 * Implements the REST admin API in-process. Each call resolves the account, looks repositories up
 * through the shared RestAdminInfo, and checks the repository key or certificate subject. It then
 * calls the Mongo command wrappers and DAOs to create, change, delete, export or import
 * repositories and tenants. Creating, changing and deleting repositories and tenants are bracketed
 * by synchronous audit-log start and end calls, and run under an admin context taken from the
 * master counter with the account set on it. Tenant aliases are mapped to tenant ids through
 * TenantMapperUtil throughout. Statistics come from a per-account cache map keyed first by
 * repository id and then by tenant id.
 */
package com.sap.ecm.gateway.restadmin.impl;

import com.sap.ecm.gateway.api.wrapper.MongoServiceCommandWrapper;
import com.sap.ecm.gateway.commands.EcmCommandInterpreter;
import com.sap.ecm.gateway.commons.api.AdditionalRepositorySettings;
import com.sap.ecm.gateway.commons.api.ChangeRepoSettings;
import com.sap.ecm.gateway.commons.api.RepositorySyncEntry;
import com.sap.ecm.gateway.commons.api.TenantInfo;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.commons.util.ContentStorageTypeRestriction;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Path;
import com.sap.ecm.gateway.commons.util.RepoKeyAndId;
import com.sap.ecm.gateway.commons.util.TenantApiHelper;
import com.sap.ecm.gateway.commons.util.TenantMapperUtil;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.api.DbStatistic;
import com.sap.ecm.gateway.data.api.RepositoryConfigEntry;
import com.sap.ecm.gateway.data.logging.AuditLog;
import com.sap.ecm.gateway.data.logging.SynchronousAuditLog;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;
import com.sap.ecm.gateway.data.util.StatPair;
import com.sap.ecm.gateway.mongo.accessors.DbAndConfigAccessor;
import com.sap.ecm.gateway.mongo.db.RepConfigFetchInfo;
import com.sap.ecm.gateway.mongo.repository.CertificateUtil;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;
import com.sap.ecm.gateway.mongo.repository.SystemDao;
import com.sap.ecm.gateway.mongodb.servlet.RepoTransportValidator;
import com.sap.ecm.gateway.restadmin.api.RestAdminApi;
import com.sap.ecm.server.internal.EcmInternalException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.log4j.Logger;

/**
 * Stateless apart from the shared lookup helper, the shared random source and the logger, so one
 * instance can serve many calls. Every rejected request goes through throwEcmException, which logs
 * the message at info level and then throws EcmInternalException.
 */
public class RestAdminLocalImpl implements RestAdminApi {
  /**
   * Singleton lookup helper through which every repository read by name or id goes, scoped by the
   * resolved account.
   */
  private RestAdminInfo info;
  /**
   * Alphabet for generated repository keys: 10 digits plus 26 upper-case and 26 lower-case
   * letters, 62 characters in all.
   */
  private static final String PWD_NAMESPACE = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
  /**
   * One SecureRandom shared by all instances and threads; only generateRandomPassword draws from
   * it.
   */
  private static SecureRandom random = new SecureRandom();
  
  private static Logger LOG = Logger.getLogger(RestAdminLocalImpl.class);

  /**
   * Fetches the RestAdminInfo singleton once, so all lookups in this instance share it.
   */
  public RestAdminLocalImpl() {
    this.info = RestAdminInfo.getInstance();
  }

  /**
   * Returns every repository of the resolved account as RepoInfo. Tenant aliases are filled in
   * only when includeTenants is true.
   */
  @Override
  public List<RepoInfo> getRepositories(String accountParam, boolean onlyLocal, boolean includeTenants) throws EcmInternalException {
    String account = RestAdminUtil.getAccount(accountParam);
    List<RepoInfo> repositories = getRepositoriesFromDB(account, includeTenants);
    return repositories;
  }

  /**
   * Looks up one repository by name within the account; mapTenantIds controls whether the alias
   * array is filled as well as the id array.
   */
  @Override
  public RepoInfo getRepository(String accountParam, String repositoryName, boolean mapTenantIds) throws EcmInternalException {
    String account = RestAdminUtil.getAccount(accountParam);
    RepoInfo repository = getRepositoryFromDB(account, repositoryName, mapTenantIds);
    return repository;
  }

  /**
   * Same as the lookup by name, but keyed on the repository id; both lookups convert through
   * getRepoInfoFromConfigEntry.
   */
  @Override
  public RepoInfo getRepositoryById(String accountParam, String repositoryId, boolean mapTenantIds) throws EcmInternalException {
    String account = RestAdminUtil.getAccount(accountParam);
    RepoInfo repository = getRepositoryFromDBById(account, repositoryId, mapTenantIds);
    return repository;
  }

  /**
   * Lists per-tenant details such as virus scanning and encryption strength for every tenant
   * stored for the named repository. An unknown repository yields an empty list.
   */
  @Override
  public List<RepoInfoTenant> getRepositoryTenants(String accountParam, String repositoryName) throws EcmInternalException {
    String account = RestAdminUtil.getAccount(accountParam);
    List<RepoInfoTenant> tenants = getRepositoryInfoForTenantsFromDB(account, repositoryName);
    return tenants;
  }

  /**
   * Returns the details of one tenant, addressed by alias. An unknown alias raises
   * EcmInternalException. A repository or tenant that cannot be found raises
   * CmisObjectNotFoundException.
   */
  @Override
  public RepoInfoTenant getRepositoryTenants(String accountParam, String repositoryName, String tenantAlias) throws EcmInternalException {
    String account = RestAdminUtil.getAccount(accountParam);
    RepoInfoTenant tenant = getRepositoryInfoForTenantFromDB(account, repositoryName, tenantAlias);
    return tenant;
  }

  /**
   * Public entry point for creating a repository: checks the request shape first, then delegates
   * to the account/user overload that does the work.
   */
  @Override
  public void createRepository(String accountParam, RepositoryCreationInfo repoCreateInfo, String user) throws EcmInternalException {
    String account = RestAdminUtil.getAccount(accountParam);
    // Rejects a null request, a missing unique name, and a request with neither key nor
    // certificate subject before anything is written.
    validate(repoCreateInfo);
    createRepository(repoCreateInfo, account, user);
  }
  
  /**
   * Adds a tenant to an existing repository after checking the repository key or certificate
   * subject and making sure the tenant is not already present. The repository must exist, since
   * its id is read from the lookup result.
   */
  @Override
  public void addTenant(String accountParam, AddTenantInfo tenantInfo, String repositoryName) throws EcmInternalException {
    String account = RestAdminUtil.getAccount(accountParam);
    // Null means the DAO decides the key length; it is set only when strong encryption is
    // requested. The full-text flag is always passed as null here.
    Integer contentEncryptionKeyLength=null;
    Boolean isfullTextIndexed=null;
    
    // Audit text, for example "TenantAlias: acme" for alias acme; the raw alias is used everywhere
    // else.
    String tenantAlias = new StringBuilder("TenantAlias: ").append(tenantInfo.tenantAlias).toString();
    RepoInfo repository = getRepositoryFromDB(account, repositoryName, false);

    // One admin context serves both the audit log and the DAO call, so both see the same account
    // once it is set below.
    EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
    
    SynchronousAuditLog auditLog = getSynchronousAuditLog();
    // The start entry is written before validation, so a request rejected below shows up in the
    // audit log as started, with no end entry.
    auditLog.addTenantStart(context, repository.id, repositoryName, tenantAlias);

    // The cast assumes the wrapper returns the Mongo-backed config entry; the key/cert check and
    // the tenant list both need that type.
    RepositoryConfigEntryMongo repositoryConfigEntry = (RepositoryConfigEntryMongo) MongoServiceCommandWrapper.getRepositoryConfigEntry(repository.id);
    validate(tenantInfo, repositoryConfigEntry);
    // Compares the mapped tenant id against the repository's tenant infos and throws on a match,
    // so an alias cannot be added twice.
    checkIfTenantExists(tenantInfo, repositoryConfigEntry);
    String tenantId = TenantMapperUtil.getTenantIdFromAlias(tenantInfo.tenantAlias);
    
    context.setAccount(account);
    // Sets the same tenant-admission flag that createRepository and the tenant branch of
    // changeRepository set before writing.
    context.getAdditionalContextInfo().setCheckTenantsToAdd(true);
    // Null-safe Boolean test: only an explicit true selects the 256 key-length constant. Null or
    // false leave the length null.
    if ((tenantInfo.strongEncryption != null) && tenantInfo.strongEncryption) {
      contentEncryptionKeyLength=Const.CONTENT_ENCR_KEY_LENGTH_256;
    }
    
    // No tenant virus profile is passed here; it is applied in a second step below, only when the
    // request carries one.
    SystemDao.getInstance().addTenant(repository.id, tenantId, contentEncryptionKeyLength, isfullTextIndexed, null, context);
    
    // Null leaves the virus profile as the DAO created it; any non-null value, true or false, is
    // written explicitly.
    if ((tenantInfo.virusScanStatus != null)) {
      MongoServiceCommandWrapper.setVirusProfile(repository.id, tenantId, tenantInfo.virusScanStatus, null,false);
    }
    auditLog.addTenantEnd(context, repository.id, repositoryName, tenantAlias);
  }
  

  /**
   * Public change path: always validates the key or certificate before applying repository-level
   * changes.
   */
  @Override
  public void changeRepository(String accountParam, RepositoryChangeInfo repoChangeInfo, String repositoryName, String user) throws EcmInternalException {
    changeRepositoryIntern(accountParam, repoChangeInfo, repositoryName, user, true);
  }
  
  /**
   * Shared by the public change call. The validateKeyOrCert flag lets a caller skip both the
   * key/cert check and the "at least one field" check. The repository is looked up by name before
   * any change is made.
   */
  private void changeRepositoryIntern(String accountParam, RepositoryChangeInfo repoChangeInfo, String repositoryName, String user, boolean validateKeyOrCert) throws EcmInternalException
  {
    String account = RestAdminUtil.getAccount(accountParam);
    RepoInfo repository = getRepositoryFromDB(account, repositoryName, false);
    RepositoryConfigEntryMongo repositoryConfigEntry = (RepositoryConfigEntryMongo) MongoServiceCommandWrapper.getRepositoryConfigEntry(repository.id);
    // When validation is on, a wrong key, a null request or a request with no changeable field
    // stops here, before any audit entry.
    if (validateKeyOrCert) {
      validate(repoChangeInfo, repositoryConfigEntry);
    }
    
    SynchronousAuditLog auditLog = getSynchronousAuditLog();
    // Audit start carries the requested values; the tenant alias is null because this path changes
    // the repository itself.
    auditLog.updateRepositoryStart(accountParam, repository.id, repositoryName, user, null,
        repoChangeInfo.newKey,
        repoChangeInfo.description,
        repoChangeInfo.virusScanStatus,
        repoChangeInfo.changeLogDuration,
        repoChangeInfo.hashAlgorithms,
        repoChangeInfo.oldVersionIndexes);

    // Delegates with a null tenant alias, so changeRepository takes its repository-wide branch.
    changeRepository(repoChangeInfo, repository.id, account, user);

    // The end entry may log a changeLogDuration of -1 where the request had null, because
    // changeRepository writes -1 into the request object in that case.
    auditLog.updateRepositoryEnd(accountParam, repository.id, repositoryName, user, null,
        repoChangeInfo.newKey,
        repoChangeInfo.description,
        repoChangeInfo.virusScanStatus,
        repoChangeInfo.changeLogDuration,
        repoChangeInfo.hashAlgorithms,
        repoChangeInfo.oldVersionIndexes);
  }
  
  /**
   * Public tenant change path; always validates, which also requires a non-null tenant alias.
   */
  @Override
  public void changeTenantRepository(String accountParam, RepositoryChangeInfo repoChangeInfo, String repositoryName, String tenantAlias, String user) throws EcmInternalException {
    changeTenantRepositoryIntern(accountParam, repoChangeInfo, repositoryName, tenantAlias, user, true);
  }
  
  /**
   * Differs from the repository change path in order. The audit start is written before
   * validation, and the description logged is the stored one rather than the requested one. Only
   * virus scanner settings are accepted in changeRepository for a tenant.
   */
  private void changeTenantRepositoryIntern(String accountParam, RepositoryChangeInfo repoChangeInfo, String repositoryName, String tenantAlias, String user, boolean validate) throws EcmInternalException
  {
    String account = RestAdminUtil.getAccount(accountParam);
    RepoInfo repository = getRepositoryFromDB(account, repositoryName, false);
    RepositoryConfigEntryMongo repositoryConfigEntry = (RepositoryConfigEntryMongo) MongoServiceCommandWrapper.getRepositoryConfigEntry(repository.id);
    
    SynchronousAuditLog auditLog = getSynchronousAuditLog();
    auditLog.updateRepositoryStart(account, repository.id, repositoryName, user, tenantAlias,
        repoChangeInfo.newKey,
        repository.description,
        repoChangeInfo.virusScanStatus,
        repoChangeInfo.changeLogDuration,
        repoChangeInfo.hashAlgorithms,
        repoChangeInfo.oldVersionIndexes);

    // Validation runs after the audit start, so a rejected tenant change still leaves a start
    // entry.
    if (validate) {
      validate(repoChangeInfo, repositoryConfigEntry, tenantAlias);
    }
    // Passing the alias sends changeRepository into its tenant branch. There, structural changes
    // are rejected and only the virus profile is applied.
    changeRepository(repoChangeInfo, repository.id, account, tenantAlias, user);
    auditLog.updateRepositoryEnd(account, repository.id, repositoryName, user, tenantAlias,
        repoChangeInfo.newKey,
        repository.description,
        repoChangeInfo.virusScanStatus,
        repoChangeInfo.changeLogDuration,
        repoChangeInfo.hashAlgorithms,
        repoChangeInfo.oldVersionIndexes);

  }
 
  /**
   * API overload without a tenant id; the id is derived later from the alias.
   */
  @Override
  public void deleteTenantRepository(String accountParam, String repositoryName, String tenantAlias, String repositoryKeyEncoded) throws EcmInternalException {
    deleteTenantRepository(accountParam, repositoryName, tenantAlias, null, repositoryKeyEncoded);
  }
  
  /**
   * The repository key arrives URL-encoded and is decoded before the key/cert check. A supplied
   * tenantId takes precedence over the alias, which is then used only for audit entries.
   */
  public void deleteTenantRepository(String accountParam, String repositoryName, String tenantAlias, String tenantId, String repositoryKeyEncoded) throws EcmInternalException {
    String account = RestAdminUtil.getAccount(accountParam);
    String repositoryKey = null;
   
    SynchronousAuditLog auditLog = getSynchronousAuditLog();
    auditLog.removeTenantStart(account, repositoryName, tenantAlias);

    // A null encoded key stays null and is handed to validateKeyOrCert as is, which then decides
    // whether a key is needed.
    if (repositoryKeyEncoded != null) {
      try {
        repositoryKey = decodeUTF8(repositoryKeyEncoded);
      } catch (UnsupportedEncodingException e) {
        throwEcmException("Could not decode repository key", e);
      }
    }
    // Only reached when decoding succeeded, because throwEcmException always throws.
    deleteTenantRepositoryIntern(account, repositoryName, tenantAlias, tenantId, repositoryKey);
    auditLog.removeTenantEnd(account, repositoryName, tenantAlias);

  }
  
  /**
   * Looks up the repository by name, checks the key or certificate against its config entry, and
   * removes a single tenant from it.
   */
  private void deleteTenantRepositoryIntern(String account, String repositoryName, String tenantAlias, String tenantId, String repositoryKey) throws EcmInternalException {
    RepoInfo repository = getRepositoryFromDB(account, repositoryName, false);
    RepositoryConfigEntryMongo repositoryConfigEntry = (RepositoryConfigEntryMongo) MongoServiceCommandWrapper.getRepositoryConfigEntry(repository.id);
    // Must run before the removal; a wrong key or certificate aborts the call with nothing
    // removed.
    RepoTransportValidator.validateKeyOrCert(repositoryConfigEntry, repositoryKey);
    // Falls back to mapping the alias only when the caller gave no tenant id.
    if (tenantId == null) {
      tenantId = TenantMapperUtil.getTenantIdFromAlias(tenantAlias);
    }    
    MongoServiceCommandWrapper.removeTenant(repository.id, tenantId);
  }

  /**
   * Deletes a repository by name after decoding and checking its key. The actual removal is done
   * by deleteRepositoryIntern, whose effect depends on whether tenants exist.
   */
  @Override
  public void deleteRepository(String accountParam, String repositoryName, String repositoryKeyEncoded) throws EcmInternalException {
    String repositoryKey = null;
    String account = RestAdminUtil.getAccount(accountParam);

    SynchronousAuditLog auditLog = getSynchronousAuditLog();
    // The third audit argument is an empty string on both start and end entries.
    auditLog.deleteRepositoryStart(account, repositoryName, "");

    if (repositoryKeyEncoded != null) {
      try {
        repositoryKey = decodeUTF8(repositoryKeyEncoded);
      } catch (UnsupportedEncodingException e) {
        throwEcmException("Could not decode repository key", e);
      }
    }

    RepoInfo repository = getRepositoryFromDB(account, repositoryName, false);
    RepositoryConfigEntryMongo repositoryConfigEntry = (RepositoryConfigEntryMongo) MongoServiceCommandWrapper.getRepositoryConfigEntry(repository.id);
     // Key or certificate check against the stored config; it precedes every removal call.
     RepoTransportValidator.validateKeyOrCert(repositoryConfigEntry, repositoryKey);
     
    deleteRepositoryIntern(repositoryConfigEntry);
  
    auditLog.deleteRepositoryEnd(account, repositoryName, "");
  
  }
  
  /**
   * Public, so other code can delete from an already loaded config entry without a key check. With
   * no tenants the whole repository entry is deleted. Otherwise each tenant is removed one by one
   * and deleteRepositoryEntry is not called in that branch.
   */
  public void  deleteRepositoryIntern(RepositoryConfigEntryMongo repositoryConfigEntry) {
    List<TenantInfo> tenantInfos = repositoryConfigEntry.getTenantInfos();
    // Null and an empty tenant list are treated alike and both take the delete-entry path.
    if (tenantInfos == null || tenantInfos.isEmpty()) {
      MongoServiceCommandWrapper.deleteRepositoryEntry(repositoryConfigEntry.getRepositoryId());
    } else {
      for (TenantInfo tenantInfo : tenantInfos) {
        MongoServiceCommandWrapper.removeTenant(repositoryConfigEntry.getRepositoryId(), tenantInfo.getTenantId());
      }
    }
  }

  /**
   * Removes all repositories of a closed account in one wrapper call. The interpreter below
   * collects whatever the wrapper prints so it can be returned as the reason when removal is
   * refused.
   */
  @Override
  public void deleteAllRepositoriesInAccount(String accountParam, boolean onlyLocal) throws EcmInternalException {
    Tracer.logInfo(LOG, "deleting all repsoitories for account: " + accountParam, null, null, false, null);

    String account = RestAdminUtil.getAccount(accountParam);
    // In-memory interpreter: println output goes into a StringWriter, and toString returns
    // everything printed so far. nextArgument always returns null, so the wrapper gets no extra
    // arguments from it.
    EcmCommandInterpreter intr = new EcmCommandInterpreter() {
      private StringWriter sw = new StringWriter();
      private PrintWriter writer = new PrintWriter(sw);

      @Override
      public String toString() {
        return sw.toString();
      }

      @Override
      public String nextArgument() {
        return null;
      }

      @Override
      public void println() {
        writer.println();
      }

      @Override
      public void println(String string) {
        writer.println(string);
      }

      @Override
      public void println(Object o) {
        writer.println(o);
      }
    };

    // False means nothing was removed; the collected printout becomes part of the
    // RestSecurityException message.
    boolean ok = MongoServiceCommandWrapper.removeClosedAccount(account, true, intr);
    if (ok) {
      Tracer.logInfo(LOG, "all repsoitories for account: " + accountParam + "deleted", null, null, false, null);
    } else {
      String cause = intr.toString();
      throw new RestSecurityException("Account is not expired: " + cause);
    }
  }

  /**
   * Returns the certificate subjects of a repository as an unmodifiable list, never null. A
   * repository secured by key is rejected by validateCertRepository.
   */
  @Override
  public List<String> getRepositoryCertSubjects(String account, String repositoryName) throws EcmInternalException {
    EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
    context.setAccount(account);
    if (repositoryName == null || repositoryName.length() == 0) {
      throwEcmException("For adding a certificate subject to a repository name must not be empty.");
    }
    if (account == null || account.length() == 0) {
      throwEcmException("For adding a certificate subject to a repository account must not be empty.");
    }
    
    RepConfigFetchInfo fetchInfo = new RepConfigFetchInfo();
    RepositoryConfigEntryMongo configEntry = SystemDao.getInstance().getConfigEntryByUniqueRepName(repositoryName, fetchInfo , context);
    validateCertRepository(configEntry);
    List<String> certificateSubjects = configEntry.getCertSubjects();
    // A missing subject list becomes an empty list, so callers can iterate without a null check.
    if (certificateSubjects == null) {
      certificateSubjects = Collections.emptyList();
    }
    // Wraps without copying, so the caller cannot modify the config entry's list through the
    // result.
    return Collections.unmodifiableList(certificateSubjects);
  }

  /**
   * Appends one certificate subject to a certificate-secured repository. Empty inputs and
   * duplicates are rejected; the complete resulting list is written back through SystemDao.
   */
  @Override
  public void addRepositoryCertSubjects(String account, String repositoryName, String subject) throws EcmInternalException {
    if (subject == null || subject.length() == 0) {
      throwEcmException("For adding a certificate subject to a repository subject must not be empty.");
    }
    if (repositoryName == null || repositoryName.length() == 0) {
      throwEcmException("For adding a certificate subject to a repository name must not be empty.");
    }
    if (account == null || account.length() == 0) {
      throwEcmException("For adding a certificate subject to a repository account must not be empty.");
    }
    
    EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
    context.setAccount(account);
    
    RepConfigFetchInfo fetchInfo = new RepConfigFetchInfo();
    RepositoryConfigEntryMongo configEntry = SystemDao.getInstance().getConfigEntryByUniqueRepName(repositoryName, fetchInfo , context);
    validateCertRepository(configEntry);
    List<String> certificateSubjects = configEntry.getCertSubjects();
    // Linear duplicate check by equals: for existing [A, B], adding B throws, while adding C
    // writes [A, B, C].
    if (certificateSubjects != null) {
      for (Iterator<String> it = certificateSubjects.iterator(); it.hasNext();) {
        if (subject.equals(it.next())) {
          throwEcmException("Adding a certificate subject to a repository failed, subject already exists.");
        }
      }
      // Mutates the list obtained from the config entry in place before handing it to the DAO.
      certificateSubjects.add(subject);
    } else {
      // No existing list: the stored list becomes just the new subject.
      certificateSubjects = Collections.singletonList(subject);
    }
    // The two null arguments leave the keys untouched; only the certificate subjects are written.
    SystemDao.getInstance().setRepKeysOrCertSubjects(configEntry.getRepositoryId(), null, null, certificateSubjects, context);
  }

  /**
   * Replaces the repository's keys with one newly generated random key and returns it in plain
   * text with the unique name. The caller is the only holder of the new value afterwards.
   */
  @Override
  public RepositoryResetKeyInfo resetRepositoryKey(String account, String repositoryName, String userName) throws EcmInternalException {
    EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
    context.setAccount(account);
    if (repositoryName == null || repositoryName.length() == 0) {
      throwEcmException("To reset a repository key repository name must not be empty.");
    }
    if (account == null || account.length() == 0) {
      throwEcmException("To reset a repository key a repository account must not be empty.");
    }
    
    RepConfigFetchInfo fetchInfo = new RepConfigFetchInfo();
    RepositoryConfigEntryMongo configEntry = SystemDao.getInstance().getConfigEntryByUniqueRepName(repositoryName, fetchInfo, context);

    // Fifteen characters drawn from the 62-character alphabet.
    String newPassword = generateRandomPassword();
    List<String> repKeys = Collections.singletonList(newPassword);
    // The reset is audited before the new key is stored. If storing fails, the audit entry
    // remains.
    AuditLog.resetRepositoryKey(context, configEntry.getRepositoryId(), userName);
    // Replaces all stored keys with a single-element list; the null arguments leave the
    // certificate subjects unchanged.
    DbAndConfigAccessor.setRepKeysOrCertSubjects(configEntry.getRepositoryId(),  RepoKeyAndId.convert(repKeys), null, null, context); 
    RestAdminApi.RepositoryResetKeyInfo result = new RestAdminApi.RepositoryResetKeyInfo();
    result.key = newPassword;
    result.uniqueName = repositoryName;
    return result;
  }

  /**
   * Trims the certificate subjects of a certificate-secured repository down to its first entry. It
   * does not clear them completely.
   */
  @Override
  public void deleteRepositoryCertSubjects(String account, String repositoryName) throws EcmInternalException {
    EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
    context.setAccount(account);
    if (repositoryName == null || repositoryName.length() == 0) {
      throwEcmException("For deleting certificate subjects to a repository name must not be empty.");
    }
    if (account == null || account.length() == 0) {
      throwEcmException("For deleting certificate subjects to a repository account must not be empty.");
    }
    
    RepConfigFetchInfo fetchInfo = new RepConfigFetchInfo();
    RepositoryConfigEntryMongo configEntry = SystemDao.getInstance().getConfigEntryByUniqueRepName(repositoryName, fetchInfo , context);
    validateCertRepository(configEntry);
    // Example: subjects [A, B, C] leave [A]. Null or empty lists leave remainingCertSubject null.
    String remainingCertSubject = null;
    if (configEntry.getCertSubjects() != null && !configEntry.getCertSubjects().isEmpty()) {
      remainingCertSubject = configEntry.getCertSubjects().get(0);
    }
    // With no remaining subject nothing is written at all, so an empty or missing list stays as it
    // is.
    if (remainingCertSubject != null) {
      List<String> certificateSubjects = Collections.singletonList(remainingCertSubject);
      SystemDao.getInstance().setRepKeysOrCertSubjects(configEntry.getRepositoryId(), null, null, certificateSubjects, context);
    }
  }

  /**
   * Flattens the account's cached statistics into one entry per repository and tenant pair. The
   * pre-sized capacity is only the number of repositories; the list grows as tenants are added.
   */
  @Override
  public StatisticsInfo[] getStatistics(String accountParam, boolean onlyLocal) {
    String account = RestAdminUtil.getAccount(accountParam);

    HashMap<String, HashMap<String, StatPair>> statisticsFromCache = getStatisticsMap(account);
    // A null cache for the account makes this method return null rather than an empty array.
    if (statisticsFromCache == null) {
      return null;
    }

    List<StatisticsInfo> statistics = new ArrayList<StatisticsInfo>(statisticsFromCache.size());
    // Outer keys are repository ids, inner keys are tenant ids; every pair is converted by the
    // private getStatistics.
    for (String nextRepId : statisticsFromCache.keySet()) {
      HashMap<String, StatPair> tenantMap = statisticsFromCache.get(nextRepId);
      for (String tenantId : tenantMap.keySet()) {
        StatisticsInfo info = getStatistics(tenantMap, nextRepId, tenantId);
        statistics.add(info);
      }
    }
    return statistics.toArray(new StatisticsInfo[0]);
  }

  /**
   * Statistics for every tenant of one named repository. The repository config must exist, since
   * its id is read directly.
   */
  @Override
  public StatisticsInfo[] getStatistics(String accountParam, String repositoryName) {
    String account = RestAdminUtil.getAccount(accountParam);
    RepositoryConfigEntry repositoryConfigEntry = info.getRepositoryByName(account, repositoryName);

    String repositoryId = repositoryConfigEntry.getRepositoryId();
    HashMap<String, HashMap<String, StatPair>> statisticsFromCache = getStatisticsMap(account);
    if (statisticsFromCache == null) {
      return null;
    }
    List<StatisticsInfo> statistics = new ArrayList<StatisticsInfo>();

    HashMap<String, StatPair> tenantMap = statisticsFromCache.get(repositoryId);
    // A repository with no cached statistics returns null rather than an empty array.
    if (tenantMap == null) {
      return null;
    }
    for (String tenantId : tenantMap.keySet()) {
      StatisticsInfo info = getStatistics(tenantMap, repositoryId, tenantId);
      statistics.add(info);
    }
    StatisticsInfo[] result = new StatisticsInfo[statistics.size()];
    return statistics.toArray(result);
  }

  /**
   * Statistics for one tenant of one repository, addressed by alias. An unknown alias throws;
   * missing cache data returns null.
   */
  @Override
  public StatisticsInfo getStatistics(String accountParam, String repositoryName, String tenantAlias) throws EcmInternalException {
    String account = RestAdminUtil.getAccount(accountParam);

    RepositoryConfigEntry repositoryConfigEntry = info.getRepositoryByName(account, repositoryName);
    String repositoryId = repositoryConfigEntry.getRepositoryId();
    // Throws when the alias maps to no tenant id, before the cache is read.
    String tenantId = TenantMapperUtil.getTenantIdFromAlias(tenantAlias);
    if (tenantId == null)
      throwEcmException(new StringBuilder("Unknown tenant alias '").append(tenantAlias).append("'").toString());

    // Here a null return can mean no account cache, no repository entry, or (through the private
    // helper) no tenant entry.
    HashMap<String, HashMap<String, StatPair>> statisticsFromCache = getStatisticsMap(account);
    if (statisticsFromCache == null) {
      return null;
    }
    HashMap<String, StatPair> tenantMap = statisticsFromCache.get(repositoryId);
    if (tenantMap == null) {
      return null;
    }
    StatisticsInfo statistics = getStatistics(tenantMap, repositoryId, tenantId);
    return statistics;
  }

  /**
   * Starts an export from the source repository and tenant into a path of the target repository
   * and tenant. Both keys and the path are validated first, and the job id returned by the wrapper
   * is returned.
   */
  @Override
  public String exportRepository(String accountParam, ExportInfo exportInfo) throws EcmInternalException {
    String srcTenantId;
    // A null alias means the tenant of the current call, as reported by TenantApiHelper; the
    // target tenant below follows the same rule.
    if (exportInfo.sourceTenantAlias == null) {
      srcTenantId = TenantApiHelper.getTenantData().getId();
    } else {
      srcTenantId = TenantMapperUtil.getTenantIdFromAlias(exportInfo.sourceTenantAlias);
    }

    String targetTenantId;
    if (exportInfo.targetTenantAlias == null) {
      targetTenantId = TenantApiHelper.getTenantData().getId();
    } else {
      targetTenantId = TenantMapperUtil.getTenantIdFromAlias(exportInfo.targetTenantAlias);
    }

    String account = RestAdminUtil.getAccount(accountParam);
    RepoInfo srcRepository = getRepositoryFromDB(account, exportInfo.sourceRepositoryName, false);
    RepoInfo targetRepository = getRepositoryFromDB(account, exportInfo.targetRepositoryName, false);

    // Each repository is checked against its own tenant and key; either failure aborts before any
    // job is started.
    RepoTransportValidator.validate(account, srcRepository.id, srcTenantId, exportInfo.sourceKey);
    RepoTransportValidator.validate(account, targetRepository.id, targetTenantId, exportInfo.targetKey);
    // The export path is validated against the target repository, which is where the export files
    // are written.
    RepoTransportValidator.validatePath(account, targetRepository.id, targetTenantId, exportInfo.exportPath);

    long splitSizeInByte = 0;
    // Only a positive size is converted; null, zero or negative leave 0, which the next block
    // replaces with the default.
    if (exportInfo.splitSizeInMb != null && exportInfo.splitSizeInMb.intValue() > 0) {
      splitSizeInByte = RepoTransportValidator.convertAndValidateSplitSize(exportInfo.splitSizeInMb);
    }
    // default split size when none is given
    if (splitSizeInByte <= 0) {
      splitSizeInByte = 1410065408;
    }
    // Runs synchronously unless the request explicitly sets synchronously to false.
    boolean synchronous = (exportInfo.synchronously == null) ? true : exportInfo.synchronously.booleanValue();

    String auditMessage = null;
    // Audit logging is best effort: any exception is logged and the export proceeds.
    try {
      auditMessage = new StringBuilder("exportDataToRepo - srcRepository.id: ")
          .append(srcRepository.id).append("srcTenantId: ")
          .append(srcTenantId).append("exportInfo.exportPath: ")
          .append(exportInfo.exportPath).append(" targetRepository.id: ")
          .append(targetRepository.id).append("targetTenantId: ")
          .append(targetTenantId).toString();

      MongoServiceCommandWrapper.auditLogOsgi(auditMessage);

    } catch (Exception e) {
      Tracer.logError(LOG, auditMessage, e, null, null);
    }

    // The path string is converted with Path.getPath before it is handed to the wrapper.
    String jobId = MongoServiceCommandWrapper.exportDataToRepo(srcRepository.id, srcTenantId, targetRepository.id, targetTenantId, Path.getPath(exportInfo.exportPath),
        splitSizeInByte, synchronous);
    return jobId;
  }

  /**
   * Starts an import from a path of the source repository into the target repository and tenant.
   * Defaults apply when options are null: synchronous, stable ids, merge and type import are on,
   * and changeRoot is off.
   */
  @Override
  public String importRepository(String accountParam, ImportInfo importInfo) throws EcmInternalException {
    String srcTenantId;
    if (importInfo.sourceTenantAlias == null) {
      srcTenantId = TenantApiHelper.getTenantData().getId();
    } else {
      srcTenantId = TenantMapperUtil.getTenantIdFromAlias(importInfo.sourceTenantAlias);
    }

    String targetTenantId;
    if (importInfo.targetTenantAlias == null) {
      targetTenantId = TenantApiHelper.getTenantData().getId();
    } else {
      targetTenantId = TenantMapperUtil.getTenantIdFromAlias(importInfo.targetTenantAlias);
    }

    String account = RestAdminUtil.getAccount(accountParam);
    RepoInfo srcRepository = getRepositoryFromDB(account, importInfo.sourceRepositoryName, false);
    RepoInfo targetRepository = getRepositoryFromDB(account, importInfo.targetRepositoryName, false);

    // The target key is checked first, then the source key; each check is against its own
    // repository and tenant.
    RepoTransportValidator.validate(account, targetRepository.id, targetTenantId, importInfo.targetKey);
    RepoTransportValidator.validate(account, srcRepository.id, srcTenantId, importInfo.sourceKey);
    // Unlike export, the path is validated against the source repository, where the files are read
    // from.
    RepoTransportValidator.validatePath(account, srcRepository.id, srcTenantId, importInfo.importPath);

    // A null option takes the default written after the colon; an explicit value always wins.
    boolean synchronous = (importInfo.synchronously == null) ? true : importInfo.synchronously.booleanValue();
    boolean stableIds = (importInfo.stableIds == null) ? true : importInfo.stableIds.booleanValue();
    boolean changeRoot = (importInfo.changeRoot == null) ? false : importInfo.changeRoot.booleanValue();
    boolean merge = (importInfo.merge == null) ? true : importInfo.merge.booleanValue();
    boolean importTypes = (importInfo.importTypes == null) ? true : importInfo.importTypes.booleanValue();

    String auditMessage = null;
    try {
      auditMessage = new StringBuilder("importRepository - targetRepository.id: ")
          .append(targetRepository.id).append("targetTenantId: ")
          .append(targetTenantId).append("importInfo.importPath: ")
          .append(importInfo.importPath).append("srcRepository.id: ")
          .append(srcRepository.id).append("srcTenantId: ")
          .append(srcTenantId).toString();

      MongoServiceCommandWrapper.auditLogOsgi(auditMessage);

    } catch (Exception e) {
      Tracer.logError(LOG, auditMessage, e, null, null);
    }

    // Argument order differs from export: target repository and tenant come first, then the path,
    // then source repository and tenant.
    String jobId = MongoServiceCommandWrapper.importDataFromRepo(targetRepository.id, targetTenantId, Path.getPath(importInfo.importPath), srcRepository.id, srcTenantId, stableIds,
        changeRoot, merge, importTypes, synchronous);
    return jobId; 
  }


  /**
   * Lists the transport jobs of one repository tenant since an optional date. The account is used
   * as passed here, without RestAdminUtil.getAccount.
   */
  @Override
  public List<JobDetails> getTransportJobs(String account, String repoName, String tenantAlias, Date since) throws EcmInternalException {
    RepoInfo repository = getRepositoryFromDB(account, repoName, false);
    String tenantId = TenantMapperUtil.getTenantIdFromAlias(tenantAlias);

    RepoTransportValidator.validate(account, repository.id, tenantId);

    // A null date is passed as 0 milliseconds to the history query.
    long sinceInMillis = since == null ? 0 : since.getTime();
    List<RepositorySyncEntry> transportHistory = MongoServiceCommandWrapper.getTransportHistory(repository.id, tenantId, sinceInMillis);
    List<JobDetails> jobs = new ArrayList<JobDetails>();
    // A null history yields an empty list, never null; otherwise each entry is copied, including
    // its info rendered as text as the state.
    if (transportHistory != null) {
      for (RepositorySyncEntry entry : transportHistory) {
        JobDetails job = new JobDetails();
        job.jobId = entry.getIdentifier();
        job.startTime = new Date(entry.getStartTime());
        job.subType = entry.getSubType();
        job.state = entry.getInfo().toString();

        jobs.add(job);
      }
      return jobs;
    }
    return jobs;
  }

  /**
   * Returns one transport job by id, or null when the wrapper knows no such job. The state field
   * is not filled in here.
   */
  @Override
  public JobDetails getTransportJob(String account, String repoName, String tenantAlias, String jobId) throws EcmInternalException {
     RepoInfo repository = getRepositoryFromDB(account, repoName, false);
    String tenantId = TenantMapperUtil.getTenantIdFromAlias(tenantAlias);

    RepoTransportValidator.validate(account, repository.id, tenantId);

    RepositorySyncEntry transportState = MongoServiceCommandWrapper.getTransportJobState(repository.id, tenantId, jobId);
    JobDetails job = new JobDetails();
    if (transportState != null) {
      job.jobId = transportState.getIdentifier();
      job.startTime = new Date(transportState.getStartTime());
      job.subType = transportState.getSubType();
      return job;
          
    }
    return null;
  }
  
  
  /**
   * Converts every config entry of the account to RepoInfo. Tenant aliases are added only when
   * requested and present; ids that have no alias get a placeholder.
   */
  private List<RepoInfo> getRepositoriesFromDB(String account, boolean includeTenants) throws EcmInternalException {
    List<RepoInfo> result = new ArrayList<RepoInfo>();
    List<RepositoryConfigEntry> repoConfigs = info.getRepositories(account);
    for (RepositoryConfigEntry repositoryConfigEntry : repoConfigs) {
      RepoInfo repoInfo = new RepoInfo();
      repoInfo.application = repositoryConfigEntry.getAppId();
      repoInfo.description = repositoryConfigEntry.getDescription();
      repoInfo.displayName = repositoryConfigEntry.getRepositoryName();
      repoInfo.id = repositoryConfigEntry.getRepositoryId();
      repoInfo.name = repositoryConfigEntry.getRepositoryUniqueName();
      repoInfo.virusScanStatus = repositoryConfigEntry.isVirusScannerEnabled();
      // Change-log duration is shown only when the flag is explicitly true. Example: a stored
      // 7200000 gives 2 and 5400000 gives 1, because long division truncates; otherwise it is 0.
      if (repositoryConfigEntry.getAdditionalSettings() != null && repositoryConfigEntry.getAdditionalSettings().isEnableChangeLog() != null && repositoryConfigEntry.getAdditionalSettings().isEnableChangeLog() == true) {
        repoInfo.changeLogDuration = repositoryConfigEntry.getAdditionalSettings().getTimeoutOrDisabledTime() / 3600000L;
      } else {
        repoInfo.changeLogDuration = 0L;
      }
      // Hash profiles are joined into one comma-separated string only when present and non-empty;
      // otherwise the field keeps its default.
      if ((repositoryConfigEntry.getAdditionalSettings() != null) && (repositoryConfigEntry.getAdditionalSettings().getHashProfiles() != null)
          && !repositoryConfigEntry.getAdditionalSettings().getHashProfiles().isEmpty()) {
        repoInfo.hashAlgorithms = EcmUtils.stringListToCommaSeparatedString(repositoryConfigEntry.getAdditionalSettings().getHashProfiles());
      }
      // Null-safe read: without additional settings the old version indexes are treated as absent.
      List<String> oldVersionIndexes = (repositoryConfigEntry.getAdditionalSettings() != null) ? repositoryConfigEntry.getAdditionalSettings().getOldVersionIndexes() : null;
      if ((oldVersionIndexes != null) && !oldVersionIndexes.isEmpty()) {
        repoInfo.oldVersionIndexes = EcmUtils.stringListToCommaSeparatedString(oldVersionIndexes);
      }
      if (includeTenants && repositoryConfigEntry.getTenants() != null && repositoryConfigEntry.getTenants().size() > 0) {
        String tenantAliases[] = new String[repositoryConfigEntry.getTenants().size()];
        int i = 0;
        for (String tenantId : repositoryConfigEntry.getTenants()) {
          String alias = TenantMapperUtil.getTenantAliasFromIdOrUnknown(tenantId);
          // Placeholder for an unmapped id, for example "<unknown id=t1>" for tenant id t1.
          tenantAliases[i++] = (alias != null) ? alias : (new StringBuilder("<unknown id=").append(tenantId).append(">").toString());
        }
        repoInfo.tenant = tenantAliases;
      }
      result.add(repoInfo);
    }
    return result;
  }

  /**
   * Single repository by name: the lookup goes through RestAdminInfo and the conversion through
   * getRepoInfoFromConfigEntry.
   */
  private RepoInfo getRepositoryFromDB(String account, String repositoryName, boolean mapTenantIds) throws EcmInternalException {

    RepositoryConfigEntry repositoryConfigEntry = info.getRepositoryByName(account, repositoryName);
    RepoInfo repoInfo = getRepoInfoFromConfigEntry(repositoryConfigEntry, mapTenantIds);
    return repoInfo;

  }
  
  /**
   * Same conversion as by name, but the lookup is by repository id within the account.
   */
  private RepoInfo getRepositoryFromDBById(String account, String repositoryId, boolean mapTenantIds) throws EcmInternalException {

    RepositoryConfigEntry repositoryConfigEntry = info.getRepositoryById(account, repositoryId);
    RepoInfo repoInfo = getRepoInfoFromConfigEntry(repositoryConfigEntry, mapTenantIds);
    return repoInfo;

  }

  /**
   * Converts one config entry into RepoInfo, always filling tenant ids and filling aliases only
   * when mapTenantIds is true. The entry's tenant list must not be null, because its size is read
   * directly.
   */
  private RepoInfo getRepoInfoFromConfigEntry(RepositoryConfigEntry repositoryConfigEntry, boolean mapTenantIds) {
    RepoInfo repoInfo = new RepoInfo();
    repoInfo.application = repositoryConfigEntry.getAppId();
    repoInfo.description = repositoryConfigEntry.getDescription();
    repoInfo.displayName = repositoryConfigEntry.getRepositoryName();
    repoInfo.id = repositoryConfigEntry.getRepositoryId();
    repoInfo.name = repositoryConfigEntry.getRepositoryUniqueName();
    // Both arrays are sized to the tenant count. With mapTenantIds false the alias array stays
    // full of nulls of that length.
    String tenantAliases[] = new String[repositoryConfigEntry.getTenants().size()];
    String tenantIds[] = new String[repositoryConfigEntry.getTenants().size()];
    int i = 0;
    for (String tenantId : repositoryConfigEntry.getTenants()) {
      tenantIds[i] = tenantId;
      // Alias lookup per tenant, with the same "<unknown id=…>" placeholder as in the list
      // conversion.
      if (mapTenantIds) {
        String alias = TenantMapperUtil.getTenantAliasFromIdOrUnknown(tenantId);
        tenantAliases[i] = (alias != null) ? alias : (new StringBuilder("<unknown id=").append(tenantId).append(">").toString());
      }
      i++;
    }
    repoInfo.tenant = tenantAliases;
    repoInfo.tenantIds = tenantIds;
    repoInfo.virusScanStatus = repositoryConfigEntry.isVirusScannerEnabled();
    
    // Settings-derived fields are left at their defaults when the entry carries no additional
    // settings.
    AdditionalRepositorySettings additionalSettings = repositoryConfigEntry.getAdditionalSettings();
    if (additionalSettings != null) {
      List<String> hashProfiles = additionalSettings.getHashProfiles();
      if ((hashProfiles != null) && !hashProfiles.isEmpty()) {
        repoInfo.hashAlgorithms = EcmUtils.getCollectionAsCommaSeparatedString(hashProfiles);
      }

      // Same truncating conversion as in getRepositoriesFromDB; a null or false flag gives 0.
      if (additionalSettings.isEnableChangeLog() != null && additionalSettings.isEnableChangeLog() == true) {
        repoInfo.changeLogDuration = (additionalSettings.getTimeoutOrDisabledTime() / 3600000);
      } else {
        repoInfo.changeLogDuration = 0L;
      }

      List<String> oldVersionIndexes = additionalSettings.getOldVersionIndexes();
      if ((oldVersionIndexes != null) && !oldVersionIndexes.isEmpty()) {
        repoInfo.oldVersionIndexes = EcmUtils.getCollectionAsCommaSeparatedString(oldVersionIndexes);
      }

    }
    return repoInfo;
  }

  /**
   * Reads tenant-level records for the named repository from the database. A missing config or id
   * returns an empty list rather than throwing.
   */
  private List<RepoInfoTenant> getRepositoryInfoForTenantsFromDB(String account, String repositoryName) throws EcmInternalException {
    List<RepoInfoTenant> result = new ArrayList<RepoInfoTenant>();
    RepositoryConfigEntry repositoryConfigEntry = info.getRepositoryByName(account, repositoryName);
    // Guards both a missing config entry and one without an id before the tenant query.
    if (repositoryConfigEntry != null && repositoryConfigEntry.getRepositoryId() != null) {
      List<RepositoryInfoMongo> repoInfos = info.getTenantsForRepositoryFromDB(account, repositoryConfigEntry.getRepositoryId());
      for (RepositoryInfoMongo repositoryInfoMongo : repoInfos) {
        result.add(convertMongoInfo(repositoryInfoMongo));
      }
    }
    return result;
  }

  /**
   * Finds the tenant record whose tenant id matches the mapped alias. Every failure to find it
   * ends in CmisObjectNotFoundException naming the account, alias and repository.
   */
  private RepoInfoTenant getRepositoryInfoForTenantFromDB(String account, String repositoryName, String tenantAlias) throws EcmInternalException {
    String tenantId = TenantMapperUtil.getTenantIdFromAlias(tenantAlias);
    if (tenantId == null)
      throwEcmException(new StringBuilder("Unknown tenant alias '").append(tenantAlias).append("'").toString());

    RepositoryConfigEntry repositoryConfigEntry = info.getRepositoryByName(account, repositoryName);
    if (repositoryConfigEntry != null && repositoryConfigEntry.getRepositoryId() != null) {
      List<RepositoryInfoMongo> repoInfos = info.getTenantsForRepositoryFromDB(account, repositoryConfigEntry.getRepositoryId());
      for (RepositoryInfoMongo repositoryInfoMongo : repoInfos) {
        // Matches on tenant id, not alias; the first match wins.
        if (repositoryInfoMongo.getTenant().equals(tenantId)) {
          return convertMongoInfo(repositoryInfoMongo);
        }
      }
    }
    // Reached when the repository is unknown or no stored tenant matches the id.
    throw new CmisObjectNotFoundException(new StringBuilder("Repository not found").append(" for account '").append(account).append("', tenant '").append(tenantAlias)
        .append("', repository name '").append(repositoryName).append("'").toString());
  }

  /**
   * Builds the per-tenant view: alias (or the mapper's unknown value), id, virus flag and
   * strong-encryption flag.
   */
  private RepoInfoTenant convertMongoInfo(RepositoryInfoMongo repositoryInfoMongo) throws EcmInternalException {
    RepoInfoTenant repoInfoTenant = new RepoInfoTenant();
    repoInfoTenant.tenantAlias = TenantMapperUtil.getTenantAliasFromIdOrUnknown(repositoryInfoMongo.getTenant());
    repoInfoTenant.tenantId = repositoryInfoMongo.getTenant();
    repoInfoTenant.virusScanStatus = repositoryInfoMongo.isVirusScannerEnabled();
    // Strong encryption is reported only for a stored length equal to the 256 constant; null or
    // any other length reports false.
    if ((repositoryInfoMongo.getContentEncryptionLength() != null) &&
        (repositoryInfoMongo.getContentEncryptionLength().intValue() == Const.CONTENT_ENCR_KEY_LENGTH_256)){
       repoInfoTenant.strongEncryption=true;
    } else {
      repoInfoTenant.strongEncryption=false;
    }
    return repoInfoTenant;
  }

  /**
   * Creates the repository and returns its new id. The admin context is bound to the current
   * tenant id and to the user, replaced when null. Audit start and end bracket the creation, and
   * the repository's own certificate is added after it exists.
   */
  public String createRepository(RepositoryCreationInfo repoCreateInfo, String account, String user) {
    EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(TenantApiHelper.getId(null), EcmUtils.getReplacementIfNull(RestAdminLocalImpl.class, user));
    context.setAccount(account);
    context.getAdditionalContextInfo().setCheckTenantsToAdd(true);
    Integer contentEncryptionKeyLength = null;
    
    SynchronousAuditLog auditLog = getSynchronousAuditLog();
    auditLog.createRepositoryStart(context, repoCreateInfo.uniqueName, repoCreateInfo.displayName, repoCreateInfo.applicationId);

    if ((repoCreateInfo.strongEncryption != null) && repoCreateInfo.strongEncryption) {
      contentEncryptionKeyLength = Const.CONTENT_ENCR_KEY_LENGTH_256;
    }
    String protection;
    // A certificate subject selects certificate protection; otherwise the repository is protected
    // by key, even if both key and subject are given.
    if (repoCreateInfo.certSubject != null) {
      protection = "certprotected";
    } else {
      protection = "protected";
    }
    AdditionalRepositorySettings additionalProperties = null;
    // Additional settings are created only when something needs them: a positive change-log
    // duration, hash algorithms, or old version indexes.
    if (repoCreateInfo.changeLogDuration > 0 || repoCreateInfo.hashAlgorithms != null) {
      additionalProperties = new AdditionalRepositorySettings();
      if (repoCreateInfo.changeLogDuration > 0) {
        // Duration is multiplied by 3600000 for storage, e.g. 2 becomes 7200000, which the read
        // paths divide back to 2.
        long timeoutOrDisabledTime = 3600000 * repoCreateInfo.changeLogDuration;
        additionalProperties.enableChangeLog(true, timeoutOrDisabledTime, true);
      }

      additionalProperties.setHashProfiles(EcmUtils.commaSeparatedStringToList(repoCreateInfo.hashAlgorithms));
    }

    // Old version indexes can create the settings object on their own, even when no change log or
    // hash algorithms were requested.
    if (repoCreateInfo.oldVersionIndexes != null) {
      if (additionalProperties == null) {
        additionalProperties = new AdditionalRepositorySettings();
      }
      List<String> oldVersionIndexList = EcmUtils.commaSeparatedStringToList(repoCreateInfo.oldVersionIndexes);
      additionalProperties.setOldVersionIndexes(oldVersionIndexList);
    }

    // Registers the repository with its key (wrapped by RepoKeyAndId.create), certificate subject,
    // protection mode, virus status, optional settings and key length; the result is the new
    // repository id.
    String repositoryId = SystemDao.getInstance().configureRepositoryByVisibility(repoCreateInfo.uniqueName, repoCreateInfo.displayName,
        RepoKeyAndId.create(repoCreateInfo.key,null), repoCreateInfo.certSubject, protection, repoCreateInfo.applicationId, repoCreateInfo.description, null,
        repoCreateInfo.virusScanStatus, null, ContentStorageTypeRestriction.NONE, additionalProperties, contentEncryptionKeyLength, null, null, null, context);

    // Runs after configuration because it needs the new repository id.
    CertificateUtil.addOwnCertificate(context, repositoryId, repoCreateInfo.certSubject);
    auditLog.createRepositoryEnd(context, repositoryId, repoCreateInfo.uniqueName, repoCreateInfo.displayName, repoCreateInfo.applicationId);
    return repositoryId;
  }

  /**
   * Protected factory, so a subclass can supply a different audit log; a new instance is created
   * per call.
   */
  protected SynchronousAuditLog getSynchronousAuditLog() {
    return new SynchronousAuditLog();
  }
  
  /**
   * Repository-wide variant: a null tenant alias selects the repository branch of the full
   * overload.
   */
  private void changeRepository(RepositoryChangeInfo repoChangeInfo, String repositoryId, String account, String user) throws EcmInternalException {
    changeRepository(repoChangeInfo, repositoryId, account, null, user);
  }

  /**
   * True when no new key is requested, or when DbAndConfigAccessor does not rate the requested key
   * as invalid. Used to skip the settings update for a key that it rejects.
   */
  private boolean isKeyChangeWontFail(String newKey) {
    if (newKey == null) {
      return true;
    }
    if (!DbAndConfigAccessor.isRepositoryKeyInvalid(newKey)) {
      return true;
    }
    return false;
  }
  
  /**
   * Applies a change request. The new key is always applied to the repository as a whole. A null
   * alias updates repository settings through setForRepository. A tenant alias allows only a
   * change of that tenant's virus profile; other fields there cause an exception.
   */
  private void changeRepository(RepositoryChangeInfo repoChangeInfo, String repositoryId, String account, String tenantAlias, String user) throws EcmInternalException {
    String tenantId = null;
    // An alias that maps to no tenant id throws before any change is made.
    if (tenantAlias != null) {
      tenantId = TenantMapperUtil.getTenantIdFromAlias(tenantAlias);
      if (tenantId == null)
        throwEcmException(new StringBuilder("Unknown tenant alias '").append(tenantAlias).append("'").toString());
    }

    // The key is replaced before any other setting and before isKeyChangeWontFail is consulted, so
    // it applies even when the settings update below is skipped.
    if (repoChangeInfo.newKey != null) {
      List<String> keys = Collections.singletonList(repoChangeInfo.newKey);
      MongoServiceCommandWrapper.setKeys(repositoryId, RepoKeyAndId.convert(keys), null);
    }

    // Null means "leave the change log as it is"; -1 is passed as the time when no duration
    // applies.
    Boolean enableChangeLog = null;
    long getTimeoutOrDisabledTime = -1;
    if (repoChangeInfo.changeLogDuration != null) {
      if (repoChangeInfo.changeLogDuration <= 0) {
        enableChangeLog = Boolean.FALSE;
      } else {
        enableChangeLog = Boolean.TRUE;
        getTimeoutOrDisabledTime = 3600000 * repoChangeInfo.changeLogDuration;
      }
    } else {
      // Writes -1 into the caller's request object, so later readers of the request, such as the
      // audit end entry, see -1 rather than null.
      repoChangeInfo.changeLogDuration = new Long(-1);
    }

    // Repository branch: settings are written only when at least one setting field is present and
    // the key check passes.
    if (tenantId == null) {

      // A description-only request counts as a change here; a request with only newKey set skips
      // setForRepository.
      if (((repoChangeInfo.newUniqueName != null) || (repoChangeInfo.description != null) || (repoChangeInfo.virusScanStatus != null) || (repoChangeInfo.hashAlgorithms != null) || (repoChangeInfo.oldVersionIndexes != null) || (enableChangeLog != null))
          && isKeyChangeWontFail(repoChangeInfo.newKey)) {
        // Conversion with none-handling, applied to both the hash algorithms and the old version
        // indexes.
        List<String> hashAlgorithms = EcmUtils.commaSeparatedStringToListWithNoneHandling(repoChangeInfo.hashAlgorithms);
        List<String> oldVersionIndexes = EcmUtils.commaSeparatedStringToListWithNoneHandling(repoChangeInfo.oldVersionIndexes);

        ChangeRepoSettings changeRepoSettings = new ChangeRepoSettings();
        changeRepoSettings.setHashProfiles(hashAlgorithms);
        changeRepoSettings.setOldVersionIndexes(oldVersionIndexes);
        changeRepoSettings.setDescription(repoChangeInfo.description);
        MongoServiceCommandWrapper.setForRepository(repositoryId, null, repoChangeInfo.newUniqueName, repoChangeInfo.virusScanStatus, null, enableChangeLog, getTimeoutOrDisabledTime,
            null, changeRepoSettings, null, null);
      }

    } else {
      // A tenant request with a rename, hash, index or change-log field is refused outright.
      // Description and key are not part of this check.
      if (repoChangeInfo.newUniqueName != null || repoChangeInfo.hashAlgorithms != null || repoChangeInfo.oldVersionIndexes != null || enableChangeLog != null) {
        throwEcmException("For a tenant repository only virus scanner settings can be changed.");
      }
      // The tenant's virus profile is set through a RepositoryDao bound to a context carrying the
      // tenant id, the user and the account.
      if (repoChangeInfo.virusScanStatus != null) {
        EcmContext tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenantId, EcmUtils.getReplacementIfNull(RestAdminLocalImpl.class, user));
        tenantContext.setAccount(account);
        tenantContext.getAdditionalContextInfo().setCheckTenantsToAdd(true);
        // The DAO is obtained per call for this tenant context and repository id.
        RepositoryDao repositoryDao = RepositoryDao.getRepositoryDao(tenantContext, repositoryId);
        repositoryDao.setVirusProfile(repoChangeInfo.virusScanStatus, null, false);
      }
    }
  }


  /**
   * Checks run in order and throwEcmException always throws, so the first failing check decides
   * the message.
   */
  private void validate(RepositoryCreationInfo repoCreateInfo) throws EcmInternalException {
    if (repoCreateInfo == null) {
      throwEcmException("No parseable JSON object found in create repository request.");
    }
    if (repoCreateInfo.uniqueName == null) {
      throwEcmException("No unique name found in create repository request.");
    }
    // Either a key or a certificate subject is enough; createRepository uses the subject to choose
    // the protection mode.
    if (repoCreateInfo.key == null && repoCreateInfo.certSubject == null) {
      throwEcmException("No secret key or cert subject found in create repository request.");
    }
  }

  /**
   * Tenant variant: a missing alias is rejected first, then the repository-level checks run.
   */
  private void validate(RepositoryChangeInfo repoChangeInfo, RepositoryConfigEntryMongo repositoryConfigEntry, String tenantAlias) throws EcmInternalException {
    if (tenantAlias == null) {
      throwEcmException("No tenant alias change repository request.");
    }
    validate(repoChangeInfo, repositoryConfigEntry);

  }

  /**
   * Rejects a null request, a key or certificate that does not match the stored config, and a
   * request with no changeable field, in that order.
   */
  private void validate(RepositoryChangeInfo repoChangeInfo, RepositoryConfigEntryMongo repositoryConfigEntry) throws EcmInternalException {
    if (repoChangeInfo == null) {
      throwEcmException("No parseable JSON object found in change repository request.");
    }
    // The request's current key field is checked, not newKey; this check guards every change.
    RepoTransportValidator.validateKeyOrCert(repositoryConfigEntry, repoChangeInfo.key);
    // Every changeable field is null: for example, a request carrying only the current key fails
    // here.
    if (repoChangeInfo.newUniqueName == null && repoChangeInfo.description == null && repoChangeInfo.newKey == null && repoChangeInfo.virusScanStatus == null
        && repoChangeInfo.changeLogDuration == null && repoChangeInfo.hashAlgorithms == null && repoChangeInfo.oldVersionIndexes == null) {

      throwEcmException("One of the changeable fields must be contained in change repository request.");
    }
  }

  /**
   * Add-tenant checks: request present, key or certificate matching the repository, then alias
   * present.
   */
  private void validate(RestAdminApi.AddTenantInfo tenantInfo, RepositoryConfigEntryMongo repositoryConfigEntry) throws EcmInternalException {
    if (tenantInfo == null) {
      throwEcmException("No parseable JSON object found in add tenant request.");
    }
    RepoTransportValidator.validateKeyOrCert(repositoryConfigEntry, tenantInfo.key);
    if (tenantInfo.tenantAlias == null) {
      throwEcmException("No tenant alias found in add tenant request.");
    }
  }

  /**
   * Certificate-subject operations are allowed only on repositories not secured by key.
   */
  private void validateCertRepository(RepositoryConfigEntryMongo configEntry) throws EcmInternalException {
    if (configEntry.isKeySecured()) {
      throwEcmException("Certificates can't be changed, repository is secured by key.");
    }
  }

  /**
   * URL-decodes with UTF-8, e.g. "a%2Bb" becomes "a+b" and "a+b" becomes "a b"; UTF-8 is always
   * supported, so the checked exception is only formal.
   */
  private static String decodeUTF8(String message) throws UnsupportedEncodingException {
    return URLDecoder.decode(message, "UTF-8");
  }

  /**
   * Reads the account's cached statistics, repository id to tenant id to StatPair, under an admin
   * context carrying the account. The result may be null.
   */
  private HashMap<String, HashMap<String, StatPair>> getStatisticsMap(String account) {
    EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
    context.setAccount(account);
    HashMap<String, HashMap<String, StatPair>> statisticsFromCache = RestAdminUtil.getStatisticsForAccount(account, context);
    return statisticsFromCache;
  }

  /**
   * Builds one StatisticsInfo from a tenant's StatPair; sizes default to 0 and the name to null
   * when a half of the pair is missing.
   */
  private StatisticsInfo getStatistics(HashMap<String, StatPair> tenantMap, String repositoryId, String tenantId) {
    StatPair statPair = tenantMap.get(tenantId);
    // Null for an unknown tenant id, so the array-returning callers can contain null elements.
    if (statPair == null) {
      return null;
    }
    long metaDataSize = 0;
    long contentSize = 0;
    String repUniqueName = null;

    DbStatistic metaDataStat = statPair.getMetaDataStat();
    DbStatistic contentStat = statPair.getContentStat();

    // The repository unique name is taken from the metadata statistic only; without it
    // repositoryName stays null.
    if (metaDataStat != null) {
      metaDataSize = metaDataStat.getAmount();
      repUniqueName = metaDataStat.getRepositoryUniqueName();
    }

    if (contentStat != null) {
      contentSize = contentStat.getAmount();
    }

    StatisticsInfo info = new StatisticsInfo();
    info.repositoryId = repositoryId;
    info.repositoryName = repUniqueName;
    // The tenant id is mapped back to an alias for display, using the mapper's unknown fallback.
    info.tenantAlias = TenantMapperUtil.getTenantAliasFromIdOrUnknown(tenantId);
    info.metadataSize = metaDataSize;
    info.contentSize = contentSize;
    return info;
  }

  /**
   * Throws when the tenant id mapped from the alias is already among the repository's tenant
   * infos. A null tenant list passes.
   */
  private void checkIfTenantExists(AddTenantInfo tenantInfo, RepositoryConfigEntryMongo repositoryConfigEntry) throws EcmInternalException {
    String tenantId = TenantMapperUtil.getTenantIdFromAlias(tenantInfo.tenantAlias);

    List<TenantInfo> tenants = repositoryConfigEntry.getTenantInfos();
    // A repository without tenant infos cannot contain the tenant, so there is nothing to check.
    if (tenants == null) {
      return;
    }
    for (TenantInfo existingTenantInfo : tenants) {
      // The mapped id must not be null here, since equals is called on it.
      if (tenantId.equals(existingTenantInfo.getTenantId())) {
        throwEcmException(new StringBuilder("Tenant ").append(tenantInfo.tenantAlias)
            .append(" already exists in repository ").append(repositoryConfigEntry.getRepositoryUniqueName())
            .append(".").toString());
      }
    }
  }

  /**
   * Builds a 15-character key by drawing each character uniformly from the 62-character alphabet,
   * giving 62^15 possible values.
   */
  private String generateRandomPassword() {
    final int passwordLength = 15;
    int namespaceLen = PWD_NAMESPACE.length();
    StringBuilder sb = new StringBuilder(passwordLength);
    // Each position takes an independent SecureRandom index in the range 0 to 61.
    for(int i = 0; i < passwordLength; i++) { 
      sb.append(PWD_NAMESPACE.charAt(random.nextInt(namespaceLen))); 
    }
    return sb.toString();
  }
  

  /**
   * Always throws; callers rely on this, so code after a failed check never runs.
   */
  private void throwEcmException(String message) throws EcmInternalException {
    if (LOG.isInfoEnabled()) {
      LOG.info(new StringBuilder("Exception in REST-Admin call: ").append(message).toString());
    }
    throw new EcmInternalException(message);
  }

  /**
   * Same as the message-only variant, but logs and chains the cause exception.
   */
  private void throwEcmException(String message, Exception ex) throws EcmInternalException {
    if (LOG.isInfoEnabled()) {
      LOG.info(new StringBuilder("Exception in REST-Admin call: ").append(message).toString(), ex);
    }
    throw new EcmInternalException(message, ex);
  }

}
