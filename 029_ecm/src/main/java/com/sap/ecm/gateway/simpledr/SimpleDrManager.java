/*
 * Administers replication. It stores and removes per-account replication configurations and source
 * URL entries in the master database through an admin context. It also builds the request context
 * for incoming replication calls, and reports whether a repository's documents are fully
 * replicated. Incoming calls must carry account, tenant and repository headers. Optional audit
 * headers are kept in the context so that replaceProperties can later write the source's creator,
 * owner and dates onto stored properties. Interrupt and continue edit the interrupted-repository
 * list of an account's first config entry, which the replication hooks check before starting work.
 */
package com.sap.ecm.gateway.simpledr;

import com.sap.ecm.gateway.commons.api.TenantInfo;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.property.DefaultPropertyFactory;
import com.sap.ecm.gateway.data.property.PropertiesMongo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;
import com.sap.ecm.gateway.mongo.repository.SystemDao;
import com.sap.ecm.server.internal.EcmInternalException;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.data.RepositoryInfo;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;

public class SimpleDrManager {
	private static Logger logger = Logger.getLogger(SimpleDrManager.class);

	/**
	 * Replication is on unless the general configuration contains the string sdr_disabled:enabled;
	 * with no such entry it returns true.
	 */
	public static boolean isActive() {
		if (EcmConfig.containsGeneralString("sdr_disabled:enabled")) {
			return false;
		}
		return true;
	}
	
	/**
	 * Stores a new account configuration through the master admin context, linking the account to
	 * its source URL, target URL and target account.
	 */
	public static void enableReplication(final String account, 
			final String sourceUrl, final String targetUrl, final String targetAccount) {
		SimpleDrAccountConfig entry = new SimpleDrAccountConfig(account, sourceUrl, targetUrl, targetAccount, null);
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		MongoDbSimpleDrAccountConfigHelper.insert(entry, context);
	}
	
	public static List<SimpleDrAccountConfig> getReplications() {
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		return MongoDbSimpleDrAccountConfigHelper.getEntries(null, null, null, null, context);
	}
	
	
	public static void disableReplication(final String account) {
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		MongoDbSimpleDrAccountConfigHelper.remove(account, context);
	}

	public static void addTrustedSource(final String trustedSourceUrl) {
		SimpleDrTrustedSource entry = new SimpleDrTrustedSource(trustedSourceUrl);
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		MongoDbSimpleDrTrustedSourceHelper.insert(entry, context);
	}

	public static List<SimpleDrTrustedSource> getTrustedSources() {
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		return MongoDbSimpleDrTrustedSourceHelper.getEntries(null, context);
	}

	public static void removeTrustedSource(final String trustedSourceUrl) {
		SimpleDrTrustedSource entry = new SimpleDrTrustedSource(trustedSourceUrl);
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		MongoDbSimpleDrTrustedSourceHelper.remove(entry, context);
	}
	
	/**
	 * Ensures indexes for each of the five replication helpers in turn.
	 */
	public static void ensureIndexes(final EcmContext context) {
		MongoDbSimpleDrAccountConfigHelper.ensuresIndexes(context);
		MongoDbSimpleDrTenantRepoJobHelper.ensuresIndexes(context);
		MongoDbSimpleDrTokenHelper.ensuresIndexes(context);
		MongoDbSimpleDrTrustedSourceHelper.ensuresIndexes(context);
		MongoDbSimpleDrNotReplicatedHelper.ensuresIndexes(context);
	}

