/*
 * Serves the REST admin operations on document repositories: listing and reading repositories and
 * their tenants, creating, changing and deleting repositories and tenants, managing certificate
 * subjects, resetting repository keys, reading storage statistics, and starting or inspecting
 * export and import transport jobs. Most public methods first turn the account parameter into the
 * effective account with RestAdminUtil.getAccount, then fetch the repository config entry through
 * the shared RestAdminInfo singleton and convert it with the private helpers. Write paths check
 * the caller's key or certificate through RepoTransportValidator before delegating to
 * MongoServiceCommandWrapper, SystemDao, DbAndConfigAccessor or RepositoryDao. The
 * certificate-subject, key-reset and transport-job methods use the account argument as given,
 * without RestAdminUtil.getAccount. Input errors go through throwEcmException, which logs at info
 * level and throws EcmInternalException.
 */
package com.sap.ecm.gateway.restadmin.impl;

import com.sap.ecm.gateway.api.wrapper.MongoServiceCommandWrapper;
import com.sap.ecm.gateway.commons.api.AdditionalRepositorySettings;
import com.sap.ecm.gateway.commons.api.RepositorySyncEntry;
import com.sap.ecm.gateway.commons.api.TenantInfo;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.commons.util.ContentStorageTypeRestriction;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Path;
import com.sap.ecm.gateway.commons.util.TenantApiHelper;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.api.DbStatistic;
import com.sap.ecm.gateway.data.api.RepositoryConfigEntry;
import com.sap.ecm.gateway.data.logging.AuditLog;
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
import com.sap.ecm.server.internal.TenantMapperApi;
import com.sap.ecm.server.internal.impl.TenantMapper;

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

@SuppressWarnings("nls")
public class RestAdminImpl implements RestAdminApi{

	/**
	 * Resolves tenant aliases to tenant ids and back. Each instance takes the same singleton, and
	 * every alias or id conversion in this class goes through it.
	 */
	private TenantMapperApi tenantMapper = TenantMapper.getInstance();
	/**
	 * Source of repository config entries, looked up by account plus name or id, and of the
	 * per-tenant repository records. All read paths below depend on it.
	 */
	private RestAdminInfo info = RestAdminInfo.getInstance();
	/**
	 * Alphabet for generated repository keys: 10 digits, 26 upper-case and 26 lower-case letters,
	 * 62 characters in all. generateRandomPassword indexes into it by position.
	 */
	private static final String PWD_NAMESPACE ="0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	/**
	 * Shared by all instances and used only by generateRandomPassword. It is a SecureRandom rather
	 * than java.util.Random so that generated keys are not predictable.
	 */
	private static SecureRandom random = new SecureRandom();
	
	/**
	 * Used for info logging in throwEcmException and for errors when writing an audit message
	 * fails during export or import.
	 */
	private static Logger LOG = Logger.getLogger(RestAdminImpl.class);

	/**
	 * Maps every config entry of the resolved account to a RepoInfo. Tenant aliases are filled in
	 * only when includeTenants is true; otherwise the tenant array is left unset.
	 */
	@Override
	public List<RepoInfo> getRepositories(String accountParam,boolean onlyLocal,boolean includeTenants) throws EcmInternalException {
		String account = RestAdminUtil.getAccount(accountParam);
		List<RepoInfo> repositories;
		repositories = getRepositoriesFromDB(account, includeTenants);
		return repositories;
	}
	
	/**
	 * Looks the repository up by name within the resolved account and converts the config entry.
	 * Tenant aliases are always included in the result.
	 */
	@Override
	public RepoInfo getRepository(String accountParam,String repositoryName) throws EcmInternalException {
 
		String account = RestAdminUtil.getAccount(accountParam);
		RepoInfo repository;
		repository = getRepositoryFromDB(account, repositoryName);
		return repository;
	}

	/**
	 * Same conversion as getRepository, but the config entry is found by repository id instead of
	 * by name.
	 */
	@Override
	public RepoInfo getRepositoryById(String accountParam,String repositoryId) throws EcmInternalException {
		String account = RestAdminUtil.getAccount(accountParam);
		RepoInfo repository = getRepositoryFromDBById(account, repositoryId);
		return repository;
	}


	/**
	 * Returns one RepoInfoTenant per tenant record of the named repository. The list is empty when
	 * no config entry or no repository id is found.
	 */
	@Override
	public List<RepoInfoTenant> getRepositoryTenants(String accountParam,String repositoryName) throws EcmInternalException {
		String account = RestAdminUtil.getAccount(accountParam);
		List<RepoInfoTenant> tenants;
		tenants = getRepositoryInfoForTenantsFromDB(account, repositoryName);
		return tenants;
	}
	
	/**
	 * Returns the record of a single tenant. A CmisObjectNotFoundException is thrown when no
	 * tenant of the repository matches the alias.
	 */
	@Override
	public RepoInfoTenant getRepositoryTenants(String accountParam,String repositoryName, String tenantAlias) throws EcmInternalException {
		String account = RestAdminUtil.getAccount(accountParam);
		RepoInfoTenant tenant;
		tenant = getRepositoryInfoForTenantFromDB(account, repositoryName, tenantAlias );
		return tenant;
	}

	/**
	 * Validation runs before anything is written. A missing body, a missing unique name, or the
	 * absence of both key and cert subject is rejected with EcmInternalException.
	 */
	@Override
	public void createRepository(String accountParam,RepositoryCreationInfo repoCreateInfo,String user) throws EcmInternalException {
		String account = RestAdminUtil.getAccount(accountParam); 
		validate(repoCreateInfo);
		createRepository(repoCreateInfo, account, user);
	}
	
	@Override
	public void addTenant(String accountParam,AddTenantInfo tenantInfo, String repositoryName) throws EcmInternalException {
		String account = RestAdminUtil.getAccount(accountParam);
		RepoInfo repository;
		Integer contentEncryptionKeyLength = null;
		Boolean isfullTextIndexed = null;
		// The repository must be resolvable by name here; its id is needed both for the config
		// entry lookup and for the DAO call below.
		repository = getRepositoryFromDB(account, repositoryName);
		RepositoryConfigEntryMongo repositoryConfigEntry = (RepositoryConfigEntryMongo) MongoServiceCommandWrapper.getRepositoryConfigEntry(repository.id);
		// Checks the request body, the caller's key or cert against the repository, and that an
		// alias is present, in that order. All of this happens before any tenant is touched.
		validate(tenantInfo, repositoryConfigEntry);
		// checks if the tenant already exists
		checkIfTenantExists(tenantInfo, repositoryConfigEntry);
		String tenantId = tenantMapper.getTenantNameFromAlias(tenantInfo.tenantAlias);
		// Creates a fresh admin context bound to the account. The check-tenants-to-add flag is
		// set, as in createRepository and the tenant virus-scan path, before the DAO adds the
		// tenant.
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		context.setAccount(account);
		context.getAdditionalContextInfo().setCheckTenantsToAdd(true);
		// A null strongEncryption counts as false. Only an explicit true selects the 256-bit
		// content key length; otherwise null is passed to the DAO. isfullTextIndexed is always
		// passed as null from this method.
		if(tenantInfo.strongEncryption != null && tenantInfo.strongEncryption){
			contentEncryptionKeyLength = Const.CONTENT_ENCR_KEY_LENGTH_256;
		}
		SystemDao.getInstance().addTenant(repository.id, tenantId, contentEncryptionKeyLength, isfullTextIndexed, null, context );
		// The virus profile can only be set once the tenant exists, so it is applied after
		// addTenant, and only when the request carries a status.
		if(tenantInfo.virusScanStatus != null){
			MongoServiceCommandWrapper.setVirusProfile(repository.id, tenantId, tenantInfo.virusScanStatus, null, false);
		}
	}


