package com.sap.ecm.gateway.transfer;

import com.sap.ecm.gateway.commands.EcmCommandInterpreter;
import com.sap.ecm.gateway.commons.exceptions.EcmDuplicateKeyException;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.property.DefaultPropertyFactory;
import com.sap.ecm.gateway.data.property.PropertiesMongo;
import com.sap.ecm.gateway.data.repositorydata.CacheInfo;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisNameConstraintViolationException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

/**
 * Entry point for managing multi data center transfers (trusted sources,
 * transfer requests, transfer jobs and modifications).
 * 
 */
public class TransferManager {
	private final static String transferVersion = "2019.12.05.1";

	/**
	 * Check in config if module is active.
	 * 
	 * @return true if feature is activated
	 */
	public static boolean isActive() {
		// The feature counts as active when the general config contains the key at all; its value
		// is not read.
		return EcmConfig.containsGeneralString("transfer:enabled");
	}

	public static String getTransferVersion() {
		return transferVersion;
	}

	/**
	 * Make sure all indexes for all internal collections are in place.
	 * 
	 * @param context
	 */
	public static void ensureIndexes(EcmContext context) {
		// Each helper creates the indexes of its own collection, so a new transfer collection
		// needs its own call here.
		MongoDbTransferTrustedSourceHelper.ensuresIndexes(context);
		MongoDbTransferRequestHelper.ensuresIndexes(context);
		MongoDbTransferJobHelper.ensuresIndexes(context);
		MongoDbTransferTokenHelper.ensuresIndexes(context);
	}

	/**
	 * Creates a context for the master database.
	 * 
	 * @param request
	 * @return
	 */
	public static EcmContext createAdminContext(HttpServletRequest request) {
		// The three identifying headers are mandatory and are read before any context is built, so
		// a request missing one fails without touching the master database.
		String account = getHttpHeaderOrException(request, "X-EcmTrAccount");
		String tenantId = getHttpHeaderOrException(request, "X-EcmTrTenant");
		String uniqueRepName = getHttpHeaderOrException(request, "X-EcmTrUniqueRepoName");

		// The context is bound to the tenant from the header and marked as a transfer context,
		// which is what replaceProperties later checks before copying source values.
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenantId);
		context.setAccount(account);
		context.setUniqueRepName(uniqueRepName);
		context.setTransferContext(true);

		// Optional headers end up in the map only when sent, so a lookup returning null means the
		// source did not supply that value.
		Map<String, String> optionalProps = new HashMap<String, String>();
		addOptionalProp(request, "X-EcmTrVersionSeriesId", optionalProps);
		addOptionalProp(request, "X-EcmTrVersionLabel", optionalProps);
		addOptionalProp(request, "X-EcmTrObjectId", optionalProps);
		addOptionalProp(request, "X-EcmTrCreationDate", optionalProps);
		addOptionalProp(request, "X-EcmTrCreatedBy", optionalProps);
		addOptionalProp(request, "X-EcmTrLastModDate", optionalProps);
		addOptionalProp(request, "X-EcmTrLastModifier", optionalProps);
		context.setTransferProps(optionalProps);