	/**
	 * Account, tenant and repository headers are required and throw CmisRuntimeException when
	 * missing or empty. The context is marked as a replication context so the hooks skip it. Of
	 * the six optional audit headers, those present are stored as a map keyed by header name.
	 */
	public static EcmContext createAdminContext(final HttpServletRequest request) {
		String account = getHttpHeaderOrException(request, SimpleDrConstants.SIMPLE_DR_ACCOUNT); 
		String tenantId = getHttpHeaderOrException(request, SimpleDrConstants.SIMPLE_DR_TENANT);
		String uniqueRepName = getHttpHeaderOrException(request, SimpleDrConstants.SIMPLE_DR_UNIQUE_REPO_NAME);
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenantId);
		context.setAccount(account);
		context.setUniqueRepName(uniqueRepName);
		context.setSimpleDrContext(true);
		Map<String,String> optionalProps = new HashMap<>();
		addOptionalProp(request, SimpleDrConstants.SIMPLE_DR_OBJECT_ID, optionalProps);
		addOptionalProp(request, SimpleDrConstants.SIMPLE_DR_CREATION_DATE, optionalProps);
		addOptionalProp(request, SimpleDrConstants.SIMPLE_DR_CREATED_BY, optionalProps);
		addOptionalProp(request, SimpleDrConstants.SIMPLE_DR_LAST_MOD_DATE, optionalProps);
		addOptionalProp(request, SimpleDrConstants.SIMPLE_DR_LAST_MODIFIER, optionalProps);
		addOptionalProp(request, SimpleDrConstants.SIMPLE_DR_OWNER, optionalProps);
		context.setSimpleDrProps(optionalProps);
		return context;
	}

	private static void addOptionalProp(HttpServletRequest request, String key, Map<String, String> optionalProps) {
		String value = getHttpHeader(request, key);
		if (value != null) {
			optionalProps.put(key, value);
		}
	}
	
	/**
	 * Decodes non-empty values from UTF-8; null and empty values are returned unchanged, so an
	 * empty header is still added as an optional property.
	 */
	private static String getHttpHeader(final HttpServletRequest request, final String header) {
		String value = request.getHeader(header);
		if (value != null && value.length() > 0) {
			value = EcmContext.decodeUTF8(value);
		}
		return value;
	}

	/**
	 * Same decoding, but a missing or empty header raises an exception naming the header.
	 */
	private static String getHttpHeaderOrException(final HttpServletRequest request, final String header) {
		String value = request.getHeader(header);
		if (value != null && value.length() > 0) {
			value = EcmContext.decodeUTF8(value);
			return value;
		}
		throw new CmisRuntimeException("Simple DR: " + header + " not set");
	}

	// overwrites the audit properties with the values sent by the replication source
	public static void replaceProperties(final PropertiesMongo pm, final EcmContext context) {
		// Outside a replication context the properties are left as they are. Each audit value is
		// applied only when its header was sent. Date headers are decimal epoch milliseconds: 1000
		// becomes one second after the epoch, and a non-numeric value throws
		// NumberFormatException.
		if (context.isSimpleDrContext()) {
			Map<String, String> simpleDrProps = context.getSimpleDrProps();
			PropertyData<?> p = null;
			String createdBy = simpleDrProps.get(SimpleDrConstants.SIMPLE_DR_CREATED_BY);
			if (createdBy != null) {
				p = DefaultPropertyFactory.createCreatedByProp(createdBy);
				pm.setProperty(p);
			}
			String creationDate = simpleDrProps.get(SimpleDrConstants.SIMPLE_DR_CREATION_DATE);
			if (creationDate != null) {
				Long timeInMillis = new Long(creationDate);
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTimeInMillis(timeInMillis);
				p = DefaultPropertyFactory.createCreationDateProp(cal);
				pm.setProperty(p);
			}
			String lastModifier = simpleDrProps.get(SimpleDrConstants.SIMPLE_DR_LAST_MODIFIER);
			if (lastModifier != null) {
				p = DefaultPropertyFactory.createLastModifiedByProp(lastModifier);
				pm.setProperty(p);
			}
			String lastModDate = simpleDrProps.get(SimpleDrConstants.SIMPLE_DR_LAST_MOD_DATE);
			if (lastModDate != null) {
				Long timeInMillis = new Long(lastModDate);
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTimeInMillis(timeInMillis);
				p = DefaultPropertyFactory.createLastModificationDateProp(cal);
				pm.setProperty(p);
			}		
			String owner = simpleDrProps.get(SimpleDrConstants.SIMPLE_DR_OWNER);
			if (owner != null) {
				p = DefaultPropertyFactory.createOwnerProp(owner);
				pm.setProperty(p);
			}		
		}
	}

	/**
	 * Connects to the target account for creation and creates a repository there from the source
	 * repository id, returning the id the target reports.
	 */
	public static String copyRepo(final String sourceRepoId, final String targetAccount) throws EcmInternalException {
		CmisClient client = CmisClient.getInstance();
		client.connectForCreate(targetAccount);
		String repositoryId = client.createRepo(sourceRepoId);
		return repositoryId;
	}

	/**
	 * Adds the repository to the first matching account entry's interrupted list and saves it;
	 * nothing is written when no entry exists or the id is already listed, so repeated calls
	 * change nothing.
	 */
	public static void interruptReplication(final String account, final String repositoryId) {
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		List<SimpleDrAccountConfig> entries = MongoDbSimpleDrAccountConfigHelper.
				getEntries(account, null, null, null, context);
		if (entries.size() > 0) {
			SimpleDrAccountConfig entry = entries.get(0);
			List<String> interruptedRepos = entry.getInterruptedRepos();
			if (interruptedRepos == null) {
				interruptedRepos = new LinkedList<>();
			}
			if (! interruptedRepos.contains(repositoryId)) {
				interruptedRepos.add(repositoryId);
				entry.setInterruptedRepos(interruptedRepos);
				MongoDbSimpleDrAccountConfigHelper.update(entry, context);		
			}
		}
	}

	/**
	 * Reverse of interruptReplication: removes the id and saves only when it was listed.
	 */
	public static void continueReplication(final String account, final String repositoryId) {
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		List<SimpleDrAccountConfig> entries = MongoDbSimpleDrAccountConfigHelper.
				getEntries(account, null, null, null, context);
		if (entries.size() > 0) {
			SimpleDrAccountConfig entry = entries.get(0);
			List<String> interruptedRepos = entry.getInterruptedRepos();
			if (interruptedRepos != null && interruptedRepos.contains(repositoryId)) {
				interruptedRepos.remove(repositoryId);
				entry.setInterruptedRepos(interruptedRepos);
				MongoDbSimpleDrAccountConfigHelper.update(entry, context);		
			}
		}
	}

	/**
	 * Grace period of 900000 ms after job creation during which the job is never reported as
	 * complete.
	 */
	private static final long JOB_CREATION_BUFFER = 1000 * 60 * 15; // 15 min

	/**
	 * Throws not-found when the account has no config or the tenant is not set up for the
	 * repository. Otherwise it returns true only when the job's progress timestamp is past
	 * creation plus the buffer and no not-replicated entry remains. For example, a job created at
	 * 1000000 with progress 1900000 gives false, and progress 1900001 with no entries gives true.
	 */
	public static boolean hasAllDocumentsReplicated(final String account, 
							final String repositoryId, final String tenantId) {
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		SimpleDrAccountConfig accountConfig = SimpleDrAccountConfigCache.getAccountConfig(account, context);
		if (accountConfig == null) {
			throw new CmisObjectNotFoundException("No account configuration for account " + account);
		}
		RepositoryConfigEntryMongo repositoryEntry = SystemDao.getInstance().getConfigEntry(repositoryId, context);
		TenantInfo tenantInfo = repositoryEntry.getTenantRepositoryInfo(tenantId);
		if (tenantInfo == null) {
			throw new CmisObjectNotFoundException("No tenant " + tenantId + " configured for repository " + repositoryId);
		}
		String contentDbName = tenantInfo.getContentDbName();
		String sourceUrl = accountConfig.getSourceUrl();
		String targetUrl = accountConfig.getTargetUrl();
		String targetAccount = accountConfig.getTargetAccount();
		// The job is looked up by account, repository, tenant, content database, and the config's
		// URLs and target account.
		SimpleDrTenantRepoJob job = MongoDbSimpleDrTenantRepoJobHelper.getEntry(
				account, repositoryId, tenantId, contentDbName, sourceUrl, targetUrl, targetAccount, context);
		// has job been running long enough?
		if (job.getReplicationProgress() <= job.getJobCreationDate() + JOB_CREATION_BUFFER) {
			return false;
		}
		List<SimpleDrNotReplicated> entries = MongoDbSimpleDrNotReplicatedHelper.
				getEntries(account, repositoryId, tenantId, null, context);
		return entries.isEmpty();
	}

	/**
	 * Runs only when the request asked for replication info, and only for Mongo-backed repository
	 * info, on which the flag is stored. Any runtime error, including not-found from
	 * hasAllDocumentsReplicated, is logged, and the info is left without the flag.
	 */
	public static void enrichResult(RepositoryInfo repoInfo, EcmContext context) {
		String repositoryId = null;
		try {
			repositoryId = repoInfo.getId();
			if (! context.getAdditionalContextInfo().isSimpleDrInfos()) {
				return;
			}
			if (repoInfo instanceof RepositoryInfoMongo) {
				RepositoryInfoMongo repoInfoMongo = (RepositoryInfoMongo) repoInfo;
				boolean simpleDrAllReplicated = SimpleDrManager.hasAllDocumentsReplicated(
													repoInfoMongo.getAccount(), repositoryId, repoInfoMongo.getTenant());
				repoInfoMongo.setSimpleDrAllReplicated(simpleDrAllReplicated);
			}
		} catch (RuntimeException e) {
			Tracer.logError(logger, "enrichResult: " + e.getMessage(), e, repositoryId, context);
		}
	}
	
	/**
	 * Applies the single-item version to each entry; each call catches its own errors, so one
	 * failing repository does not stop the others.
	 */
	public static void enrichResult(List<RepositoryInfo> repoInfos, EcmContext context) {
		try {
			if (! context.getAdditionalContextInfo().isSimpleDrInfos()) {
				return;
			}
			if (repoInfos != null) {
				for (RepositoryInfo repositoryInfo : repoInfos) { 
					enrichResult(repositoryInfo, context);
				}
			}
		} catch (RuntimeException e) {
			Tracer.logError(logger, "enrichResult: " + e.getMessage(), e, null, context);
		}
	}

}