	/**
	 * The public entry point always enforces the key or cert check and the "at least one
	 * changeable field" check.
	 */
	@Override
	public void changeRepository(String accountParam,RepositoryChangeInfo repoChangeInfo,	String repositoryName,String user) throws EcmInternalException {
		changeRepositoryIntern(accountParam, repoChangeInfo, repositoryName, user, true);
	}


	/**
	 * With validateKeyOrCert false, both the key or cert check and the changeable-field check are
	 * skipped. The change is then applied directly to the repository found by name.
	 */
	public void changeRepositoryIntern(String accountParam, RepositoryChangeInfo repoChangeInfo, String repositoryName, String user,
			boolean validateKeyOrCert) throws EcmInternalException {
		String account = RestAdminUtil.getAccount(accountParam);
		RepoInfo repository = getRepositoryFromDB(account, repositoryName);
		RepositoryConfigEntryMongo repositoryConfigEntry = (RepositoryConfigEntryMongo) MongoServiceCommandWrapper.getRepositoryConfigEntry(repository.id);
		if (validateKeyOrCert) {
			validate(repoChangeInfo, repositoryConfigEntry);
		}
		changeRepository(repoChangeInfo, repository.id, account, user);
	}


	@Override
	public void changeTenantRepository(String accountParam,RepositoryChangeInfo repoChangeInfo,	String repositoryName, String tenantAlias, String user) throws EcmInternalException {
		changeTenantRepositoryIntern(accountParam, repoChangeInfo, repositoryName, tenantAlias, user, true);
	}


	/**
	 * Tenant variant of the change. With validation on, a tenant alias is also required. Only
	 * virus scan settings can actually change for a tenant; see changeRepository.
	 */
	private void changeTenantRepositoryIntern(String accountParam, RepositoryChangeInfo repoChangeInfo, String repositoryName,
			String tenantAlias, String user, boolean validate) throws EcmInternalException {
		String account = RestAdminUtil.getAccount(accountParam);
		RepoInfo repository = getRepositoryFromDB(account, repositoryName);
		RepositoryConfigEntryMongo repositoryConfigEntry = (RepositoryConfigEntryMongo) MongoServiceCommandWrapper.getRepositoryConfigEntry(repository.id);
		if(validate){
			validate(repoChangeInfo, repositoryConfigEntry, tenantAlias);
		}
		changeRepository(repoChangeInfo, repository.id, account, tenantAlias, user);
	}
	
	/**
	 * The repository key arrives URL-encoded and is decoded as UTF-8 before validation, so for
	 * example "a%2Bb" becomes "a+b" and a literal '+' becomes a space. A null key is passed on as
	 * null.
	 */
	@Override
	public void deleteTenantRepository(String accountParam, String repositoryName, String tenantAlias, String repositoryKeyEncoded) throws EcmInternalException {
		String account = RestAdminUtil.getAccount(accountParam);
		String repositoryKey = null;
		if(repositoryKeyEncoded != null){
			try {
				repositoryKey = decodeUTF8(repositoryKeyEncoded);
			} catch (UnsupportedEncodingException e) {
				// throwEcmException always throws, so execution never continues with an undecoded
				// key.
				throwEcmException("Could not decode repository key", e);
			}
		}
		deleteTenantRepositoryIntern( account, repositoryName, tenantAlias, repositoryKey); 
	}

	private void deleteTenantRepositoryIntern(String account, String repositoryName, String tenantAlias,
			String repositoryKey) throws EcmInternalException {
		RepoInfo repository = getRepositoryFromDB(account, repositoryName);
		RepositoryConfigEntryMongo repositoryConfigEntry = (RepositoryConfigEntryMongo) MongoServiceCommandWrapper.getRepositoryConfigEntry(repository.id);
		// The key or cert must match the repository before the tenant is removed. The tenant alias
		// is resolved only after this check.
		RepoTransportValidator.validateKeyOrCert(repositoryConfigEntry, repositoryKey);
		String tenantId = tenantMapper.getTenantNameFromAlias(tenantAlias);
		MongoServiceCommandWrapper.removeTenant(repository.id, tenantId);
	}
	
	
	
	/**
	 * Decodes the key as in deleteTenantRepository, validates it against the repository's config
	 * entry, and only then deletes.
	 */
	@Override
	public void deleteRepository(String accountParam, String repositoryName, String repositoryKeyEncoded) throws EcmInternalException {
		String repositoryKey = null;
		String account = RestAdminUtil.getAccount(accountParam);
		if(repositoryKeyEncoded != null){
			try {
				repositoryKey = decodeUTF8(repositoryKeyEncoded);
			} catch (UnsupportedEncodingException e) {
				throwEcmException("Could not decode repository key", e);
			}			
		}
		RepoInfo repository = getRepositoryFromDB(account, repositoryName);
		RepositoryConfigEntryMongo repositoryConfigEntry = (RepositoryConfigEntryMongo) MongoServiceCommandWrapper.getRepositoryConfigEntry(repository.id);
		RepoTransportValidator.validateKeyOrCert(repositoryConfigEntry, repositoryKey);
		deleteRepositoryIntern(repositoryConfigEntry);
		
	}

	/**
	 * Deletion depends on whether tenants exist. With tenants, each tenant is removed one by one.
	 * Only a repository without tenant infos has its entry deleted directly. For example, two
	 * tenants lead to two removeTenant calls and no deleteRepositoryEntry call from here.
	 */
	private void deleteRepositoryIntern(RepositoryConfigEntryMongo repositoryConfigEntry) {
		List<TenantInfo> tenantInfos = repositoryConfigEntry.getTenantInfos();
		if (tenantInfos != null && !tenantInfos.isEmpty()) {
			for (TenantInfo tenantInfo : tenantInfos) {
				MongoServiceCommandWrapper.removeTenant(repositoryConfigEntry.getRepositoryId(), tenantInfo.getTenantId());
			}
		} else {
			MongoServiceCommandWrapper.deleteRepositoryEntry(repositoryConfigEntry.getRepositoryId());
		}
	}
	