		return context;
	}

	/**
	 * Header names are kept as map keys, and replaceProperties reads them back by the same names.
	 */
	private static void addOptionalProp(HttpServletRequest request, String key, Map<String, String> optionalProps) {
		String value = getHttpHeader(request, key);
		if (value != null) {
			optionalProps.put(key, value);
		}
	}

	/**
	 * Empty headers are returned undecoded, so an empty string can reach the caller; only
	 * addOptionalProp sees it and stores it as a value.
	 */
	private static String getHttpHeader(HttpServletRequest request, String header) {
		String value = request.getHeader(header);
		if (value != null && value.length() > 0) {
			value = EcmContext.decodeUTF8(value);
		}
		return value;
	}

	/**
	 * Unlike getHttpHeader, an empty header counts as absent here and raises a
	 * CmisRuntimeException naming the header.
	 */
	private static String getHttpHeaderOrException(HttpServletRequest request, String header) {
		String value = request.getHeader(header);
		if (value != null && value.length() > 0) {
			value = EcmContext.decodeUTF8(value);
		} else {
			throw new CmisRuntimeException("Multi DC Transfer: " + header + " not set");
		}
		return value;
	}

	/**
	 * During the transfer some properties are copied from the original
	 * 
	 * @param pm
	 * @param context
	 */
	public static void replaceProperties(PropertiesMongo pm, EcmContext context) {
		// Without the feature flag, transfer headers are ignored even on a transfer context.
		if (! isActive()) {
			return;
		}
		if (context.isTransferContext() && context.getTransferProps() != null) {
			Map<String, String> transferProps = context.getTransferProps();

			// Each supplied value overwrites the property the local create would have set, so the
			// target keeps the source's authors, dates and version label.
			PropertyData<?> p = null;
			String createdBy = transferProps.get("X-EcmTrCreatedBy");
			if (createdBy != null) {
				p = DefaultPropertyFactory.createCreatedByProp(createdBy);
				pm.setProperty(p);
			}

			String creationDate = transferProps.get("X-EcmTrCreationDate");
			if (creationDate != null) {
				// Dates travel as epoch milliseconds in a header, e.g. "1575504000000"; a
				// non-numeric or empty value throws NumberFormatException here.
				Long timeInMillis = new Long(creationDate);
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTimeInMillis(timeInMillis);
				p = DefaultPropertyFactory.createCreationDateProp(cal);
				pm.setProperty(p);
			}

			String lastModifier = transferProps.get("X-EcmTrLastModifier");
			if (lastModifier != null) {
				p = DefaultPropertyFactory.createLastModifiedByProp(lastModifier);
				pm.setProperty(p);
			}

			String lastModDate = transferProps.get("X-EcmTrLastModDate");
			if (lastModDate != null) {
				Long timeInMillis = new Long(lastModDate);
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTimeInMillis(timeInMillis);
				p = DefaultPropertyFactory.createLastModificationDateProp(cal);
				pm.setProperty(p);
			}

			String versionLabel = transferProps.get("X-EcmTrVersionLabel");
			if (versionLabel != null) {
				p = DefaultPropertyFactory.createVersionLabelProp(versionLabel);
				pm.setProperty(p);
			}
		}
	}

	/**
	 * Appends the name-conflict error type to the exception's additional data.
	 * 
	 * @param e
	 */
	public static void addAdditionalDataAboutNameConflict(CmisBaseException e) {
		// The error type is stored under a fixed key that hasErrorType reads later; this replaces
		// any additional data the exception already carried.
		Map<String, String> additionalData = new HashMap<>();
		additionalData.put("EcmTransferErrorType", TransferConstants.ErrorType.NAME_CONFLICT.toString());
		e.setAdditionalData(additionalData);
	}

	/**
	 * Converts the given CmisNameConstraintViolationException to a
	 * TransferNameConflictException if the exceptions' additional data indicate
	 * name-conflict, otherwise the original exception is thrown.
	 * 
	 * @param e
	 * @param objectId
	 * @param parentId
	 * @param name
	 * @throws TransferNameConflictException
	 */
	public static void convertToNameConflictException(CmisNameConstraintViolationException e, String objectId,
			String parentId, String name) throws TransferNameConflictException {
		// This method never returns normally: it always throws, either the converted exception or
		// the original one.
		if (hasErrorType(e, TransferConstants.ErrorType.NAME_CONFLICT)) {
			throw new TransferNameConflictException(objectId, parentId, name);
		} else {
			throw e;
		}
	}

	/**
	 * Appends the folder-cycle error type to the exception's additional data.
	 * 
	 * @param e
	 */
	public static void addAdditionalDataAboutFolderCycle(CmisBaseException e) {
		Map<String, String> additionalData = new HashMap<>();
		additionalData.put("EcmTransferErrorType", TransferConstants.ErrorType.FOLDER_CYCLE.toString());
		e.setAdditionalData(additionalData);
	}

	/**
	 * Converts the given CmisInvalidArgumentException to a
	 * TransferFolderCycleException if the exceptions' additional data indicate
	 * folder-cycle, otherwise the original exception is thrown.
	 * 
	 * @param e
	 * @throws TransferFolderCycleException
	 */
	public static void convertToFolderCycleException(CmisInvalidArgumentException e) throws TransferFolderCycleException {
		// Like convertToNameConflictException, this always throws.
		if (hasErrorType(e, TransferConstants.ErrorType.FOLDER_CYCLE)) {
			throw new TransferFolderCycleException();
		} else {
			throw e;
		}
	}

	/**
	 * A null type, or an exception without the marker key, yields false.
	 */
	public static boolean hasErrorType(CmisBaseException e, TransferConstants.ErrorType type) {
		String actualType = e.getAdditionalData("EcmTransferErrorType");
		if (type != null && type.toString().equals(actualType)) {
			return true;
		}
		return false;
	}

	/*
	 * Manage trusted sources.
	 */

	/**
	 * Registers a new trusted source.
	 * 
	 * @param url
	 */
	public static void addTrustedSource(String url) {
		if (url == null || url.trim().isEmpty()) {
			throw new CmisRuntimeException("The trusted source URL must not be empty.");
		}
		url = removeTrailingSlash(url);
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		TransferTrustedSource entry = new TransferTrustedSource(url);
		MongoDbTransferTrustedSourceHelper.insert(entry, context);
	}

	private static String removeTrailingSlash(String s) {
		if (s != null && !s.isEmpty()) {
			return s.endsWith("/") ? s.substring(0, s.length() -1) : s;
		}
		return s;
	}

	/**
	 * Removes the trusted source with the given url.
	 * 
	 * @param url
	 */
	public static void removeTrustedSource(String url) {
		// Removal strips the trailing slash like addTrustedSource, so the URL matches the stored,
		// normalised form.
		url = removeTrailingSlash(url);
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		TransferTrustedSource entry = new TransferTrustedSource(url);
		MongoDbTransferTrustedSourceHelper.remove(entry, context);
	}

	/**
	 * Returns the list of trusted sources.
	 * 
	 * @return
	 */
	public static List<TransferTrustedSource> getTrustedSources() {
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		// A null filter returns all trusted sources.
		return MongoDbTransferTrustedSourceHelper.getEntries(null, context);
	}

	/*
	 * Manage transfer requests.
	 */

	/**
	 * Adds a TransferRequest for the defined account, unless a conflicting
	 * request for this account exists already.
	 * 
	 * @param transferRequest
	 */
	public static void addRequest(TransferRequest transferRequest, EcmCommandInterpreter intr) {
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();

		// A request for all repositories is only allowed if the account has no request yet
		if (transferRequest.isForAllRepositories()) {
			if (MongoDbTransferRequestHelper.exists(transferRequest.getAccount(), null, context)) {
				intr.println(String.format("Failed. There exist already a transfer requests for account %s", transferRequest.getAccount()));
				return;
			}
		} else {
			// A request for one repository is rejected while a request for all
			// repositories exists
			if (MongoDbTransferRequestHelper.exists(transferRequest.getAccount(), "*", context)) {
				if (MongoDbTransferRequestHelper.exists(transferRequest.getAccount(), null, context)) {
					intr.println(String.format("Failed. There exists already a transfer request for account %s and repositoryId %s",
							transferRequest.getAccount(), "*"));
					return;
				}
			}
		}
		
		// The unique index also rejects an exact duplicate of account and repository, reported as
		// a failure instead of an exception.
		try {
			MongoDbTransferRequestHelper.insert(transferRequest, context);
			intr.println("Done");
		} catch (EcmDuplicateKeyException e) {
			intr.println(String.format("Failed. There exists already a transfer request for account %s and repositoryId %s",
					transferRequest.getAccount(), transferRequest.getRepositoryId()));
		}
	}

	/**
	 * Returns a list of transfer requests.
	 * 
	 * @param account
	 * @param repositoryId
	 * @return
	 */
	public static List<TransferRequest> getRequests(String account, String repositoryId) {
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		return MongoDbTransferRequestHelper.getEntries(account, repositoryId, null, null, null, context);
	}

	/**
	 * Removes a transfer request.
	 * 
	 * @param account
	 * @param repositoryId
	 */
	public static void removeRequest(String account, String repositoryId) {
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		MongoDbTransferRequestHelper.remove(account, repositoryId, context);
	}

	/**
	 * Sets the interrupted flag of a transfer request.
	 * 
	 * @param account
	 * @param repositoryId
	 * @param interrupted
	 */
	public static void interruptRequest(String account, String repositoryId, boolean interrupted, EcmCommandInterpreter intr) {
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		List<TransferRequest> transferRequests = MongoDbTransferRequestHelper.getEntries(account, repositoryId, null, null, null, context);

		// Only the first matching request is changed when the filters match several.
		if (transferRequests.size() > 0) {
			TransferRequest request = transferRequests.get(0);
			request.setInterrupted(interrupted);
			MongoDbTransferRequestHelper.update(request, context);
			intr.println("Done");
		} else {
			intr.println(String.format("There is no transfer request for account %s and repositoryId %s", account, repositoryId));
		}

	}

	/*
	 * Manage transfer jobs.
	 */

	/**
	 * Returns a list of transfer jobs.
	 * 
	 * @param account
	 * @param repositoryId
	 * @param tenantId
	 * @return
	 */
	public static List<TransferJob> getJobs(String account, String repositoryId, String tenantId) {
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		return MongoDbTransferJobHelper.getEntries(account, repositoryId, tenantId, context);
	}

	/**
	 * Updates the replication progress of a transfer job. A missing or zero
	 * progress removes the job.
	 * 
	 * @param account
	 * @param repositoryId
	 * @param tenantId
	 * @param contentDbName
	 * @param progress
	 */
	public static void setProgress(String account, String repositoryId, String tenantId, String contentDbName, Long progress, EcmContext context,
			EcmCommandInterpreter intr) {

		TransferJob job = MongoDbTransferJobHelper.getEntry(account, repositoryId, tenantId, contentDbName, null, null, null, null, context);
		if (job == null) {
			intr.println("Job not found");
			return;
		}
		// Progress 0 or null deletes the job instead of storing a zero.
		if (progress == null || progress == 0) {
			MongoDbTransferJobHelper.remove(job, context);
		} else {
			job.setReplicationProgress(progress);
			MongoDbTransferJobHelper.update(job, context);
		}
	}

	/**
	 * Updates the modelReplicated flag of a transfer job.
	 * 
	 * @param account
	 * @param repositoryId
	 * @param tenantId
	 * @param contentDbName
	 * @param modelReplicated
	 */
	public static void setModelReplicated(String account, String repositoryId, String tenantId, String contentDbName, boolean modelReplicated, EcmContext context,
			EcmCommandInterpreter intr) {

		TransferJob job = MongoDbTransferJobHelper.getEntry(account, repositoryId, tenantId, contentDbName, null, null, null, null, context);
		if (job == null) {
			intr.println("Job not found");
			return;
		}
		job.setModelReplicated(modelReplicated);
		MongoDbTransferJobHelper.update(job, context);
	}

	/*
	 * Transfer modifications.
	 */

	/**
	 * Appends a new modification to the list of modifications that have to be
	 * transferred to the target data center. The context is created using the
	 * passed parameters.
	 * 
	 * @param repositoryId
	 *            The repository
	 * @param tenantId
	 *            The tenant's id
	 * @param versionSeriesId
	 *            The object's version series id
	 * @param objectId
	 *            The object's id
	 */
	public static void addObjectToModificationCollection(String repositoryId, String tenantId, String versionSeriesId, String objectId) {
		EcmContext tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenantId);
		addObjectToModificationCollection(repositoryId, versionSeriesId, objectId, tenantContext);
	}

	/**
	 * Appends a new modification to the list of modifications that have to be
	 * transferred to the target data center.
	 * 
	 * @param repositoryId
	 *            The repository
	 * @param objectData
	 *            The object data
	 * @param tenantContext
	 *            An already existing tenant context
	 */
	public static void addObjectToModificationCollection(String repositoryId, ObjectDataMongo objectData, EcmContext tenantContext) {
		String versionSeriesId = (String) objectData.getFirstValueOrNull("cmis:versionSeriesId");
		String objectId = objectData.getId();
		addObjectToModificationCollection(repositoryId, versionSeriesId, objectId, tenantContext);
	}

	/**
	 * Modifications are only recorded when the feature is active, the repository belongs to an
	 * account and at least one transfer job exists for that account, repository and tenant.
	 */
	private static void addObjectToModificationCollection(String repositoryId, String versionSeriesId, String objectId, EcmContext tenantContext) {
		if (!isActive()) {
			return;
		}

		RepositoryDao repositoryDao = RepositoryDao.getRepositoryDao(tenantContext, repositoryId);
		CacheInfo cacheInfo = repositoryDao.getCacheInfo();
		String account = cacheInfo.getRepInfo().getAccount();
		if (account == null) {
			return;
		}
		TenantInfoMongo tenantInfo = cacheInfo.getTenantInfo();
		String tenantId = tenantInfo.getTenantId();

		List<TransferJob> entries = MongoDbTransferJobHelper.getEntries(account, repositoryId, tenantId, tenantContext);
		if (entries == null || entries.isEmpty()) {
			return;
		}
		// One entry per object id is kept; a repeated change refreshes the timestamp and version
		// series of the existing entry instead of adding another.
		TransferItem oldEntry = MongoDbTransferModificationHelper.getEntry(repositoryId, tenantInfo, objectId, tenantContext);

		if (oldEntry == null) {
			TransferItem item = new TransferItem(versionSeriesId, objectId, System.currentTimeMillis());
			MongoDbTransferModificationHelper.insert(repositoryId, tenantInfo, item, tenantContext);
		} else {
			MongoDbTransferModificationHelper.update(repositoryId, tenantInfo, oldEntry, versionSeriesId, System.currentTimeMillis(), tenantContext);
		}
	}

	/**
	 * Appends a new modification to the list of modifications that have to be
	 * transferred to the target data center.
	 * 
	 * @param repositoryId
	 *            The repository
	 * @param versionSeriesId
	 *            The object's version series id
	 * @param objectId
	 *            The object's id
	 * @param tenantInfo
	 *            The tenant info
	 * @param tenantContext
	 *            An already existing tenant context
	 */
	public void addObjectToModificationCollection(String repositoryId, String versionSeriesId, String objectId, TenantInfoMongo tenantInfo, EcmContext tenantContext) {
		TransferItem oldEntry = MongoDbTransferModificationHelper.getEntry(repositoryId, tenantInfo, objectId, tenantContext);
		if (oldEntry == null) {
			TransferItem item = new TransferItem(versionSeriesId, objectId, System.currentTimeMillis());
			MongoDbTransferModificationHelper.insert(repositoryId, tenantInfo, item, tenantContext);
		} else {
			MongoDbTransferModificationHelper.update(repositoryId, tenantInfo, oldEntry, versionSeriesId, System.currentTimeMillis(), tenantContext);
		}
	}

}