	/**
	 * Removing the whole account succeeds only when the wrapper reports success. A false result is
	 * turned into a RestSecurityException saying the account is not expired.
	 */
	@Override
	public void deleteAllRepositoriesInAccount(String accountParam, boolean onlyLocal) throws EcmInternalException {
		String account = RestAdminUtil.getAccount(accountParam);
		boolean ok = MongoServiceCommandWrapper.removeClosedAccount(account, true, null);
		if(!ok){
			throw new RestAdminApi.RestSecurityException("Account is not expired");
		}
	}
	
	/**
	 * The account argument is used as given, not mapped through getAccount. Repositories secured
	 * by a key are rejected. A null subject list is returned as an empty list, and the result is
	 * wrapped as unmodifiable.
	 */
	@Override
	public List<String> getRepositoryCertSubjects(String account, String repositoryName) throws EcmInternalException {
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		context.setAccount(account);
		if(repositoryName == null || repositoryName.length() == 0){
			throwEcmException("For adding a certificate subject to a repository name must not be empty.");
		}
		if(account == null || account.length() == 0){
			throwEcmException("For adding a certificate subject to a repository account must not be empty.");
		}
		RepConfigFetchInfo fetchInfo = new RepConfigFetchInfo();
		RepositoryConfigEntryMongo configEntry = SystemDao.getInstance().getConfigEntryByUniqueRepName(repositoryName, fetchInfo, context);
		validateCertRepository(configEntry);
		List<String> certificateSubjects = configEntry.getCertSubjects();
		if(certificateSubjects == null){
			certificateSubjects = Collections.emptyList();
		}
		return Collections.unmodifiableList(certificateSubjects);
	}

	/**
	 * Subject, repository name and account must all be non-empty. The checks run before the
	 * context is built.
	 */
	@Override
	public void addRepositoryCertSubjects(String account, String repositoryName, String subject) throws EcmInternalException {
		if(subject == null || subject.length() == 0){
			throwEcmException("For adding a certificate subject to a repository subject must not be empty.");
		}
		if(repositoryName == null || repositoryName.length() == 0){
			throwEcmException("For adding a certificate subject to a repository name must not be empty.");
		}
		if(account == null || account.length() == 0){
			throwEcmException("For adding a certificate subject to a repository account must not be empty.");
		}
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		context.setAccount(account);
		RepConfigFetchInfo fetchInfo = new RepConfigFetchInfo();
		RepositoryConfigEntryMongo configEntry = SystemDao.getInstance().getConfigEntryByUniqueRepName(repositoryName, fetchInfo, context);
		// Certificate subjects can only be managed on repositories that are not key-secured.
		validateCertRepository(configEntry);
		List<String> certificateSubjects = configEntry.getCertSubjects();
		// The new subject is compared with each existing one by exact, case-sensitive equality.
		// With existing [A], adding B writes [A, B], while adding A again throws. When no list
		// exists, a one-element list is written.
		if(certificateSubjects != null){
			Iterator<String> it = certificateSubjects.iterator();
			while(it.hasNext()){
				if(subject.equals(it.next())){
					throwEcmException("Adding a certificate subject to a repository failed, subject already exists.");
				}
			}
			certificateSubjects.add(subject);
		}
		else {
			certificateSubjects = Collections.singletonList(subject);
		}
		
		// The complete subject list is written back, with null for the keys argument.
		SystemDao.getInstance().setRepKeysOrCertSubjects(configEntry.getRepositoryId(), null, certificateSubjects, context);
		
	}

	/**
	 * Replaces the repository's keys with one newly generated 15-character key and returns it in
	 * plain text, together with the repository name. The account is used as given.
	 */
	@Override
	public RepositoryResetKeyInfo  resetRepositoryKey(String account, String repositoryName, String userName) throws EcmInternalException {
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		context.setAccount(account);
		if(repositoryName == null || repositoryName.length() == 0){
			throwEcmException("To reset a repository key repository name must not be empty.");
		}
		if(account == null || account.length() == 0){
			throwEcmException("To reset a repository key a repository account must not be empty.");
		}
		RepConfigFetchInfo fetchInfo = new RepConfigFetchInfo();
		RepositoryConfigEntryMongo configEntry = SystemDao.getInstance().getConfigEntryByUniqueRepName(repositoryName, fetchInfo, context);
		String newPassword = generateRandomPassword();
		List<String> repKeys = Collections.singletonList(newPassword);
		// The audit entry is written before the new key is stored, so a key reset is logged even
		// if storing fails afterwards.
		AuditLog.resetRepositoryKey(context, configEntry.getRepositoryId(), userName);
		DbAndConfigAccessor.setRepKeysOrCertSubjects(configEntry.getRepositoryId(), repKeys, null, context);
		RepositoryResetKeyInfo result = new RepositoryResetKeyInfo();
		result.key = newPassword;
		result.uniqueName = repositoryName;
		return result;
	}

	/**
	 * Reduces the certificate subjects to the first one in the list: [A, B, C] becomes [A]. When
	 * the list is null or empty, nothing is written.
	 */
	@Override
	public void deleteRepositoryCertSubjects(String account, String repositoryName) throws EcmInternalException {
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		context.setAccount(account);
		if(repositoryName == null || repositoryName.length() == 0){
			throwEcmException("For deleting certificate subjects to a repository name must not be empty.");
		}
		if(account == null || account.length() == 0){
			throwEcmException("For deleting certificate subjects to a repository account must not be empty.");
		}
		RepConfigFetchInfo fetchInfo = new RepConfigFetchInfo();
		RepositoryConfigEntryMongo configEntry = SystemDao.getInstance().getConfigEntryByUniqueRepName(repositoryName, fetchInfo, context);
		// As with adding subjects, key-secured repositories are rejected before the list is read.
		validateCertRepository(configEntry);
		String remainingCertSubject = null; 
		if(configEntry.getCertSubjects() != null && ! configEntry.getCertSubjects().isEmpty()){
			remainingCertSubject = configEntry.getCertSubjects().get(0);
		}

		if(remainingCertSubject != null){
			List<String> certificateSubjects = Collections.singletonList(remainingCertSubject);  
			SystemDao.getInstance().setRepKeysOrCertSubjects(configEntry.getRepositoryId(), null, certificateSubjects, context);
		}
		
	}
	
	
	/**
	 * Flattens the account's statistics map, keyed by repository id and then tenant id, into one
	 * array entry per tenant. Returns null when no statistics exist. An entry is null when its
	 * tenant's StatPair is null.
	 */
	@Override
	public StatisticsInfo[] getStatistics(String accountParam,boolean onlyLocal) {
		String account = RestAdminUtil.getAccount(accountParam);
		HashMap<String,HashMap<String,StatPair>> statisticsFromCache;
		statisticsFromCache = getStatisticsMap(account);
		if(statisticsFromCache == null){
			return null;
		}
		
		List<StatisticsInfo> statistics = new ArrayList<StatisticsInfo>(statisticsFromCache.size());
		for(String nextRepId :statisticsFromCache.keySet()){
			HashMap<String, StatPair> tenantMap = statisticsFromCache.get(nextRepId);
			for(String tenantId : tenantMap.keySet()){
				StatisticsInfo info = getStatistics(tenantMap, nextRepId, tenantId);
				statistics.add(info);
			}
		}
		return statistics.toArray(new StatisticsInfo[0]);
	}

	

	/**
	 * Restricts the statistics to the repository found by name, matching on its id. Returns null
	 * when the account has no statistics map or the map has no entry for that repository.
	 */
	@Override
	public StatisticsInfo[] getStatistics(String accountParam, String repositoryName) {
		String account = RestAdminUtil.getAccount(accountParam);
		RepositoryConfigEntry repositoryConfigEntry = info.getRepositoryByName(account, repositoryName);
		String repositoryId = repositoryConfigEntry.getRepositoryId();
		HashMap<String,HashMap<String,StatPair>> statisticsFromCache;
		statisticsFromCache = getStatisticsMap(account);
		if(statisticsFromCache == null){
			return null;
		}
		List<StatisticsInfo> statistics = new ArrayList<StatisticsInfo>();
		HashMap<String, StatPair> tenantMap = statisticsFromCache.get(repositoryId);
		if(tenantMap == null){
			return null;
		}
		for(String tenantId : tenantMap.keySet()){
			StatisticsInfo info = getStatistics(tenantMap, repositoryId, tenantId);
			statistics.add(info);
		}
		StatisticsInfo[] result = new StatisticsInfo[statistics.size()];
		return statistics.toArray(result);
	}
	
	/**
	 * An alias that maps to null is rejected. Otherwise the result is null when the account, the
	 * repository or the tenant has no statistics.
	 */
	@Override
	public StatisticsInfo getStatistics(String accountParam, String repositoryName, String tenantAlias) throws EcmInternalException {
		String account = RestAdminUtil.getAccount(accountParam);
		RepositoryConfigEntry repositoryConfigEntry = info.getRepositoryByName(account, repositoryName);
		String repositoryId = repositoryConfigEntry.getRepositoryId();
		String tenantId = tenantMapper.getTenantNameFromAlias(tenantAlias);
		if(tenantId == null){
			throwEcmException("Unknown tenant alias '" + tenantAlias + "'");
		}
		
		HashMap<String,HashMap<String,StatPair>> statisticsFromCache;
		statisticsFromCache = getStatisticsMap(account);
		if(statisticsFromCache == null){
			return null;
		}
		HashMap<String, StatPair> tenantMap = statisticsFromCache.get(repositoryId);
		if(tenantMap == null){
			return null;
		}
		StatisticsInfo statistics = getStatistics(tenantMap, repositoryId, tenantId);
		return statistics;
	}

	
	/**
	 * A null source or target tenant alias falls back to the tenant of the current request
	 * context. Both aliases are resolved before the repositories are looked up.
	 */
	@Override
	public String exportRepository(String accountParam, ExportInfo exportInfo) throws EcmInternalException {
		String srcTenantId;
		if(exportInfo.sourceTenantAlias == null){
			srcTenantId = TenantApiHelper.getTenantData().getId();
		}
		else {
			srcTenantId = tenantMapper.getTenantNameFromAlias(exportInfo.sourceTenantAlias);
		}
		String targetTenantId;
		if(exportInfo.targetTenantAlias == null){
			targetTenantId = TenantApiHelper.getTenantData().getId();
		}
		else {
			targetTenantId = tenantMapper.getTenantNameFromAlias(exportInfo.targetTenantAlias);
		}
		String account = RestAdminUtil.getAccount(accountParam);
		RepoInfo srcRepository = getRepositoryFromDB(account, exportInfo.sourceRepositoryName);
		RepoInfo targetRepository = getRepositoryFromDB(account, exportInfo.targetRepositoryName);
		// Source and target repositories are each validated with their own key. The export path is
		// validated against the target repository, since the export is written there.
		RepoTransportValidator.validate(account, srcRepository.id, srcTenantId, exportInfo.sourceKey);
		RepoTransportValidator.validate(account, targetRepository.id, targetTenantId, exportInfo.targetKey);
		RepoTransportValidator.validatePath(account, targetRepository.id, targetTenantId, exportInfo.exportPath);
		// Only a positive splitSizeInMb is converted. If no size is given, or the conversion
		// yields zero or less, the fixed fallback of 1410065408 bytes is used.
		long splitSizeInByte = 0l;
		if(exportInfo.splitSizeInMb != null && exportInfo.splitSizeInMb > 0){
			splitSizeInByte = RepoTransportValidator.convertAndValidateSplitSize(exportInfo.splitSizeInMb);
		}
		if(splitSizeInByte <= 0l){
			splitSizeInByte = 1410065408L;
		}
		// A missing synchronously flag means the export runs synchronously.
		boolean synchronous = (exportInfo.synchronously == null) ? true : exportInfo.synchronously;
		String auditMessage = null;
		// The audit message is best effort: any exception while writing it is logged and
		// swallowed, so the export still starts.
		try {
	 		auditMessage = "exportDataToRepo - srcRepository.id: "+srcRepository.id
						+"srcTenantId: "+srcTenantId
						+ "exportInfo.exportPath: "+ exportInfo.exportPath
						+" targetRepository.id: "+targetRepository.id
						+"targetTenantId: "+targetTenantId;
			MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
		} catch (Exception e) {
			Tracer.logError(LOG, auditMessage, e, null, null);
		}
		// Returns the job id from the wrapper, which callers can pass to getTransportJob or match
		// against getTransportJobs.
		String jobId = MongoServiceCommandWrapper.exportDataToRepo(srcRepository.id, srcTenantId, targetRepository.id, targetTenantId,
				Path.getPath(exportInfo.exportPath), splitSizeInByte, synchronous);
		return jobId;
	}

	/**
	 * Mirrors exportRepository. Null aliases fall back to the current tenant, and both
	 * repositories are validated with their own keys. The import path, however, is validated
	 * against the source repository, since the data is read from there.
	 */
	@Override
	public String importRepository(String accountParam, ImportInfo importInfo) throws EcmInternalException {
		String srcTenantId;
		if(importInfo.sourceTenantAlias == null){
			srcTenantId = TenantApiHelper.getTenantData().getId();
		}
		else {
			srcTenantId = tenantMapper.getTenantNameFromAlias(importInfo.sourceTenantAlias);
		}
		String targetTenantId;
		if(importInfo.targetTenantAlias == null){
			targetTenantId = TenantApiHelper.getTenantData().getId();
		}
		else {
			targetTenantId = tenantMapper.getTenantNameFromAlias(importInfo.targetTenantAlias);
		}
		String account = RestAdminUtil.getAccount(accountParam);
		RepoInfo srcRepository = getRepositoryFromDB(account, importInfo.sourceRepositoryName);
		RepoInfo targetRepository = getRepositoryFromDB(account, importInfo.targetRepositoryName);
		RepoTransportValidator.validate(account, targetRepository.id, targetTenantId, importInfo.targetKey);
		RepoTransportValidator.validate(account, srcRepository.id, srcTenantId, importInfo.sourceKey);
		RepoTransportValidator.validatePath(account, srcRepository.id, srcTenantId, importInfo.importPath);
		// Defaults for missing flags: synchronous, stable ids, merge and type import are on;
		// changing the root is off.
		boolean synchronous = (importInfo.synchronously == null) ? true : importInfo.synchronously;
		boolean stableIds = (importInfo.stableIds == null) ? true : importInfo.stableIds;
		boolean changeRoot = (importInfo.changeRoot == null) ? false : importInfo.changeRoot;
		boolean merge = (importInfo.merge == null) ? true : importInfo.merge;
		boolean importTypes = (importInfo.importTypes == null) ? true : importInfo.importTypes;
		// As in export, a failure while writing the audit entry is only logged and does not stop
		// the import.
		String auditMessage = null;
		try {
	 		auditMessage = "importRepository - targetRepository.id: "+targetRepository.id
						+"targetTenantId: "+targetTenantId
						+"importInfo.importPath: "+importInfo.importPath
						+"srcRepository.id: "+srcRepository.id
						+"srcTenantId: "+srcTenantId;
			MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
		} catch (Exception e) {
			Tracer.logError(LOG, auditMessage, e, null, null);
		}
		String jobId = MongoServiceCommandWrapper.importDataFromRepo(targetRepository.id, targetTenantId, 
				Path.getPath(importInfo.importPath), srcRepository.id, srcTenantId, 
				stableIds, changeRoot, merge, importTypes, synchronous);
		return jobId;
	}

	/**
	 * The account is used as given. A null since date is passed as 0 milliseconds, so no
	 * start-time lower bound is supplied.
	 */
	@Override
	public List<JobDetails> getTransportJobs(String account, String repoName,String tenantAlias,Date since) throws EcmInternalException {
		RepoInfo repository = getRepositoryFromDB(account, repoName);
 		String tenantId = tenantMapper.getTenantNameFromAlias(tenantAlias);
		RepoTransportValidator.validate(account, repository.id, tenantId);
		long sinceInMillis = (since == null) ? 0l : since.getTime();
		List<RepositorySyncEntry> transportHistory = MongoServiceCommandWrapper.getTransportHistory(repository.id, tenantId, sinceInMillis);
		List<JobDetails> jobs = new ArrayList<JobDetails>();
		// Each history entry becomes a JobDetails whose state is the string form of the entry's
		// info. A null history yields an empty list rather than null.
		if(transportHistory != null) {
			for(RepositorySyncEntry entry : transportHistory){
				JobDetails job = new JobDetails();
				job.jobId = entry.getIdentifier();
				job.startTime = new Date(entry.getStartTime());
				job.subType = entry.getSubType();
				job.state = entry.getInfo().toString();
				jobs.add(job );
			}
			return jobs;
		} 
		else { 
			return jobs;
		}
	}

	/**
	 * Returns null when the wrapper has no state for the job id. Unlike getTransportJobs, the
	 * state field is not filled here.
	 */
	@Override
	public JobDetails getTransportJob(String account, String repoName,String tenantAlias,String jobId) throws EcmInternalException {
		RepoInfo repository = getRepositoryFromDB(account, repoName);
		String tenantId = tenantMapper.getTenantNameFromAlias(tenantAlias);
		RepoTransportValidator.validate(account, repository.id, tenantId);
		RepositorySyncEntry transportState = MongoServiceCommandWrapper.getTransportJobState(repository.id, tenantId, jobId);
		JobDetails job = new JobDetails();
		if(transportState != null){
			job.jobId = transportState.getIdentifier();
			job.startTime = new Date(transportState.getStartTime());
			job.subType = transportState.getSubType();
		} else {
			job = null;
		}
		return job;
	}


	/**
	 * Builds one RepoInfo per config entry. changeLogDuration is the configured timeout only when
	 * the change log flag is explicitly true; otherwise it is 0. hashAlgorithms is set only for a
	 * non-empty profile list.
	 */
	private List<RepoInfo> getRepositoriesFromDB(String account, boolean includeTenants)
			throws EcmInternalException {
		List<RepoInfo> result = new ArrayList<RepoInfo>();
		List<RepositoryConfigEntry> repoConfigs = info.getRepositories(account);
		for(RepositoryConfigEntry repositoryConfigEntry : repoConfigs){
			RepoInfo repoInfo = new RepoInfo();
			repoInfo.application = repositoryConfigEntry.getAppId();
			repoInfo.description = repositoryConfigEntry.getDescription();
			repoInfo.displayName = repositoryConfigEntry.getRepositoryName();
			repoInfo.id = repositoryConfigEntry.getRepositoryId();
			repoInfo.name = repositoryConfigEntry.getRepositoryUniqueName();
			repoInfo.virusScanStatus = repositoryConfigEntry.isVirusScannerEnabled();
			if(repositoryConfigEntry.getAdditionalSettings() != null && (repositoryConfigEntry.getAdditionalSettings().isEnableChangeLog() != null) &&  repositoryConfigEntry.getAdditionalSettings().isEnableChangeLog() ){
				repoInfo.changeLogDuration = repositoryConfigEntry.getAdditionalSettings().getTimeoutOrDisabledTime();
			} else {
				repoInfo.changeLogDuration = 0L;
			}
			if(repositoryConfigEntry.getAdditionalSettings() != null && repositoryConfigEntry.getAdditionalSettings().getHashProfiles() != null && !repositoryConfigEntry.getAdditionalSettings().getHashProfiles().isEmpty()){
				repoInfo.hashAlgorithms = EcmUtils.stringListToCommaSeparatedString(repositoryConfigEntry.getAdditionalSettings().getHashProfiles());
			}
			if(includeTenants)
			{
				// Tenants are resolved only on request and only when the entry has at least one.
				// The aliases keep the order in which getTenants returns the tenant ids.
				if(repositoryConfigEntry.getTenants() != null && repositoryConfigEntry.getTenants().size() > 0){
					String[] tenantAliases = new String[repositoryConfigEntry.getTenants().size()];
					int i = 0;
					for(String tenantId : repositoryConfigEntry.getTenants()){
						String alias = getTenantAliasForId(tenantId);
						tenantAliases[i++] = alias != null ? alias : "<unknown id=" + tenantId +">";
					}
					repoInfo.tenant = tenantAliases;
				}
			}
			result.add(repoInfo);
		}
		return result;
	}

	/**
	 * Never returns null. A null alias, or a lookup failure, yields the marker from
	 * getStringForUnresolvedAliasOrId; for example, an unmapped id "t1" becomes "<unknown,
	 * id='t1'>".
	 */
	private String getTenantAliasForId(String tenantId) {
		String alias;
		try {
			alias = tenantMapper.getTenantAliasFromName(tenantId);
			if(alias == null){
				alias = getStringForUnresolvedAliasOrId(tenantId);
			}
		} catch (EcmInternalException e) {
			alias = getStringForUnresolvedAliasOrId(tenantId);
		}
		return alias;
	}
	
	/**
	 * Same fallback in the other direction. An unresolved alias becomes the marker string, which
	 * is then compared with real tenant ids by the caller.
	 */
	private String getTenantIdForAlias(String tenantAlias) {
		String id;
		try {
			id = tenantMapper.getTenantNameFromAlias(tenantAlias);
			if(id == null){
				id = getStringForUnresolvedAliasOrId(tenantAlias);
			}
		} catch (EcmInternalException e) {
			id = getStringForUnresolvedAliasOrId(tenantAlias);
		}
		return id;
	}


	/**
	 * Builds the placeholder shown for an alias or id that could not be resolved. It is used by
	 * both getTenantAliasForId and getTenantIdForAlias.
	 */
	private final String getStringForUnresolvedAliasOrId(String tenantId) {
		return "<unknown, id='" + tenantId + "'>";
	}

	/**
	 * Looks the entry up by account and name through RestAdminInfo, then converts it.
	 */
	private RepoInfo getRepositoryFromDB(String account, String repositoryName) throws EcmInternalException {
		RepositoryConfigEntry repositoryConfigEntry= info.getRepositoryByName(account, repositoryName);
		RepoInfo repoInfo = getRepoInfoFromConfigEntry(repositoryConfigEntry);
		return repoInfo;
	}

	/**
	 * Looks the entry up by account and repository id, then converts it the same way as the name
	 * lookup.
	 */
	private RepoInfo getRepositoryFromDBById(String account, String repositoryId) throws EcmInternalException {
		RepositoryConfigEntry repositoryConfigEntry = info.getRepositoryById(account, repositoryId);
		RepoInfo repoInfo = getRepoInfoFromConfigEntry(repositoryConfigEntry);
		return repoInfo;
	}
	

	/**
	 * Unlike getRepositoriesFromDB, tenant aliases are always filled, with one slot per tenant id.
	 * changeLogDuration and hashAlgorithms are touched only when additional settings exist;
	 * without them they stay at their RepoInfo defaults.
	 */
	private RepoInfo getRepoInfoFromConfigEntry(RepositoryConfigEntry repositoryConfigEntry) {
		RepoInfo repoInfo = new RepoInfo();
		repoInfo.application = repositoryConfigEntry.getAppId();
		repoInfo.description = repositoryConfigEntry.getDescription();
		repoInfo.displayName = repositoryConfigEntry.getRepositoryName();
		repoInfo.id = repositoryConfigEntry.getRepositoryId();
		repoInfo.name = repositoryConfigEntry.getRepositoryUniqueName();
		String[] tenantAliases = new String[repositoryConfigEntry.getTenants().size()];
		int i = 0;
		for(String tenantId : repositoryConfigEntry.getTenants()){
			String alias = getTenantAliasForId(tenantId);
			tenantAliases[i++] = alias != null ? alias : "<unknown id=" + tenantId +">";
		}
		repoInfo.tenant = tenantAliases;
		repoInfo.virusScanStatus = repositoryConfigEntry.isVirusScannerEnabled();
		AdditionalRepositorySettings additionalSettings = repositoryConfigEntry.getAdditionalSettings();
		if (additionalSettings != null) {
			List<String> hashProfiles = additionalSettings.getHashProfiles();
			if (hashProfiles != null && !hashProfiles.isEmpty()) {
				// The profile list is joined into one comma-separated string. For example,
				// profiles [a, b] give "a,b".
				repoInfo.hashAlgorithms = EcmUtils.getCollectionAsCommaSeparatedString(hashProfiles);
			}
			if ((additionalSettings.isEnableChangeLog() != null) && additionalSettings.isEnableChangeLog()) {
				repoInfo.changeLogDuration = additionalSettings.getTimeoutOrDisabledTime();
			} else {
				repoInfo.changeLogDuration = 0L;
			}
		}
		return repoInfo;
	}

	/**
	 * Reads the tenant records of the repository from the database through RestAdminInfo. The
	 * result is an empty list, not null, when no config entry or id is found.
	 */
	private List<RepoInfoTenant> getRepositoryInfoForTenantsFromDB(String account, String repositoryName) throws EcmInternalException {
		List<RepoInfoTenant> result = new ArrayList<RepoInfoTenant>();
		RepositoryConfigEntry repositoryConfigEntry = info.getRepositoryByName(account, repositoryName);
		if(repositoryConfigEntry != null && repositoryConfigEntry.getRepositoryId() != null){
			List<RepositoryInfoMongo> repoInfos = info.getTenantsForRepositoryFromDB(account, repositoryConfigEntry.getRepositoryId());
			for(RepositoryInfoMongo repositoryInfoMongo : repoInfos){
				result.add(convertMongoInfo(repositoryInfoMongo));
			}
			return result;
		}
		else {
			return result;
		}
	}
	
	/**
	 * Scans the repository's tenant records in order and returns the first one whose tenant id
	 * equals the resolved id. If none matches, or the repository is not found, a CMIS
	 * object-not-found exception is thrown.
	 */
	private RepoInfoTenant getRepositoryInfoForTenantFromDB(String account, String repositoryName, String tenantAlias) throws EcmInternalException {
		String tenantId= getTenantIdForAlias(tenantAlias);
		if(tenantId == null){
			throwEcmException("Unknown tenant alias '" + tenantAlias + "'");
		}
		RepositoryConfigEntry repositoryConfigEntry = info.getRepositoryByName(account, repositoryName);
		if(repositoryConfigEntry != null && repositoryConfigEntry.getRepositoryId() != null){
			List<RepositoryInfoMongo> repoInfos = info.getTenantsForRepositoryFromDB(account, repositoryConfigEntry.getRepositoryId());
			for(RepositoryInfoMongo repositoryInfoMongo : repoInfos){
				if(repositoryInfoMongo.getTenant().equals(tenantId)) {
					return  convertMongoInfo(repositoryInfoMongo);
				}
			}
		}
		throw new CmisObjectNotFoundException("Repository not found for account '" + account + "', tenant '" + tenantAlias + "', repository name '" + repositoryName + "'");
	}

	/**
	 * strongEncryption is true only when the stored content encryption length equals the 256-bit
	 * constant. A null or any other length gives false.
	 */
	private RepoInfoTenant convertMongoInfo(RepositoryInfoMongo repositoryInfoMongo) throws EcmInternalException {
		RepoInfoTenant repoInfoTenant = new RepoInfoTenant();
		repoInfoTenant.tenantAlias = getTenantAliasForId(repositoryInfoMongo.getTenant());
		repoInfoTenant.tenantId = repositoryInfoMongo.getTenant();
		repoInfoTenant.virusScanStatus = repositoryInfoMongo.isVirusScannerEnabled();
		if(repositoryInfoMongo.getContentEncryptionLength() != null && repositoryInfoMongo.getContentEncryptionLength().intValue() == Const.CONTENT_ENCR_KEY_LENGTH_256.intValue()){
			repoInfoTenant.strongEncryption = true;
		} else {
			repoInfoTenant.strongEncryption = false;
		}
		return repoInfoTenant;
	}



	/**
	 * Creates the repository in the context of the current tenant and the given user. The returned
	 * id is then used to register the repository's own certificate.
	 */
	private String createRepository(RepositoryCreationInfo repoCreateInfo, String account, String user) {
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(TenantApiHelper.getId(null), user);
		context.setAccount(account);
		context.getAdditionalContextInfo().setCheckTenantsToAdd(true);
		Integer contentEncryptionKeyLength = null;
		if(repoCreateInfo.strongEncryption != null && repoCreateInfo.strongEncryption){
			contentEncryptionKeyLength = Const.CONTENT_ENCR_KEY_LENGTH_256;
		}
		String protection;
		// A cert subject takes precedence: when both a key and a subject are given, the repository
		// is still marked certprotected.
		if (repoCreateInfo.certSubject != null) {
			protection = "certprotected";
		}
		else {
			protection = "protected";
		}
		AdditionalRepositorySettings additionalProperties = null;
		// Settings are created only when a positive changeLogDuration or a hash list is given. A
		// duration of 0 with no hash list passes null settings. The change log is enabled only for
		// a positive duration.
		if(repoCreateInfo.changeLogDuration > 0 || repoCreateInfo.hashAlgorithms != null) {
			additionalProperties = new AdditionalRepositorySettings();
			if(repoCreateInfo.changeLogDuration > 0){
				additionalProperties.enableChangeLog(true, repoCreateInfo.changeLogDuration, true);
			}
			additionalProperties.setHashProfiles(EcmUtils.commaSeparatedStringToList(repoCreateInfo.hashAlgorithms));
		}
		
		// ContentStorageTypeRestriction.NONE and several null arguments are always passed from
		// here. The configuration call must finish before addOwnCertificate, because that call
		// needs the repository id.
		String repositoryId = SystemDao.getInstance()
				.configureRepositoryByVisibility(repoCreateInfo.uniqueName, repoCreateInfo.displayName,
				repoCreateInfo.key, repoCreateInfo.certSubject, protection, repoCreateInfo.applicationId, repoCreateInfo.description,
				null, repoCreateInfo.virusScanStatus, null, ContentStorageTypeRestriction.NONE,
				additionalProperties, contentEncryptionKeyLength, null, null, context);
		CertificateUtil.addOwnCertificate(context, repositoryId, repoCreateInfo.certSubject);
		return repositoryId;
	}

	/**
	 * A null tenant alias selects the repository-level branch of the full changeRepository.
	 */
	private void changeRepository(RepositoryChangeInfo repoChangeInfo, String repositoryId, String account, String user) throws EcmInternalException {
		changeRepository(repoChangeInfo, repositoryId, account, null, user);
	}
	/**
	 * Check if changing the repository key will lead to an exception.
	 * If this is the case, the new key can't be applied.
	 * True is returned, if the change is allowed.
	 */
	private boolean isKeyChangeWontFail(String newKey){
		// A null newKey means no key change is requested, so it never blocks the other settings.
		// Otherwise DbAndConfigAccessor decides whether the key is invalid.
		if(newKey == null){
			return true;
		}
		if(DbAndConfigAccessor.isRepositoryKeyInvalid(newKey)){
			return false;
		}
		return true;
	}

	/**
	 * Resolves the tenant first; a null alias means the change targets the repository as a whole.
	 * A newKey is written through setKeys as a one-element key list before the other settings are
	 * considered.
	 */
	private void changeRepository(RepositoryChangeInfo repoChangeInfo, String repositoryId, String account, String tenantAlias, String user) throws EcmInternalException {
		String tenantId = null;
		if(tenantAlias != null){
			tenantId =  tenantMapper.getTenantNameFromAlias(tenantAlias);
		}
		if(repoChangeInfo.newKey != null) {
			List<String> keys = Collections.singletonList(repoChangeInfo.newKey);
			MongoServiceCommandWrapper.setKeys(repositoryId, keys);
		}
		Boolean enableChangeLog = null;
		// A given duration of zero or less disables the change log, and a positive one enables it.
		// When no duration is given, the request object itself is set to -1 and enableChangeLog
		// stays null, meaning unchanged.
		if(repoChangeInfo.changeLogDuration != null){
			if( repoChangeInfo.changeLogDuration <= 0){
				enableChangeLog = false;
			} else {
				enableChangeLog = true;
			}
		} else {
			repoChangeInfo.changeLogDuration = new Long(-1);  
		}
		List<String> hashAlgorithms = null;
		// A list containing only "none" is cleared, so an empty profile list is passed. For
		// example, "none" gives [] and "a,b" gives [a, b].
		if(repoChangeInfo.hashAlgorithms != null){
			hashAlgorithms = EcmUtils.commaSeparatedStringToList(repoChangeInfo.hashAlgorithms);
			if(hashAlgorithms != null && hashAlgorithms.size() == 1 && "none".equals(hashAlgorithms.get(0))){
				hashAlgorithms.clear();
			}
		}
		
		// On the repository level, settings are written only when at least one of name, virus
		// scan, hash or change log is given, and only if the new key, when present, is not
		// invalid.
		if(tenantId == null){
			if( (repoChangeInfo.newUniqueName != null || repoChangeInfo.virusScanStatus != null || repoChangeInfo.hashAlgorithms != null || enableChangeLog != null)
					 && isKeyChangeWontFail(repoChangeInfo.newKey)){
				MongoServiceCommandWrapper.setForRepository(repositoryId, repoChangeInfo.newUniqueName, repoChangeInfo.virusScanStatus, 
						null, enableChangeLog, repoChangeInfo.changeLogDuration, null, hashAlgorithms, null, null);
			}
		} else {
			// For a tenant, a new name, hash setting or change log setting is rejected. Only the
			// virus scan status is applied, through a RepositoryDao opened with a context bound to
			// that tenant and user.
			if(repoChangeInfo.newUniqueName != null || repoChangeInfo.hashAlgorithms != null || enableChangeLog != null){
				throwEcmException("For a tenant repository only virus scanner settings can be changed.");
			} 
			else {
				if(repoChangeInfo.virusScanStatus != null){
					EcmContext tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenantId, user);
					tenantContext.setAccount(account);
					tenantContext.getAdditionalContextInfo().setCheckTenantsToAdd(true);
					RepositoryDao repositoryDao = RepositoryDao.getRepositoryDao(tenantContext, repositoryId);
					repositoryDao.setVirusProfile(repoChangeInfo.virusScanStatus, null, false);
				}
			}
		}
	}

	/**
	 * Checks for a create request: a body must exist, a unique name must be given, and either a
	 * key or a cert subject must be present.
	 */
	private void validate(RepositoryCreationInfo repoCreateInfo) throws EcmInternalException {
		if(repoCreateInfo == null){
			throwEcmException("No parseable JSON object found in create repository request.");
		}
		if(repoCreateInfo.uniqueName == null){
			throwEcmException("No unique name found in create repository request.");
		}
		if(repoCreateInfo.key == null && repoCreateInfo.certSubject == null){
			throwEcmException("No secret key or cert subject found in create repository request.");
		}
	}

	/**
	 * The tenant alias check comes first. The key or cert and the changeable-field checks follow
	 * via the two-argument overload.
	 */
	private void validate(RepositoryChangeInfo repoChangeInfo, RepositoryConfigEntryMongo repositoryConfigEntry, String tenantAlias) throws EcmInternalException {
		if(tenantAlias == null){
			throwEcmException("No tenant alias change repository request.");
		}
		validate(repoChangeInfo, repositoryConfigEntry);
		
	}
	
	/**
	 * The key or cert is checked before the field check, so a wrong key is reported even when no
	 * changeable field is sent. newKey alone counts as a change.
	 */
	private void validate(RepositoryChangeInfo repoChangeInfo, RepositoryConfigEntryMongo repositoryConfigEntry) throws EcmInternalException {
		if(repoChangeInfo == null){
			throwEcmException("No parseable JSON object found in change repository request.");
		}
		RepoTransportValidator.validateKeyOrCert(repositoryConfigEntry, repoChangeInfo.key);
		if(repoChangeInfo.newUniqueName == null && repoChangeInfo.newKey == null && repoChangeInfo.virusScanStatus == null && repoChangeInfo.changeLogDuration == null && repoChangeInfo.hashAlgorithms == null){
			throwEcmException("One of the changeable fields must be contained in change repository request.");
		}
	}

	/**
	 * The key or cert is verified before the alias is checked for presence.
	 */
	private void validate(AddTenantInfo tenantInfo, RepositoryConfigEntryMongo repositoryConfigEntry) throws EcmInternalException {
		if(tenantInfo == null){
			throwEcmException("No parseable JSON object found in add tenant request.");
		}
		RepoTransportValidator.validateKeyOrCert(repositoryConfigEntry, tenantInfo.key);
		if(tenantInfo.tenantAlias == null){
			throwEcmException("No tenant alias found in add tenant request.");
		}
	}
	
	/**
	 * Throws when the repository is key-secured. This blocks all certificate-subject operations on
	 * such repositories.
	 */
	private void validateCertRepository(RepositoryConfigEntryMongo configEntry) throws EcmInternalException {
		if(configEntry.isKeySecured()){
			throwEcmException("Certificates can't be changed, repository is secured by key.");
		}
	}

	/**
	 * Uses form URL decoding, so '+' turns into a space and %xx sequences are decoded as UTF-8
	 * bytes.
	 */
	private static String decodeUTF8(String message) throws UnsupportedEncodingException {
		return URLDecoder.decode(message, "UTF-8");
	}
	
	/**
	 * Fetches the per-repository, per-tenant statistics of the account within a fresh admin
	 * context bound to that account.
	 */
	private HashMap<String, HashMap<String, StatPair>> getStatisticsMap(String account) {
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		context.setAccount(account);
		HashMap<String, HashMap<String, StatPair>> statisticsFromCache = RestAdminUtil.getStatisticsForAccount(account, context);
		return statisticsFromCache;
	}

	
	/**
	 * Missing metadata or content statistics count as size 0. The repository name is taken only
	 * from the metadata statistic, so it is null when that statistic is missing.
	 */
	private StatisticsInfo getStatistics(HashMap<String, StatPair> tenantMap, String repositoryId, String tenantId) {
		StatPair statPair = tenantMap.get(tenantId);
		if(statPair == null){
			return null;
		}
		long metaDataSize = 0;
		long contentSize = 0;
		String repUniqueName = null;
		DbStatistic metaDataStat = statPair.getMetaDataStat();
		DbStatistic contentStat = statPair.getContentStat();
		if (metaDataStat != null) {
			metaDataSize = metaDataStat.getAmount();
			repUniqueName = metaDataStat.getRepositoryUniqueName();
		}
		if(contentStat != null){
			contentSize = contentStat.getAmount();
		}
		StatisticsInfo info = new StatisticsInfo();
		info.repositoryId = repositoryId;
		info.repositoryName = repUniqueName;
		// Unlike getTenantAliasForId, a null alias returned by the mapper is kept as null. Only an
		// exception produces the unknown marker.
		try {
			info.tenantAlias = tenantMapper.getTenantAliasFromName(tenantId);
		} catch (EcmInternalException e) {
			info.tenantAlias = "<unknown, id='" + tenantId +"'>";
		}
		info.metadataSize = metaDataSize;
		info.contentSize = contentSize;
		return info;
	}

	/**
	 * Resolves the alias to a tenant id and compares it with every tenant info of the repository.
	 * A null tenant list means there is nothing to check.
	 */
	private void checkIfTenantExists(AddTenantInfo tenantInfo, RepositoryConfigEntryMongo repositoryConfigEntry) throws EcmInternalException {
		String tenantId = tenantMapper.getTenantNameFromAlias(tenantInfo.tenantAlias);
		List<TenantInfo> tenants = repositoryConfigEntry.getTenantInfos();
		if(tenants == null){
			return;
		}
		for(TenantInfo existingTenantInfo : tenants){
			if (tenantId.equals(existingTenantInfo.getTenantId())) {
				throwEcmException("Tenant " + tenantInfo.tenantAlias + " already exists in repository "
						+ repositoryConfigEntry.getRepositoryUniqueName() + ".");
			}
		}
		
	}
	
	/**
	 * generate a password with securerandom and default length 15
	 */
	private String generateRandomPassword() {

		// Each of the 15 characters is an independent, uniform pick from the 62-character
		// alphabet, giving 62^15 possible keys.
		int passwordLength = 15;
		int namespaceLen = PWD_NAMESPACE.length();
		StringBuilder sb = new StringBuilder(passwordLength);
		for (int i = 0; i < passwordLength; i++) {
			sb.append(PWD_NAMESPACE.charAt(random.nextInt(namespaceLen)));
		}
		return sb.toString();
	}

	/**
	 * Always throws after optional info logging, so callers never continue past a call to it. The
	 * message is passed through unchanged.
	 */
	private void throwEcmException(String message) throws EcmInternalException {
		if (LOG.isInfoEnabled()) {
			LOG.info("Exception in REST-Admin call: " + message);
		}
		throw new EcmInternalException(message);
	}

	/**
	 * Same as the single-argument form, but keeps the cause on both the log entry and the thrown
	 * exception.
	 */
	private void throwEcmException(String message, Exception ex) throws EcmInternalException {
		if (LOG.isInfoEnabled()) {
			LOG.info("Exception in REST-Admin call: " + message, ex);
		}
		throw new EcmInternalException(message, ex);
	}
}
