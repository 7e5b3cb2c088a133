/*
 * Serves the admin REST operations for repositories and their tenants: listing, reading, creating,
 * updating and deleting repositories, and adding, listing and removing tenants. The public methods
 * parse and check the JSON request body, write audit-log start and end entries around each change,
 * run the private operation, and turn exceptions into HTTP status codes. Each private operation
 * first looks up a cluster URL for the repository. A null URL sends the work to the local
 * Mongo-backed helpers; any other URL sends it to a RestAdminRemoteImpl for that cluster.
 * Repositories are rendered with the JSON_* keys, and tenants are gathered into
 * AuxiliaryTenantInfos before rendering. The local delete, add-tenant and change paths all check
 * the request's repository key against the stored hash key infos.
 */
package com.sap.ecm.gateway.mongodb.servlet;

import com.sap.ecm.gateway.api.wrapper.MongoServiceCommandWrapper;
import com.sap.ecm.gateway.commons.api.AdditionalRepositorySettings;
import com.sap.ecm.gateway.commons.api.ChangeRepoSettings;
import com.sap.ecm.gateway.commons.api.TenantInfo;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.commons.util.ContentStorageTypeRestriction;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.HashKeyInfo;
import com.sap.ecm.gateway.commons.util.RepoKeyAndId;
import com.sap.ecm.gateway.commons.util.TenantApiHelper;
import com.sap.ecm.gateway.commons.util.TenantMapperUtil;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.api.RepositoryConfigEntry;
import com.sap.ecm.gateway.data.logging.SynchronousAuditLog;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;
import com.sap.ecm.gateway.mongo.repository.SystemDao;
import com.sap.ecm.gateway.restadmin.api.RestAdminApi;
import com.sap.ecm.gateway.restadmin.api.RestAdminApi.AddTenantInfo;
import com.sap.ecm.gateway.restadmin.api.RestAdminApi.RepoInfo;
import com.sap.ecm.gateway.restadmin.api.RestAdminApi.RepoInfoTenant;
import com.sap.ecm.gateway.restadmin.api.RestAdminApi.RepositoryChangeInfo;
import com.sap.ecm.gateway.restadmin.api.RestAdminApi.RepositoryCreationInfo;
import com.sap.ecm.gateway.restadmin.api.RestAdminApi.RestSecurityException;
import com.sap.ecm.gateway.restadmin.api.RestAdminClusterImpl;
import com.sap.ecm.gateway.restadmin.api.RestAdminFactory;
import com.sap.ecm.gateway.restadmin.impl.RestAdminInfo;
import com.sap.ecm.gateway.restadmin.impl.RestAdminRemoteImpl;
import com.sap.ecm.server.internal.EcmInternalException;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisPermissionDeniedException;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * Account normalisation comes from AdminCommand.computeAccount, and EcmInternalException is mapped
 * to an HTTP error by the inherited sendErrorForEcmException.
 */
public class RepositoryCommand extends AdminCommand {
	private static Logger logger = Logger.getLogger(RepositoryCommand.class);
	/**
	 * Field names for request and response JSON. JSON_UNIQUENAME is both read by createRepository
	 * and written by getRepositoryAsJSON, so renaming a constant can change the wire format in
	 * both directions.
	 */
	public static final String JSON_UNIQUENAME = "uniqueName";
	public static final String JSON_REPOSITORYID = "id";
	public static final String JSON_REPOSITORYNAME = "displayName";
	public static final String JSON_REPOSITORYDESCRIPTION = "description";
	public static final String JSON_APPID = "applicationId";
	public static final String JSON_VIRUSSCANNER_STATUS = "virusScanStatus";
	/**
	 * In repository objects this holds a JSON array of tenant ids, empty when the repository has
	 * none.
	 */
	public static final String JSON_TENANTS = "tenant";
	/**
	 * Only written to responses, and only when a cluster URL is known for the repository.
	 */
	public static final String JSON_CLUSTER_URL = "clusterUrl";
	public static final String JSON_TENANTID = "tenantId";
	public static final String JSON_KEY = "key";
	/**
	 * Accepted as the string "true" or a Boolean true; either one selects
	 * Const.CONTENT_ENCR_KEY_LENGTH_256 as the content encryption key length.
	 */
	public static final String JSON_IS_STRONG_ENCR = "isStrongEnc";
	/**
	 * Given in hours. Stored values are in milliseconds, so creation multiplies by 3600000 and
	 * rendering divides by 3600000.
	 */
	public static final String JSON_CHANGE_LOG_DURATION = "changeLogDuration";
	/**
	 * A comma-separated list of hash profile names, split with EcmUtils.commaSeparatedStringToList
	 * before it is checked or stored.
	 */
	public static final String JSON_HASH_ALGORITHMS = "hashAlgorithms";
	public static final String JSON_OLD_VERSION_INDEXES = "oldVersionIndexes";
	/**
	 * The JSON_NEW_* fields are read only by the whole-repository branch of updateRepository.
	 */
	public static final String JSON_NEW_KEY = "newKey";
	public static final String JSON_NEW_UNIQUE_NAME = "newUniqueName";
	public static final String JSON_NEW_DESCRIPTION = "newDescription";

	/**
	 * Writes the tenants of a repository. Without tenantId the reply is a JSON array of every
	 * tenant; with tenantId it is the single matching object, or 404 when that tenant is not
	 * found.
	 */
	public void getTenants(HttpServletResponse response, String account, String repositoryId, String tenantId) throws IOException, ServletException {
		account = AdminCommand.computeAccount(account);
		PrintWriter writer = response.getWriter();
		JSONArray jsonArray = new JSONArray();
		
		// Checked before any lookup so that an unknown tenant gives 404 with a readable message,
		// not an empty result.
		if (tenantId != null) {
			if (!tenantIdExists(tenantId, repositoryId, account)) {
    			response.getWriter().println("There is no tenant with the requested id.");
    			Tracer.logInfo(logger, new StringBuilder("A tenant repo with the id").append(tenantId).append(" was requested, but doesn't exist.").toString());
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
		}

		Map<String, AuxiliaryTenantInfos> tenantInfos;
		try{
			// Resolves the repository's cluster, so the tenant data may come from the local
			// database or from a remote cluster.
			tenantInfos = getTenantRepos(account, repositoryId, tenantId);
			// Null comes only from the local lookup, when the repository config entry is missing
			// or belongs to another account.
			if (tenantInfos == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
		} catch (EcmInternalException ex){
			sendErrorForEcmException(ex, response);
			return;
		}

		// The JSON content type is set before any body bytes are written to the writer.
		ServletUtil.setJSONResponse(response);
		try {
			for (Map.Entry<String, AuxiliaryTenantInfos> tenantInfo : tenantInfos.entrySet()) {
				JSONObject jsonObject = getTenantAsJSON(tenantInfo);
				jsonArray.add(jsonObject);
			}
			if (tenantId == null) {
				jsonArray.writeJSONString(writer);
			} else {
				// A tenant filter should leave one entry. Zero entries, for example when the
				// remote cluster did not return that tenant, end in 404.
				if (jsonArray.size() == 1) {
					((JSONObject) jsonArray.get(0)).writeJSONString(writer);
				} else {
					response.sendError(HttpServletResponse.SC_NOT_FOUND);	
				}
			}
		} catch (IOException e) {
			// The status is set to 500 before the exception is wrapped, so the container sees a
			// failure code.
			response.setStatus(500);
			throw new ServletException(e);
		}
		response.setStatus(200);
	}

	/**
	 * Lists every repository of the account, local ones first and then those on remote clusters.
	 * When repositoryId is given, only the first object whose "id" matches is written, and no
	 * match gives 404.
	 */
	public void getRepositories(HttpServletResponse response, String account, String repositoryId) throws IOException, ServletException {

		RestAdminInfo info = RestAdminInfo.getInstance();
		account = AdminCommand.computeAccount(account);
		PrintWriter writer = response.getWriter();
		
		JSONArray jsonArray = new JSONArray();
		List<JSONObject> jsonObjects;
		try{
			// An EcmInternalException from either the local or the remote part aborts the whole
			// listing.
			jsonObjects = getRepositories(account, info);
		} catch (EcmInternalException ex) {
			sendErrorForEcmException(ex, response);
			return;
		}
		for(JSONObject jsonObject : jsonObjects) {
			jsonArray.add(jsonObject);
		}

		ServletUtil.setJSONResponse(response);
		// Status 200 is set before filtering. The no-match path then replaces it with
		// sendError(404).
		response.setStatus(200);
		try {
			if(repositoryId == null) {
				jsonArray.writeJSONString(writer);
				return;
			} else {
				// This is a linear scan over the already built list, so the filter still costs a
				// full listing across all clusters.
				for (Object curRepositoryJsonObject : jsonArray) {
					String id = (String) ((JSONObject) curRepositoryJsonObject).get("id");
					if (id != null && id.equals(repositoryId)) {
						((JSONObject) curRepositoryJsonObject).writeJSONString(writer);
						return;
					}
				}
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		} catch (IOException e) {
			throw new ServletException(e);
		}
	}

	/**
	 * Fetches one repository by id through the cluster API and writes it as JSON, or sends 404
	 * when it is not found or the lookup fails. It sets no success status, so callers set 200 or
	 * 201 after it returns.
	 */
	public void getRepository(HttpServletResponse response, String account, String repositoryId, boolean mapTenantIds) throws IOException {
		account = AdminCommand.computeAccount(account);
		final RestAdminClusterImpl clusterApi = RestAdminFactory.getInstance();
		// The URL is null for a local repository, and getRepositoryAsJSON then leaves out the
		// clusterUrl field.
		final String clusterURL = RestAdminClusterImpl.getUrlForRepositoryById(account, repositoryId);
		try {
			// mapTenantIds is passed through unchanged; every caller in this class passes false.
			RepoInfo repo = clusterApi.getRepositoryById(account, repositoryId, mapTenantIds);
			JSONObject repoAsJSON = getRepositoryAsJSON(repo, clusterURL);
			PrintWriter writer = response.getWriter();
			repoAsJSON.writeJSONString(writer);
		} catch(EcmInternalException e) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		} catch (CmisObjectNotFoundException e) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
		return;
	}

	/**
	 * Deletes a whole repository when tenantId is null, otherwise only that tenant. The repository
	 * key from the body is required, and success answers 204 with no body.
	 */
	public void deleteRepository(HttpServletRequest request, HttpServletResponse response, String account, String repositoryId, String tenantId) throws IOException {

		String key = null;
		JSONObject jsonObject;
		try {
			// A body that is not valid JSON gets 400 together with the parser message.
			jsonObject = ServletUtil.parseJSON(request, response);
		} catch (ParseException parseException) {
			response.getWriter().println(new StringBuilder("Parsing Exception: ").append(parseException.getMessage()).toString());
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		// A missing key gets 403 rather than 400, the same as in updateRepository and addTenant.
		if (jsonObject.containsKey(JSON_KEY)) {
			try {
				key = (String) jsonObject.get(JSON_KEY);
			} catch (ClassCastException e) {
				response.getWriter().println(new StringBuilder("Parsing Exception: ").append(e.getMessage()).toString());
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
		} else {
			response.getWriter().println("repository key missing.");
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		try {
			SynchronousAuditLog auditLog = new SynchronousAuditLog();
			// The audit entry type depends on whether the whole repository or one tenant is being
			// removed.
			if (tenantId == null) {
				auditLog.deleteRepositoryStart(account, repositoryId, tenantId);
			} else {
				auditLog.removeTenantStart(account, repositoryId, tenantId);
			}
			// The end entry is written only if this call returns normally. A failure leaves only
			// the start entry in the audit log.
			deleteRepository(account, repositoryId, tenantId, key);
			if (tenantId == null) {
					auditLog.deleteRepositoryEnd(account, repositoryId, tenantId);
			} else {
				auditLog.removeTenantEnd(account, repositoryId, tenantId);
			}
		} catch (CmisObjectNotFoundException e) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		} catch (CmisPermissionDeniedException ex) {
			logger.warn("Did not delete repository (or tenant), got a CmisPermissionDeniedException", ex);
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		} catch (RestSecurityException ex) {
			logger.warn("Did not delete repository (or tenant), got a RestSecurityException", ex);
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		} catch (EcmInternalException ex) {
			sendErrorForEcmException(ex, response);
			return;
		}

		response.setStatus(204);
	}

	/**
	 * Creates a repository from a JSON body. uniqueName, key, displayName, description and
	 * applicationId are required. On success the body holds the new repository as JSON and the
	 * status is 201; bad input gets 400 and a constraint clash gets 409.
	 */
	public void createRepository(HttpServletRequest request, HttpServletResponse response, String account) throws IOException, ServletException {

		Tracer.logInfo(logger, new StringBuilder("create repo for account start: ").append(account).toString());
		JSONObject jsonObject;
		try {
			jsonObject = ServletUtil.parseJSON(request, response);
		} catch (ParseException parseException) {
			String message = new StringBuilder("Parsing Exception: ").append(parseException.getMessage()).toString();
			Tracer.logInfo(logger, message);
			response.getWriter().println(message);
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		// Each required field is checked only with containsKey, so an explicit JSON null passes
		// here and reaches the casts below as null.
		if (!jsonObject.containsKey(JSON_UNIQUENAME)) {
			String message = "Parameter uniqueName missing.";
			Tracer.logInfo(logger, message);
			response.getWriter().println(message);
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		if (!jsonObject.containsKey(JSON_KEY)) {
			String message = "Parameter key missing.";
			Tracer.logInfo(logger, message);
			response.getWriter().println(message);
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		if (!jsonObject.containsKey(JSON_REPOSITORYNAME)) {
			String message = "Parameter displayName missing.";
			Tracer.logInfo(logger, message);
			response.getWriter().println(message);
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		if (!jsonObject.containsKey(JSON_REPOSITORYDESCRIPTION)) {
			String message = "Parameter description missing.";
			Tracer.logInfo(logger, message);
			response.getWriter().println(message);
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		if (!jsonObject.containsKey(JSON_APPID)) {
			String message = "Parameter applicationId missing.";
			response.getWriter().println(message);
			Tracer.logInfo(logger, message);
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		// Hash algorithms are checked before anything else is read. The string is split on commas
		// and each profile is checked, e.g. "a,b" becomes ["a","b"], and any profile that
		// EcmUtils.checkHashProfiles rejects gives 400.
		if (jsonObject.containsKey(JSON_HASH_ALGORITHMS)) {
			if (!(jsonObject.get(JSON_HASH_ALGORITHMS) instanceof String)) {
				String message = "Hash algorithms not a string.";
				Tracer.logInfo(logger, message);
				response.getWriter().println(message);
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			final String hashTemp = (String) jsonObject.get(JSON_HASH_ALGORITHMS);
			try {
				List<String> hashProfiles = 
						EcmUtils.commaSeparatedStringToList(hashTemp);
				EcmUtils.checkHashProfiles(hashProfiles);
			} catch (CmisInvalidArgumentException e) {
				final String message = new StringBuilder("Invalid Hash Algorithms: ").append(hashTemp).toString();
				Tracer.logInfo(logger, message);
				response.getWriter().println(message);
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
		}

		String uniqueName;
		String key;
		String name;
		String description;
		String appId;
		boolean virusscanStatus = false;
		Integer contentEncryptionKeyLength = null;
		boolean fullTextIndexed = false;
		Number changeLogDuration = null;
		String hashAlgorithms = null;
		String oldVersionIndexes = null;

		final SynchronousAuditLog auditLog = new SynchronousAuditLog();
		final EcmContext context = EcmContext.getAdminContext();

		try {

			// A non-string value in any of these fields throws ClassCastException, which the outer
			// catch turns into 400.
			uniqueName = (String) jsonObject.get(JSON_UNIQUENAME);
			key = (String) jsonObject.get(JSON_KEY);
			name = (String) jsonObject.get(JSON_REPOSITORYNAME);
			description = (String) jsonObject.get(JSON_REPOSITORYDESCRIPTION);
			appId = (String) jsonObject.get(JSON_APPID);

			// Only an empty string is rejected here; a null uniqueName passes this check.
			if (uniqueName != null && uniqueName.isEmpty()) {
				String message = "Uniquename empty";
				Tracer.logInfo(logger, message);
				response.getWriter().println(message);
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			// The audit context receives the account as it was passed in. computeAccount is
			// applied just below, and the normalised value is what later creation and lookup use.
			context.setAccount(account);
			// The start entry is written before the duplicate-name check, so a rejected duplicate
			// leaves a start entry without an end entry.
			auditLog.createRepositoryStart(context, uniqueName, name, appId);

			try {
				account = AdminCommand.computeAccount(account);
				// A lookup failure returns null, just like a name that is not taken, so only a
				// repository that is actually found blocks creation.
				JSONObject repoInfoExistingRepo = getRepositoryByUniqueName(uniqueName, account);
				if (repoInfoExistingRepo != null) { //repo already exists
					String message = "Uniquename already used";
					Tracer.logInfo(logger, message);
					response.getWriter().println(message);
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}
			} catch (EcmInternalException ex) {
				sendErrorForEcmException(ex, response);
				return;
			}

			// Strings are trimmed and compared case-sensitively, so " true " is accepted but
			// "TRUE" gets 400. Any other type, JSON null included, also gets 400.
			if (jsonObject.containsKey(JSON_VIRUSSCANNER_STATUS)) {
				if (jsonObject.get(JSON_VIRUSSCANNER_STATUS) instanceof String) {
					final String virusScannerString = (String) jsonObject.get(JSON_VIRUSSCANNER_STATUS);
					if (Boolean.TRUE.toString().equals(virusScannerString.trim())) {
						virusscanStatus = true;
					} else if (Boolean.FALSE.toString().equals(virusScannerString.trim())) {
						virusscanStatus = false;
					} else {
						final String message = "Invalid type of virusScanStatus";
						Tracer.logInfo(logger, message);
						response.getWriter().println(message);
						response.sendError(HttpServletResponse.SC_BAD_REQUEST);
						return;
					}
				} else if (jsonObject.get(JSON_VIRUSSCANNER_STATUS) instanceof Boolean) {
					virusscanStatus = (Boolean) jsonObject.get(JSON_VIRUSSCANNER_STATUS);
				} else {
					final String message = "Invalid type of virusScanStatus";
					Tracer.logInfo(logger, message);
					response.getWriter().println(message);
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}
			}

			// Any string other than "true", such as "false" or "yes", quietly keeps the default
			// key length (null). A value of any other type, JSON null included, gets 400.
			if (jsonObject.containsKey(JSON_IS_STRONG_ENCR)) {
				if (jsonObject.get(JSON_IS_STRONG_ENCR) instanceof String) {
					final String isStrongEncryption = (String) jsonObject.get(JSON_IS_STRONG_ENCR);
					if (isStrongEncryption != null && Boolean.TRUE.toString().equals(isStrongEncryption.trim())) {
						contentEncryptionKeyLength = Const.CONTENT_ENCR_KEY_LENGTH_256;
					}
				} else if (jsonObject.get(JSON_IS_STRONG_ENCR) instanceof Boolean) {
					final Boolean isStrongEncryption = (Boolean) jsonObject.get(JSON_IS_STRONG_ENCR);
					if (isStrongEncryption != null && isStrongEncryption) {
						contentEncryptionKeyLength = Const.CONTENT_ENCR_KEY_LENGTH_256;
					}
				} else {
					final String message = "Invalid type of isStrongEnc";
					Tracer.logInfo(logger, message);
					response.getWriter().println(message);
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}
			}

			// JSON null leaves the duration unset. A number is taken as is. A string is parsed as
			// an int, e.g. "24" gives 24 hours.
			if (jsonObject.containsKey(JSON_CHANGE_LOG_DURATION)) {
				if (jsonObject.get(JSON_CHANGE_LOG_DURATION) == null) {
					changeLogDuration = null;
				} else if (jsonObject.get(JSON_CHANGE_LOG_DURATION) instanceof Number) {
					changeLogDuration = (Number) jsonObject.get(JSON_CHANGE_LOG_DURATION);
				} else if (jsonObject.get(JSON_CHANGE_LOG_DURATION) instanceof String) {
					changeLogDuration = Integer.parseInt((String) jsonObject.get(JSON_CHANGE_LOG_DURATION));
				} else {
					final String message = "Invalid type of changeLogDuration";
					Tracer.logInfo(logger, message);
					response.getWriter().println(message);
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}
			}

			// The raw comma-separated string is kept as given; its profiles were already checked
			// at the top of this method.
			if (jsonObject.containsKey(JSON_HASH_ALGORITHMS)) {
				if (!(jsonObject.get(JSON_HASH_ALGORITHMS) instanceof String)) {
					final String message = "Invalid type of hash algorithm";
					Tracer.logInfo(logger, message);
					response.getWriter().println(message);
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}
				hashAlgorithms = (String) jsonObject.get(JSON_HASH_ALGORITHMS);
			}

			if (jsonObject.containsKey(JSON_OLD_VERSION_INDEXES)) {
				if (!(jsonObject.get(JSON_OLD_VERSION_INDEXES) instanceof String)) {
					final String message = "oldVersionIndexes is not a string";
					Tracer.logInfo(logger, message);
					response.getWriter().println(message);
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}
				oldVersionIndexes = (String) jsonObject.get(JSON_OLD_VERSION_INDEXES);
			}

		} catch (ClassCastException e) {
			final String message = new StringBuilder("Parsing Exception: ").append(e.getMessage()).toString();
			Tracer.logInfo(logger, message);
			response.getWriter().println(message);
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		// The new repository starts with one tenant: the id that TenantApiHelper.getId returns for
		// null.
		final HashSet<String> tenants = new HashSet<String>();
		tenants.add(TenantApiHelper.getId(null));
		final String user;
		// The creating user is the X-EcmForwardUser header if present, otherwise the container
		// principal, and null when neither exists.
		if (requestHasAuthenticatedUser(request)) {
			user = getAuthenticatedUser(request);
		} else {
			user = null;
		}
		final String repositoryId;
		try {
			// fullTextIndexed is never changed from false in this method, so every repository
			// created here is not full-text indexed.
			repositoryId = createRepository(account, uniqueName, key, name, description, appId, Boolean.valueOf(virusscanStatus),
					contentEncryptionKeyLength, Boolean.valueOf(fullTextIndexed), tenants, user, changeLogDuration, hashAlgorithms, oldVersionIndexes);
			auditLog.createRepositoryEnd(context, repositoryId, uniqueName, name, appId);
		} catch (EcmInternalException ex) {
			response.getWriter().println(new StringBuilder("Error creating repository: ").append(ex.getMessage()).toString());
			sendErrorForEcmException(ex, response);
			return;
		} catch (CmisConstraintException ex) {
			String message = new StringBuilder("Error creating repository: ").append(ex.getMessage()).toString();
			Tracer.logInfo(logger, message);
			response.sendError(HttpServletResponse.SC_CONFLICT, message);
			return;
		}
		// getRepository writes the new repository's JSON body, and 201 is set once it has been
		// written.
		getRepository(response, account, repositoryId, false);
		response.setStatus(201);
	}

	/**
	 * Adds an existing tenant to a repository. The body must hold key (otherwise 403) and tenantId
	 * (otherwise 400), and may hold virusScanStatus and isStrongEnc. The reply is the tenant's
	 * JSON with status 201.
	 */
	public void addTenant(HttpServletRequest request, HttpServletResponse response, String account, String repositoryId)
			throws IOException, ServletException {

		JSONObject jsonObject;
		try {
			jsonObject = ServletUtil.parseJSON(request, response);
		} catch (ParseException parseException) {
			response.getWriter().println(new StringBuilder("Parsing Exception: ").append(parseException.getMessage()).toString());
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		Integer contentEncryptionKeyLength = null;
		boolean fullTextIndexed = false;
		// It stays null when virusScanStatus is absent, and a null status means no virus profile
		// is set for the new tenant.
		Boolean virusScanStatus = null;

		// The rules for virusScanStatus and isStrongEnc are the same as in createRepository. They
		// are checked before the key, so a body with bad flags gets 400 even when the key is also
		// missing.
		if (jsonObject.containsKey(JSON_VIRUSSCANNER_STATUS)) {
			if (jsonObject.get(JSON_VIRUSSCANNER_STATUS) instanceof String) {
				final String virusScannerString = (String) jsonObject.get(JSON_VIRUSSCANNER_STATUS);
				if (Boolean.TRUE.toString().equals(virusScannerString.trim())) {
					virusScanStatus = true;
				} else if (Boolean.FALSE.toString().equals(virusScannerString.trim())) {
					virusScanStatus = false;
				} else {
					response.getWriter().println("Invalid type of virusScanStatus");
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}
			} else if (jsonObject.get(JSON_VIRUSSCANNER_STATUS) instanceof Boolean) {
				virusScanStatus = (Boolean) jsonObject.get(JSON_VIRUSSCANNER_STATUS);
			} else {
				response.getWriter().println("Invalid type of virusScanStatus");
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
		}

		if (jsonObject.containsKey(JSON_IS_STRONG_ENCR)) {
			if (jsonObject.get(JSON_IS_STRONG_ENCR) instanceof String) {
				final String isStrongEncryption = (String) jsonObject.get(JSON_IS_STRONG_ENCR);
				if (isStrongEncryption != null && Boolean.TRUE.toString().equals(isStrongEncryption.trim())) {
					contentEncryptionKeyLength = Const.CONTENT_ENCR_KEY_LENGTH_256;
				}
			} else if (jsonObject.get(JSON_IS_STRONG_ENCR) instanceof Boolean) {
				final Boolean isStrongEncryption = (Boolean) jsonObject.get(JSON_IS_STRONG_ENCR);
				if (isStrongEncryption != null && isStrongEncryption) {
					contentEncryptionKeyLength = Const.CONTENT_ENCR_KEY_LENGTH_256;
				}
			} else {
				response.getWriter().println("Invalid type of isStrongEnc");
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
		}


		if (jsonObject.containsKey(JSON_KEY)) {
			final String key;
			try {
				key = (String) jsonObject.get(JSON_KEY);
			} catch (ClassCastException e) {
				response.getWriter().println(new StringBuilder("Parsing Exception: ").append(e.getMessage()).toString());
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			if (!jsonObject.containsKey(JSON_TENANTID)) {
				response.getWriter().println("Parameter tenantId missing.");
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			String tenantId = null;
			try {
				tenantId = (String) jsonObject.get(JSON_TENANTID);
			} catch (ClassCastException e) {
				response.getWriter().println(new StringBuilder("Parsing Exception: ").append(e.getMessage()).toString());
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			// Rejects with 400 when TenantApiHelper.checkTenants throws
			// CmisInvalidArgumentException for this tenant id in this repository.
			if (!tenantIdExists(tenantId, repositoryId, account)) {
				response.getWriter().println(new StringBuilder("The tenant with the id ").append(tenantId).append(" does not exist.").toString());
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			try {
				EcmContext context = EcmContext.getAdminContext();
				context.setAccount(account);
				SynchronousAuditLog auditLog = new SynchronousAuditLog();
				// The audit calls receive an empty string in the slot that holds the repository
				// unique name elsewhere.
				auditLog.addTenantStart(context, repositoryId, "", tenantId);
				// fullTextIndexed is always false on this path.
				addTenantToRepository(account, repositoryId, tenantId, key, contentEncryptionKeyLength, virusScanStatus, fullTextIndexed);
				auditLog.addTenantEnd(context, repositoryId, "", tenantId);
			} catch (CmisObjectNotFoundException e) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			} catch (CmisPermissionDeniedException e) {
				logger.warn("Did not add tenant, got a CmisPermissionDeniedException", e);
				response.getWriter().println();
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			} catch (RestSecurityException e) {
				logger.warn("Did not add tenant, got a RestSecurityException", e);
				response.getWriter().println();
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			} catch (CmisInvalidArgumentException e) {
				response.getWriter().println(new StringBuilder("Invalid Argument: ").append(e.getMessage()).toString());
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			} catch (EcmInternalException ex) {
				response.getWriter().println(ex.getMessage());
				sendErrorForEcmException(ex, response);
				return;
			}

			// Writes the added tenant as the body through getTenants; 201 then replaces the 200
			// that getTenants set.
			getTenants(response, account, repositoryId, tenantId);
			response.setStatus(201);
			return;
		} else {
			response.getWriter().println("repository key missing.");
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
	}

	/**
	 * Changes a repository, or one tenant of it when tenantId is given. The current key is always
	 * required (otherwise 403). For a tenant only virusScanStatus is taken from the body. The
	 * reply is the updated repository or tenant JSON with status 200.
	 */
	public void updateRepository(HttpServletRequest request, HttpServletResponse response, String account,
			String repositoryId, String tenantId) throws IOException, ServletException {

		String key = null;
		SynchronousAuditLog auditLog = new SynchronousAuditLog();
		final String user;
		if (requestHasAuthenticatedUser(request)) {
			user = getAuthenticatedUser(request);
		} else {
			user = null;
		}

		JSONObject jsonObject;
		try {
			jsonObject = ServletUtil.parseJSON(request, response);
		} catch (ParseException parseException) {
			response.getWriter().println(new StringBuilder("Parsing Exception: ").append(parseException.getMessage()).toString());
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		if (jsonObject.containsKey(JSON_KEY)) {
			try {
				key = (String) jsonObject.get(JSON_KEY);
			} catch (ClassCastException e) {
				response.getWriter().println(new StringBuilder("Parsing Exception: ").append(e.getMessage()).toString());
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
		} else {
			response.getWriter().println("repository key missing.");
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		// Whole-repository branch: every setting left null here is left unchanged by
		// changeRepository.
		if (tenantId == null) {
			final Boolean virusscanStatus;
			String newKey = null;
			String newUniqueName = null;
			String description = null;
			Number changeLogDuration = null;
			String hashAlgorithms = null;
			String oldVersionIndexes = null;

			// newKey replaces the repository key; in the local path, setKeys receives a list
			// holding only the new key.
			if (jsonObject.containsKey(JSON_NEW_KEY)) {
				try {
					newKey = (String) jsonObject.get(JSON_NEW_KEY);
				} catch (ClassCastException e) {
					response.getWriter().println(new StringBuilder("Parsing Exception: ").append(e.getMessage()).toString());
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}
			}
			if (jsonObject.containsKey(JSON_NEW_UNIQUE_NAME)) {
				try {
					newUniqueName = (String) jsonObject.get(JSON_NEW_UNIQUE_NAME);
				} catch (ClassCastException e) {
					response.getWriter().println(new StringBuilder("Parsing Exception: ").append(e.getMessage()).toString());
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}
				// An empty new unique name is rejected; JSON null or an absent field leaves the
				// name unchanged.
				if (newUniqueName != null && newUniqueName.isEmpty()) {
					response.getWriter().println("Uniquename empty");
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}
			}
			if (jsonObject.containsKey(JSON_NEW_DESCRIPTION)) {
				description = (String) jsonObject.get(JSON_NEW_DESCRIPTION);
			}


			// Unlike createRepository, JSON null is accepted here and means "leave the virus scan
			// setting unchanged".
			if (jsonObject.containsKey(JSON_VIRUSSCANNER_STATUS)) {
				if (jsonObject.get(JSON_VIRUSSCANNER_STATUS) instanceof String) {
					final String virusScannerString = (String) jsonObject.get(JSON_VIRUSSCANNER_STATUS);
					if (Boolean.TRUE.toString().equals(virusScannerString.trim())) {
						virusscanStatus = true;
					} else if (Boolean.FALSE.toString().equals(virusScannerString.trim())) {
						virusscanStatus = false;
					} else {
						response.getWriter().println("Invalid type of virusScanStatus");
						response.sendError(HttpServletResponse.SC_BAD_REQUEST);
						return;
					}
				} else if (jsonObject.get(JSON_VIRUSSCANNER_STATUS) instanceof Boolean) {
					virusscanStatus = (Boolean) jsonObject.get(JSON_VIRUSSCANNER_STATUS);
				} else if (jsonObject.get(JSON_VIRUSSCANNER_STATUS) == null) {
					virusscanStatus = null;
				} else {
					response.getWriter().println("Invalid type of virusScanStatus");
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}
			} else {
				virusscanStatus = null;
			}

			// A value of zero or less turns the change log off in the local path; null leaves it
			// unchanged.
			if (jsonObject.containsKey(JSON_CHANGE_LOG_DURATION)) {
				if (jsonObject.get(JSON_CHANGE_LOG_DURATION) == null) {
					changeLogDuration = null;
				} else if (jsonObject.get(JSON_CHANGE_LOG_DURATION) instanceof Number) {
					changeLogDuration = (Number) jsonObject.get(JSON_CHANGE_LOG_DURATION);
				} else if (jsonObject.get(JSON_CHANGE_LOG_DURATION) instanceof String) {
					changeLogDuration = Integer.parseInt((String) jsonObject.get(JSON_CHANGE_LOG_DURATION));
				} else  {
					response.getWriter().println("Invalid type of changeLogDuration");
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}
			}

			// JSON null leaves the hash profiles unset. Invalid profile names answer 500 here,
			// while createRepository answers 400.
			if (jsonObject.containsKey(JSON_HASH_ALGORITHMS)) {
				if (jsonObject.get(JSON_HASH_ALGORITHMS) instanceof String) {
					hashAlgorithms = (String) jsonObject.get(JSON_HASH_ALGORITHMS);
				} else if (jsonObject.get(JSON_HASH_ALGORITHMS) == null) {
					hashAlgorithms = null;
				} else {
					response.getWriter().println("Invalid type of hash algorithm");
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}

				//check hash profiles
				try {
					final List<String> hashProfiles = 
							EcmUtils.commaSeparatedStringToList(hashAlgorithms);
					//a single "none" is accepted without checking
					if (!((hashProfiles != null) && (hashProfiles.size() == 1) && 
							"none".equals(hashProfiles.get(0)))) {
						EcmUtils.checkHashProfiles(hashProfiles);
					}
				} catch (CmisInvalidArgumentException e) {
					response.getWriter().println(new StringBuilder("Invalid Hash Algorithms: ").append(hashAlgorithms).toString());
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					return;
				}
			}
			// JSON null leaves the old version indexes unchanged, a string is passed on as is, and
			// any other type gets 400.
			if (jsonObject.containsKey(JSON_OLD_VERSION_INDEXES)) {
				final Object ovi = jsonObject.get(JSON_OLD_VERSION_INDEXES);
				if (ovi == null) {
					oldVersionIndexes = null;
				} else if (ovi instanceof String) {
					oldVersionIndexes = (String) ovi;
				} else  {
					response.getWriter().println("Invalid type of parameter " + JSON_OLD_VERSION_INDEXES);
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}
			}
			try {
				// The audit start and end entries carry the same arguments as the change, so both
				// record the requested settings.
				auditLog.updateRepositoryStart(account, repositoryId, newUniqueName, user,
						tenantId, newKey, description, virusscanStatus,
						changeLogDuration, hashAlgorithms, oldVersionIndexes);
				changeRepository(account, repositoryId, tenantId, key, newKey, newUniqueName, description, virusscanStatus, user,
						changeLogDuration, hashAlgorithms, oldVersionIndexes);
				auditLog.updateRepositoryEnd(account, repositoryId, newUniqueName, user,
						tenantId, newKey, description, virusscanStatus,
						changeLogDuration, hashAlgorithms, oldVersionIndexes);
			} catch (CmisObjectNotFoundException e) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			} catch (CmisPermissionDeniedException ex) {
				logger.warn("Did not change repository, got a CmisPermissionDeniedException", ex);
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			} catch (RestSecurityException ex) {
				logger.warn("Did not change repository, got a RestSecurityException", ex);
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			} catch (EcmInternalException ex) {
				sendErrorForEcmException(ex, response);
				return;
			}
			// getRepository writes the updated repository as the body, and 200 is set after it.
			getRepository(response, account, repositoryId, false);
			response.setStatus(200);
			return;
		} else {

			// Tenant branch: without virusScanStatus no change call is made, and the tenant is
			// simply written back by getTenants.
			if (jsonObject.containsKey(JSON_VIRUSSCANNER_STATUS)) {
				final Boolean virusscanStatus;
				if (jsonObject.get(JSON_VIRUSSCANNER_STATUS) instanceof String) {
					final String virusScannerString = (String) jsonObject.get(JSON_VIRUSSCANNER_STATUS);
					if (Boolean.TRUE.toString().equals(virusScannerString.trim())) {
						virusscanStatus = true;
					} else if (Boolean.FALSE.toString().equals(virusScannerString.trim())) {
						virusscanStatus = false;
					} else {
						response.getWriter().println("Invalid type of virusScanStatus");
						response.sendError(HttpServletResponse.SC_BAD_REQUEST);
						return;
					}
				} else if (jsonObject.get(JSON_VIRUSSCANNER_STATUS) instanceof Boolean) {
					virusscanStatus = (Boolean) jsonObject.get(JSON_VIRUSSCANNER_STATUS);
				} else if (jsonObject.get(JSON_VIRUSSCANNER_STATUS) == null) {
					virusscanStatus = null;
				} else {
					response.getWriter().println("Invalid type of virusScanStatus");
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}

				// All settings that apply to the whole repository are passed as null, so only the
				// tenant's virus scan status can change.
				try {
					auditLog.updateRepositoryStart(account, repositoryId,
							null, user, tenantId, null,
							null, virusscanStatus, null, null, null);
					changeRepository(account, repositoryId, tenantId, key, null, null, null, virusscanStatus, user,
							null, null, null);
					auditLog.updateRepositoryEnd(account, repositoryId,
							null, user, tenantId, null,
							null, virusscanStatus, null, null, null);
				} catch (ClassCastException e) {
					response.getWriter().println(new StringBuilder("Parsing Exception: ").append(e.getMessage()).toString());
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return;
				} catch (CmisObjectNotFoundException e) {
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				} catch (CmisPermissionDeniedException ex) {
					logger.warn("Did not change tenant repository, got a CmisPermissionDeniedException", ex);
					response.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				} catch (RestSecurityException ex) {
					logger.warn("Did not change tenant repository, got a RestSecurityException", ex);
					response.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				} catch (EcmInternalException ex) {
					sendErrorForEcmException(ex, response);
					return;
				}
			}
			// Writes the tenant's current state as the body, after any change.
			getTenants(response, account, repositoryId, tenantId);
			response.setStatus(200);
			return;
		}
	}


	/**
	 * Collects repositories from the local store and from every remote cluster of the account. An
	 * EcmInternalException whose message contains "No repositories found" counts as an empty
	 * result; any other one is rethrown.
	 */
	private List<JSONObject> getRepositories(String account, RestAdminInfo info) throws EcmInternalException {
		final List<JSONObject> result = new ArrayList<JSONObject>();

		// get local repositories
		List<JSONObject> repositoriesLocal = null;
		try {
			repositoriesLocal = getRepositoriesLocal(account, info);
		} catch (EcmInternalException ex) {
			if (!ex.getMessage().contains("No repositories found")) {
				throw ex;
			}
		}
		if (repositoriesLocal != null) {
			result.addAll(repositoriesLocal);
		}

		// get remote repositories from a REST call
		ArrayList<String> clusterUrls = new ArrayList<String>(); 
		List<String> remoteUrls = RestAdminClusterImpl.getAllUrlsForAccount(account, clusterUrls);
		if (remoteUrls.isEmpty()) {
			return result;
		}
		// counter starts at -1 and goes up at the top of each loop, so the first remote URL uses
		// index 0, e.g. remoteUrls [a, b] with clusterUrls [ca, cb] tags repositories from b with
		// cb.
		int counter = -1;
		for (String remoteUrl : remoteUrls) {
			counter++;
			final RestAdminRemoteImpl instanceRemote = new RestAdminRemoteImpl(remoteUrl);
			try {
				// Each remote cluster is asked separately, and a failure other than "no
				// repositories" stops the whole listing.
				final List<RepoInfo> repoInfos = instanceRemote.getRepositories(account, true, true);
				if (repoInfos != null) {
					for (RepoInfo nextInfo : repoInfos) {
						final JSONObject JSONObject = getRepositoryAsJSON(nextInfo, clusterUrls.get(counter));
						result.add(JSONObject);
					}
				}
			} catch (EcmInternalException ex) {
				if (!ex.getMessage().contains("No repositories found")) {
					throw ex;
				}
			}
		}

		return result;
	}

	/**
	 * Renders every repository config entry that RestAdminInfo knows for the account, tagging each
	 * with the local cluster URL.
	 */
	private List<JSONObject> getRepositoriesLocal(String account, RestAdminInfo info) throws EcmInternalException {
    	String localClusterUrl = RestAdminClusterImpl.getLocalClusterUrl();
		List<RepositoryConfigEntry> entries = info.getRepositories(account);
		List<JSONObject> result = new ArrayList<JSONObject>(entries.size());
		for (RepositoryConfigEntry repositoryConfigEntry : entries) {
			final JSONObject jsonObject = getRepositoryAsJSON(repositoryConfigEntry,
                                                              localClusterUrl);
			result.add(jsonObject);
		}

		return result;
	}

	/**
	 * Builds the JSON for a locally stored repository config entry. Hash algorithms and old
	 * version indexes are always present as keys, with JSON null when their lists are empty or
	 * null.
	 */
	private JSONObject getRepositoryAsJSON(RepositoryConfigEntry repositoryConfigEntry, String localClusterUrl) {
		JSONObject jsonObject = new JSONObject();
		// A blank unique name is left out instead of being written as an empty string.
		if (StringUtils.isNotBlank(repositoryConfigEntry.getRepositoryUniqueName())) {
			jsonObject.put(JSON_UNIQUENAME, repositoryConfigEntry.getRepositoryUniqueName());
		}
		jsonObject.put(JSON_REPOSITORYID, repositoryConfigEntry.getRepositoryId());
		jsonObject.put(JSON_REPOSITORYNAME, repositoryConfigEntry.getRepositoryName());
		jsonObject.put(JSON_REPOSITORYDESCRIPTION, repositoryConfigEntry.getDescription());
		jsonObject.put(JSON_APPID, repositoryConfigEntry.getAppId());
		jsonObject.put(JSON_VIRUSSCANNER_STATUS, repositoryConfigEntry.isVirusScannerEnabled());
		// Only an explicit Boolean.TRUE counts as enabled; false or null gives a duration of 0.
		if (Boolean.TRUE.equals(repositoryConfigEntry.getAdditionalSettings().isEnableChangeLog())) {
			// Integer division by 3600000 drops partial hours: 7200000 ms gives 2, and 5400000 ms
			// gives 1.
			long changeLogDuration = repositoryConfigEntry.getAdditionalSettings().getTimeoutOrDisabledTime() / 3600000L;  // convert from ms to hours
			jsonObject.put(JSON_CHANGE_LOG_DURATION, changeLogDuration);
		} else {
			jsonObject.put(JSON_CHANGE_LOG_DURATION, 0);
		}

		String hashAlgorithms = null;
		List<String> hashProfiles = repositoryConfigEntry.getAdditionalSettings().getHashProfiles();
		if (hashProfiles != null && !hashProfiles.isEmpty()) {
			hashAlgorithms =
					EcmUtils.stringListToCommaSeparatedString(
							repositoryConfigEntry.getAdditionalSettings().getHashProfiles());
		}
		jsonObject.put(JSON_HASH_ALGORITHMS, hashAlgorithms);
		
		String oldVersionIndexes = null;
		List<String> oldVersionIndexList = repositoryConfigEntry.getAdditionalSettings().getOldVersionIndexes();
		if (oldVersionIndexList != null && !oldVersionIndexList.isEmpty()) {
			oldVersionIndexes = EcmUtils.stringListToCommaSeparatedString(oldVersionIndexList);
		}
		jsonObject.put(JSON_OLD_VERSION_INDEXES, oldVersionIndexes);
		
		// Only tenant ids are listed; per-tenant flags come from getTenants.
		JSONArray jsonTenants = new JSONArray();
		for (TenantInfo tenantInfo : repositoryConfigEntry.getTenantInfos()) {
			jsonTenants.add(tenantInfo.getTenantId());
		}
		jsonObject.put(JSON_TENANTS, jsonTenants);

		if (localClusterUrl != null) {
			jsonObject.put(JSON_CLUSTER_URL, localClusterUrl);
		}
		return jsonObject;
	}

	/**
	 * Builds the same JSON shape from a RepoInfo returned by the cluster API. A null RepoInfo
	 * gives an empty object. Unlike the other overload, hashAlgorithms and oldVersionIndexes are
	 * left out when null.
	 */
	private JSONObject getRepositoryAsJSON(RepoInfo repoInfo, String clusterUrl)
			throws EcmInternalException {
		JSONObject jsonObject = new JSONObject();
		if (repoInfo == null) {
			return jsonObject;
		}
		if (StringUtils.isNotBlank(repoInfo.name)) {
			jsonObject.put(JSON_UNIQUENAME, repoInfo.name);
		}
		jsonObject.put(JSON_REPOSITORYID, repoInfo.id);
		jsonObject.put(JSON_REPOSITORYNAME, repoInfo.displayName);
		jsonObject.put(JSON_REPOSITORYDESCRIPTION, repoInfo.description);
		jsonObject.put(JSON_APPID, repoInfo.application);
		jsonObject.put(JSON_VIRUSSCANNER_STATUS, repoInfo.virusScanStatus);
		// Zero and negative durations are both written as 0.
		if (repoInfo.changeLogDuration > 0) {
			jsonObject.put(JSON_CHANGE_LOG_DURATION, repoInfo.changeLogDuration);
		} else {
			jsonObject.put(JSON_CHANGE_LOG_DURATION, 0);
		}

		if (repoInfo.hashAlgorithms != null) {
			jsonObject.put(JSON_HASH_ALGORITHMS, repoInfo.hashAlgorithms);
		}
                if (repoInfo.oldVersionIndexes != null) {
                    jsonObject.put(JSON_OLD_VERSION_INDEXES, repoInfo.oldVersionIndexes);
                }
		
		JSONArray jsonTenants = new JSONArray();
		// A null tenant list gives an empty array. When tenantIds is present it is used as is;
		// otherwise each tenant alias is mapped to an id, and an alias that cannot be mapped gives
		// whatever getTenantIdFromAliasOrUnknown returns for it.
		if (repoInfo.tenant != null) {
			if (repoInfo.tenantIds == null) {
				for (String tenantName : repoInfo.tenant) {
					final String tenantId = TenantMapperUtil.getTenantIdFromAliasOrUnknown(tenantName);
					jsonTenants.add(tenantId);
				}
			} else {
				for (String tenantId : repoInfo.tenantIds) {
					jsonTenants.add(tenantId);
				}
			}
		}
                jsonObject.put(JSON_TENANTS, jsonTenants);
		
		if (clusterUrl != null) {
			jsonObject.put(JSON_CLUSTER_URL, clusterUrl);
		}
		return jsonObject;
	}

	/**
	 * Looks a repository up by unique name. It returns null both when the repository is not found
	 * and when the lookup fails with EcmInternalException.
	 */
	private JSONObject getRepositoryByUniqueName(String uniqueName, String account) throws EcmInternalException {
		JSONObject repoInfo = null;
		account = AdminCommand.computeAccount(account);
		final RestAdminClusterImpl clusterApi = RestAdminFactory.getInstance();
		final String clusterURL = RestAdminClusterImpl.getUrlForRepository(account, uniqueName);
		try {
			RepoInfo repo = clusterApi.getRepository(account, uniqueName, false);
			repoInfo = getRepositoryAsJSON(repo, clusterURL);
		} catch(EcmInternalException e) {
			return null;
		} catch (CmisObjectNotFoundException e) {
			return null;
		}
		return repoInfo;
	}


	/**
	 * Dispatches on the repository's cluster. A null URL means the repository is stored locally.
	 */
	private Map<String, AuxiliaryTenantInfos> getTenantRepos(String account, String repositoryId, String tenantId) throws EcmInternalException {
		final String url = RestAdminClusterImpl.getUrlForRepositoryById(account, repositoryId);
		if (url == null) {
			return getTenantReposLocal(account, repositoryId, tenantId);
		}
		return getTenantReposRemote(account, repositoryId, tenantId, url);
	}


	/**
	 * Reads tenant flags straight from the local Mongo store. Each tenant is read in an admin
	 * context built for that tenant, and the result is keyed by the tenant name stored in its
	 * repository info.
	 */
	private Map<String, AuxiliaryTenantInfos> getTenantReposLocal(String account, String repositoryId, String tenantId) {
		Map<String, AuxiliaryTenantInfos> result = new HashMap<String, AuxiliaryTenantInfos>();
		final RepositoryConfigEntryMongo repositoryConfigEntry = (RepositoryConfigEntryMongo) (MongoServiceCommandWrapper.getRepositoryConfigEntry(repositoryId));
		// Returns null, not an empty map, when the entry is missing or belongs to another account;
		// getTenants answers that with 404.
		if (isAccountWrong(account, repositoryConfigEntry)) {
			return null;
		}

		List<TenantInfo> tenantInfos = repositoryConfigEntry.getTenantInfos();
		for (TenantInfo tenantInfo : tenantInfos) {
			if (tenantId == null || tenantId.equals(tenantInfo.getTenantId())) {
				final EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenantInfo.getTenantId());
				final RepositoryInfoMongo repoInfoMongo = RepositoryDao.getRepositoryDao(context, repositoryId).getRepositoryInfo();
				// Tenant repositories whose stored tenant is null or empty are skipped, so they
				// never appear in the result.
				if (repoInfoMongo.getTenant() != null && repoInfoMongo.getTenant().length() > 0) {
					AuxiliaryTenantInfos auxTenantInfo = new AuxiliaryTenantInfos();
					auxTenantInfo.setVirusScanStatus(repoInfoMongo.isVirusScannerEnabled());
					auxTenantInfo.setIsStrongEncViaContentEncyptionLength(repoInfoMongo.getContentEncryptionLength());
					result.put(repoInfoMongo.getTenant(), auxTenantInfo);
				}
			}
		}
		return result;
	}

	/**
	 * Fetches tenant flags from a remote cluster, which is addressed by repository name rather
	 * than id. Without tenantId every tenant is returned. With tenantId the id is mapped to an
	 * alias, that single tenant is requested, and a null answer gives an empty map.
	 */
	private Map<String, AuxiliaryTenantInfos> getTenantReposRemote(String account, String repositoryId, String tenantId, String url)
			throws EcmInternalException {

		// The id-to-name lookup is needed because the remote tenant calls take the repository
		// name.
		final RepoInfo repoInfo = getRepositoryNameFromId(url, account, repositoryId);
		final String repositoryName = repoInfo.name;

		final RestAdminRemoteImpl instanceRemote = new RestAdminRemoteImpl(url);
		Map<String, AuxiliaryTenantInfos> result = new HashMap<String, AuxiliaryTenantInfos>();
		if (tenantId == null) {
			List<RepoInfoTenant> repoInfoTenants = instanceRemote.getRepositoryTenants(account, repositoryName);
			for (RepoInfoTenant repoInfoTenant : repoInfoTenants) {
				AuxiliaryTenantInfos auxTenantInfo = new AuxiliaryTenantInfos();
				auxTenantInfo.setVirusScanStatus(repoInfoTenant.virusScanStatus);
				auxTenantInfo.setIsStrongEnc(repoInfoTenant.strongEncryption);
				result.put(repoInfoTenant.tenantId, auxTenantInfo);
			}
			return result;
		}
		final String tenantAlias = TenantMapperUtil.getTenantAliasFromId(tenantId);
		RepoInfoTenant repoInfoTenant = instanceRemote.getRepositoryTenants(account, repositoryName, tenantAlias);
		if (repoInfoTenant != null) {
			AuxiliaryTenantInfos auxTenantInfo = new AuxiliaryTenantInfos();
			auxTenantInfo.setVirusScanStatus(repoInfoTenant.virusScanStatus);
			auxTenantInfo.setIsStrongEnc(repoInfoTenant.strongEncryption);
			result.put(repoInfoTenant.tenantId, auxTenantInfo);
		}
		return result;
	}

	/**
	 * Renders one tenant as {tenantId, virusScanStatus, isStrongEnc}.
	 */
	private JSONObject getTenantAsJSON(Map.Entry<String, AuxiliaryTenantInfos> tenantInfo) {
		final JSONObject jsonObject = new JSONObject();
		jsonObject.put(JSON_TENANTID, (String) tenantInfo.getKey());
		jsonObject.put(JSON_VIRUSSCANNER_STATUS, tenantInfo.getValue().getVirusScanStatus());
		jsonObject.put(JSON_IS_STRONG_ENCR, tenantInfo.getValue().isStrongEnc());
		return jsonObject;
	}

	/**
	 * A missing entry counts as wrong. The accounts are compared null-safely: null and null match,
	 * null and "a" do not, and "a" and "a" match.
	 */
	private boolean isAccountWrong(String account, final RepositoryConfigEntryMongo repositoryConfigEntry) {
		if (repositoryConfigEntry == null || (account == null && repositoryConfigEntry.getAccount() != null) 
				|| (account != null && !account.equals(repositoryConfigEntry.getAccount()))) {
			return true;
		}
		return false;
	}

	/**
	 * Dispatches the deletion by the repository's cluster. The key is checked locally or by the
	 * remote cluster.
	 */
	private void deleteRepository(String account, String repositoryId, String tenantId, String key) throws EcmInternalException {
		final String url = RestAdminClusterImpl.getUrlForRepositoryById(account, repositoryId);
		if (url == null) {
			deleteRepositoryLocal(account, repositoryId, tenantId, key);
		} else {
			deleteRepositoryRemote(account, repositoryId, tenantId, key, url);
		}
	}

	/**
	 * Deletes remotely by repository name. A null or empty tenantId deletes the whole repository.
	 */
	private void deleteRepositoryRemote(String account, String repositoryId, String tenantId, String key, String url)
			throws EcmInternalException {

		final RepoInfo repoInfo = getRepositoryNameFromId(url, account, repositoryId);
		final RestAdminRemoteImpl instanceRemote = new RestAdminRemoteImpl(url);
		if (tenantId == null || tenantId.length() <= 0) {  // delete whole repository
			instanceRemote.deleteRepository(account, repoInfo.name, key);
		} else {  // delete only tenant  
			// The tenant must be among the repository's remote tenants, otherwise
			// CmisObjectNotFoundException leads to 404.
			Map<String, AuxiliaryTenantInfos> allTenantsOfRepo = getTenantReposRemote(account, repositoryId, null, url);
			if (!allTenantsOfRepo.containsKey(tenantId)) {
				throw new CmisObjectNotFoundException("Unknown tenant");
			}
			String tmpTenantAlias = null;
			String tmpTenantId = null;
			// When the id cannot be mapped to an alias, the id is sent both as alias and as id.
			// When mapping succeeds, the id argument stays null.
			try {
				tmpTenantAlias = TenantMapperUtil.getTenantAliasFromId(tenantId);
			} catch( Exception e) {
				tmpTenantAlias = tenantId;
				tmpTenantId = tenantId;
			}
			instanceRemote.deleteTenantRepository(account, repoInfo.name, tmpTenantAlias, tmpTenantId, key);
		}
	}

	/**
	 * Checks the account and key first, so a wrong key removes nothing. Deleting the whole
	 * repository here means removing every tenant listed in its config entry, one at a time.
	 */
	private void deleteRepositoryLocal(String account, String repositoryId, String tenantId, String key) {
		final RepositoryConfigEntryMongo repositoryConfigEntry = getRepoAndValidateRepositoryIdAndKey(account, repositoryId, key);
		if (tenantId == null || tenantId.length() <= 0) {  // delete whole repository
			for (TenantInfo tenantInfo : repositoryConfigEntry.getTenantInfos()) {
				MongoServiceCommandWrapper.removeTenant(repositoryId, tenantInfo.getTenantId());
			}
		} else {  // delete only tenant 
			// An unknown tenant gives CmisObjectNotFoundException, which the public caller answers
			// with 404.
			if (repositoryConfigEntry.getTenantRepositoryInfo(tenantId) == null) {
				throw new CmisObjectNotFoundException("Unknown tenant");
			}
			MongoServiceCommandWrapper.removeTenant(repositoryId, tenantId);
		}
	}

	/**
	 * Loads the config entry, then checks the given key against its stored hash key infos. A
	 * mismatch throws CmisPermissionDeniedException, which callers answer with 403.
	 */
	private RepositoryConfigEntryMongo getRepoAndValidateRepositoryIdAndKey(String account, String repositoryId, String key) {
		final RepositoryConfigEntryMongo repositoryConfigEntry = getRepoAndValidateRepositoryId(account, repositoryId);
		List<HashKeyInfo> hashKeyInfos = repositoryConfigEntry.getHashKeyInfos();
		if (!HashKeyInfo.validateKey(key, hashKeyInfos)) {
			throw new CmisPermissionDeniedException("Wrong repository key.");
		}
		return repositoryConfigEntry;
	}

	/**
	 * A missing repository and one belonging to another account both throw
	 * CmisObjectNotFoundException, so the two cases look the same to the client.
	 */
	private RepositoryConfigEntryMongo getRepoAndValidateRepositoryId(String account, String repositoryId) {
		final RepositoryConfigEntryMongo repositoryConfigEntry = (RepositoryConfigEntryMongo) MongoServiceCommandWrapper
				.getRepositoryConfigEntry(repositoryId);
		if (isAccountWrong(account, repositoryConfigEntry)) {
			throw new CmisObjectNotFoundException();
		}
		return repositoryConfigEntry;
	}


	/**
	 * Any X-EcmForwardUser header, even an empty one, counts as an authenticated user; without it
	 * the container principal decides.
	 */
	private boolean requestHasAuthenticatedUser(HttpServletRequest request) {
		String forwardedUser = request.getHeader("X-EcmForwardUser");
		if (forwardedUser == null) {
			if (request.getUserPrincipal() != null) {
				return true;
			} 
			return false;
		}
		return true;
	}

	/**
	 * The forwarded header takes precedence over the container principal, matching the order used
	 * in requestHasAuthenticatedUser.
	 */
	private String getAuthenticatedUser(HttpServletRequest request) {
		final String forwardedUser = request.getHeader("X-EcmForwardUser");
		if (forwardedUser == null) {
			Principal principal = request.getUserPrincipal();
			if (principal == null) {
				return null;
			} 
			return principal.getName();
		}
		return forwardedUser;
	}


	/**
	 * Before creation there is no id yet, so the cluster is chosen by account and unique name; a
	 * null URL creates locally.
	 */
	private String createRepository(String account, String uniqueName, String key, String name, String description,
			String appId, Boolean virusscanStatus, Integer encryptionKeyLength, Boolean fullTextIndexed, HashSet<String> tenants,
			String user, Number changeLogDuration,
			String hashAlgorithms, String oldVersionIndexes) throws EcmInternalException {

		final String url = RestAdminClusterImpl.getUrlForRepository(account, uniqueName);

		if (url == null) {
			return createRepositoryLocal(account, uniqueName, key, name, description, appId, virusscanStatus, encryptionKeyLength,
					fullTextIndexed, tenants, user, changeLogDuration, hashAlgorithms, oldVersionIndexes);
		}
		return createRepositoryRemote(account, uniqueName, key, name, description, appId, virusscanStatus,
				encryptionKeyLength, fullTextIndexed, tenants, user, changeLogDuration, hashAlgorithms, oldVersionIndexes, url);
	}

	/**
	 * Creates the repository in the local store and returns the new id from SystemDao. The admin
	 * context uses the creating user when one is known.
	 */
	private String createRepositoryLocal(String account, String uniqueName, String key, String name, String description,
			String appId, Boolean virusscanStatus, Integer encryptionKeyLength, Boolean fullTextIndexed, HashSet<String> tenants,
			String user, Number changeLogDuration, String hashAlgorithms, String oldVersionIndexes) {

		EcmContext context;
		if (user != null) {
			context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(TenantApiHelper.getId(null), user);
		} else {
			context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(TenantApiHelper.getId(null));
		}
		context.setAccount(account);
		// The checkTenantsToAdd flag in the context goes to SystemDao together with the tenant
		// set.
		context.getAdditionalContextInfo().setCheckTenantsToAdd(true);

		AdditionalRepositorySettings additionalSettings = new AdditionalRepositorySettings();
		// Hours become milliseconds: 24 gives 86400000. A null, zero or negative duration leaves
		// the change log settings at their defaults.
		if (changeLogDuration != null && changeLogDuration.longValue() > 0) {
			long timeOutDuration = changeLogDuration.longValue() * 60 * 60 * 1000;  //convert hour to ms
			additionalSettings.enableChangeLog(true, timeOutDuration, true);
		}
			
		if (hashAlgorithms != null) {
			List<String> hashProfiles = 
					EcmUtils.commaSeparatedStringToList(hashAlgorithms);
			additionalSettings.setHashProfiles(hashProfiles);
		}
		
		if (oldVersionIndexes != null) {
			List<String> oldVersionIndexList = 
					EcmUtils.commaSeparatedStringToList(oldVersionIndexes);
			additionalSettings.setOldVersionIndexes(oldVersionIndexList);
		}

		// The key is wrapped by RepoKeyAndId.create with a null id. Visibility is fixed to
		// "protected" and content storage is not restricted.
		final String repositoryId = SystemDao.getInstance()
				.configureRepositoryByVisibility(uniqueName, name,
						RepoKeyAndId.create(key, null), null, "protected", appId, description,
						tenants, virusscanStatus, null, ContentStorageTypeRestriction.NONE,
						additionalSettings, encryptionKeyLength, fullTextIndexed, null, null, context);
		return repositoryId;
	}

	/**
	 * Creates the repository on a remote cluster, reads it back to learn its id, and then adds
	 * each requested tenant.
	 */
	private String createRepositoryRemote(String account, String uniqueName, String key, String name, String description,
			String appId, Boolean virusScanStatus, Integer encryptionKeyLength, Boolean fullTextIndexed, HashSet<String> tenants,
			String user, Number changeLogDuration,
			String hashAlgorithms, String oldVersionIndexes, String url) throws EcmInternalException {

		final RepositoryCreationInfo repoCreateInfo = new RepositoryCreationInfo();
		repoCreateInfo.applicationId = appId;
		repoCreateInfo.certSubject = null;
		if (changeLogDuration != null && changeLogDuration.longValue() > 0) {
			repoCreateInfo.changeLogDuration = changeLogDuration.longValue();
		} else {
			repoCreateInfo.changeLogDuration = 0;
		}
		repoCreateInfo.description = description;
		repoCreateInfo.displayName = name;
		repoCreateInfo.hashAlgorithms = hashAlgorithms;
		repoCreateInfo.oldVersionIndexes = oldVersionIndexes;
		repoCreateInfo.key = key;
		// The boolean is derived from the key length: 256 gives true, while 128 or null gives
		// false.
		repoCreateInfo.strongEncryption = ((encryptionKeyLength != null) && encryptionKeyLength > 128);
		repoCreateInfo.uniqueName = uniqueName;
		repoCreateInfo.virusScanStatus = virusScanStatus;

		RestAdminRemoteImpl instanceRemote = new RestAdminRemoteImpl(url);
		instanceRemote.createRepository(account, repoCreateInfo, user);

		// The URL is looked up again after creation and a new client is built for it to fetch the
		// repository that was just created.
		url = RestAdminClusterImpl.getUrlForRepository(account, uniqueName);

		instanceRemote = new RestAdminRemoteImpl(url);
		final RepoInfo repoInfo = instanceRemote.getRepository(account, uniqueName, false);          

		if (tenants != null && tenants.size() > 0) {
			Iterator<String> iter = tenants.iterator();
			while (iter.hasNext()) {
				// Each tenant goes through addTenantToRepository, which again resolves the cluster
				// by repository id.
				addTenantToRepository(account, repoInfo.id, iter.next(), key, encryptionKeyLength, virusScanStatus, fullTextIndexed);
			}
		}
		return repoInfo.id;
	}

	/**
	 * Adds a tenant locally or on the repository's remote cluster. On the remote path a failed add
	 * still counts as success when the tenant exists afterwards, and a non-null virus scan status
	 * is then applied with a separate change call.
	 */
	private void addTenantToRepository(String account, String repositoryId, String tenantId, String key, Integer contentEncryptionKeyLength, Boolean virusScanStatus, boolean fullTextIndexed)
			throws EcmInternalException {
		final String url = RestAdminClusterImpl.getUrlForRepositoryById(account, repositoryId);
		if (url == null) {
			addTenantToRepositoryLocal(account, repositoryId, tenantId, key, contentEncryptionKeyLength, virusScanStatus, fullTextIndexed);	
		} else {
			final RepoInfo repoInfo = getRepositoryNameFromId(url, account, repositoryId);
			final AddTenantInfo tenantInfo = new AddTenantInfo();
			tenantInfo.key = key;
			// The remote API takes a strong-encryption flag and a tenant alias instead of a key
			// length and a tenant id.
			tenantInfo.strongEncryption = ((contentEncryptionKeyLength != null) && contentEncryptionKeyLength > 128);
			tenantInfo.tenantAlias = TenantMapperUtil.getTenantAliasFromId(tenantId);
			tenantInfo.virusScanStatus = virusScanStatus;

			final RestAdminRemoteImpl instanceRemote = new RestAdminRemoteImpl(url);
			try {
				instanceRemote.addTenant(account, tenantInfo, repoInfo.name);
			} catch (EcmInternalException ex) {
				// The existence check turns a failure for an already present tenant into success;
				// any other failure is rethrown.
				if (tenantExists(account, repositoryId, tenantId)) {
					if (virusScanStatus != null) {
						changeRepository(account, repositoryId, tenantId, key, null, null, null, virusScanStatus, null,
								null, null, null);
					}
					return;
				} else {
					throw ex;
				}
			}
			if (virusScanStatus != null) {
				changeRepository(account, repositoryId, tenantId, key, null, null, null, virusScanStatus, null,
						null, null, null);
			}
		}
	}

	/**
	 * Reports whether the repository's tenant lookup returns an entry for this id. A lookup that
	 * throws EcmInternalException counts as "not present".
	 */
	private boolean tenantExists(String account, String repositoryId, String tenantId)
			throws EcmInternalException {
		Map<String, AuxiliaryTenantInfos> tenantInfo;
		try {
			tenantInfo = getTenantRepos(account, repositoryId, tenantId);
		} catch (EcmInternalException e) {
			return false;  // unable to determine if tenant exists for this repo
		}
		boolean tenantExists = tenantInfo.containsKey(tenantId);
		return tenantExists;
	}


	/**
	 * The key is checked first, so a wrong key throws before any tenant is added. The virus
	 * profile is set only after the tenant exists and only when a status was given.
	 */
	private void addTenantToRepositoryLocal(String account, String repositoryId, String tenantId, String key, Integer contentEncryptionKeyLength, Boolean virusScanStatus, boolean fullTextIndexed) {
		getRepoAndValidateRepositoryIdAndKey(account, repositoryId, key);
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		context.setAccount(account);
		context.getAdditionalContextInfo().setCheckTenantsToAdd(true);

		SystemDao.getInstance().addTenant(repositoryId, tenantId, contentEncryptionKeyLength, fullTextIndexed, null, context);

		if (virusScanStatus != null) {
			MongoServiceCommandWrapper.setVirusProfile(repositoryId, tenantId, virusScanStatus, null, false);
		}
	}

	/**
	 * Dispatches the change by the repository's cluster. Every argument except account,
	 * repositoryId and key may be null, meaning "leave unchanged".
	 */
	private void changeRepository(String account, String repositoryId, String tenantId, String key, String newKey, String newUniqueName,
			String description, Boolean virusscanStatus, String user, Number changeLogDuration,
			String hashAlgorithms, String oldVersionIndexes) throws EcmInternalException {
		final String url = RestAdminClusterImpl.getUrlForRepositoryById(account, repositoryId);
		if (url == null) {
			changeRepositoryLocal(account, repositoryId, tenantId, key, newKey, newUniqueName, description, virusscanStatus, user,
					changeLogDuration, hashAlgorithms, oldVersionIndexes);
		} else {
			changeRepositoryRemote(account, repositoryId, tenantId, key, newKey, newUniqueName, description, virusscanStatus, user,
					changeLogDuration, hashAlgorithms, oldVersionIndexes, url);
		}
	}

	/**
	 * Applies changes to the local store after checking the key. A new key is written before the
	 * other settings, so it applies even if a later step throws.
	 */
	private void changeRepositoryLocal(String account, String repositoryId, String tenantId, String key, String newKey, String newUniqueName,
			String description, Boolean virusscanStatus, String user, Number changeLogDuration, String hashAlgorithms, String oldVersionIndexes) {
		final RepositoryConfigEntryMongo repositoryConfigEntry = getRepoAndValidateRepositoryIdAndKey(account, repositoryId, key); 

		if (newKey != null) {
			ArrayList<String> keys = new ArrayList<String>();
			keys.add(newKey);
			MongoServiceCommandWrapper.setKeys(repositoryId, 
					RepoKeyAndId.convert(keys), null);
		}

		if (tenantId == null) {  // update the whole repository
			// When nothing but possibly the key changes, setForRepository is not called at all.
			if (newUniqueName != null || description != null || virusscanStatus != null || changeLogDuration != null || hashAlgorithms != null || oldVersionIndexes != null) {

				final Boolean enableChangeLog;
				long changeLogTimeOut = 0;
				// A positive duration turns the change log on, e.g. 2 hours gives a timeout of
				// 7200000 ms. Zero or negative turns it off. Null gives a null flag, which leaves
				// the setting unchanged with a timeout of 0.
				if (changeLogDuration != null && changeLogDuration.longValue() > 0) {
					enableChangeLog = true;
					changeLogTimeOut = changeLogDuration.longValue() * 60 * 60 * 1000;  //convert hour to ms
				} else if (changeLogDuration != null && changeLogDuration.longValue() <= 0) {
					enableChangeLog = false;
				} else {
					enableChangeLog = null;
				}

				// Null inputs are passed through this helper as well, not skipped.
				final List<String> hashProfiles =
                                    EcmUtils.commaSeparatedStringToListWithNoneHandling(hashAlgorithms);
				final List<String>oldVersionIndexList =
                                    EcmUtils.commaSeparatedStringToListWithNoneHandling(oldVersionIndexes);

				final ChangeRepoSettings changeRepoSettings = new ChangeRepoSettings();
				changeRepoSettings.setHashProfiles(hashProfiles);
				changeRepoSettings.setOldVersionIndexes(oldVersionIndexList);
				changeRepoSettings.setDescription(description);
				MongoServiceCommandWrapper.setForRepository(repositoryId, null,
						newUniqueName, virusscanStatus, null, enableChangeLog,
						changeLogTimeOut, null, changeRepoSettings, null, null);
			}
		} else {  // only update tenant virus scanner status 
			// The tenant must already belong to the repository; otherwise
			// CmisObjectNotFoundException leads to 404.
			if (tenantId != null && tenantId.length() > 0) {
				if (repositoryConfigEntry.getTenantRepositoryInfo(tenantId) == null) {
					throw new CmisObjectNotFoundException("Unknown tenant repository");
				}
			}
			if (virusscanStatus != null) {
				MongoServiceCommandWrapper.setVirusProfile(repositoryId, tenantId, virusscanStatus, null, false);
			}
		}
	}

	/**
	 * Sends the change to the remote cluster by repository name, and only when at least one field
	 * is non-null. A null changeLogDuration stays null here, unlike createRepositoryRemote, which
	 * sends 0.
	 */
	private void changeRepositoryRemote(String account, String repositoryId, String tenantId, String key, String newKey, String newUniqueName,
			String description, Boolean virusscanStatus, String user, Number changeLogDuration,
			String hashAlgorithms, String oldVersionIndexes, String url)
			throws EcmInternalException {
		final RepoInfo repoInfo = getRepositoryNameFromId(url, account, repositoryId);

		if (newKey != null || newUniqueName != null || description != null || virusscanStatus != null || hashAlgorithms != null || changeLogDuration != null || oldVersionIndexes != null) {
			final RepositoryChangeInfo repoChangeInfo = new RepositoryChangeInfo();
			if (changeLogDuration != null) {
				repoChangeInfo.changeLogDuration = changeLogDuration.longValue();
			} else {
				repoChangeInfo.changeLogDuration = null;
			}
			repoChangeInfo.hashAlgorithms = hashAlgorithms;
                        repoChangeInfo.oldVersionIndexes = oldVersionIndexes;
			// The current key goes with the request so the remote cluster can check it; a wrong
			// key returns as RestSecurityException.
			repoChangeInfo.key = key;
			repoChangeInfo.newKey = newKey;
			repoChangeInfo.newUniqueName = newUniqueName;
			repoChangeInfo.description = description;
			repoChangeInfo.virusScanStatus = virusscanStatus;
			RestAdminRemoteImpl instanceRemote = new RestAdminRemoteImpl(url);
			instanceRemote.changeRepository(account, repoChangeInfo, repoInfo.name, user);
		}
	}

	/**
	 * Returns false only when TenantApiHelper.checkTenants throws CmisInvalidArgumentException for
	 * this one tenant id; other exceptions reach the caller.
	 */
	private boolean tenantIdExists(String tenantId, String repositoryId, String account) {

		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		context.setAccount(account);
		// The checkTenantsToAdd flag goes to checkTenants through the context, as it does when a
		// tenant is actually added.
		context.getAdditionalContextInfo().setCheckTenantsToAdd(true);

		Set<String> tenants = new HashSet<>();
		tenants.add(tenantId);
		try {
			TenantApiHelper.checkTenants(repositoryId, tenants, context);
			return true;
		} catch (CmisInvalidArgumentException e) {
			return false;
		}
	}

	/**
	 * Per-tenant flags that getTenants renders; both are false until a setter runs. It is an inner
	 * class, so instances belong to the enclosing RepositoryCommand.
	 */
	private class AuxiliaryTenantInfos {
		private boolean isStrongEnc;
		private boolean virusScanStatus;

		AuxiliaryTenantInfos() {
		}

		public boolean isStrongEnc() {
			return isStrongEnc;
		}

		public void setIsStrongEnc(boolean isStrongEnc) {
			this.isStrongEnc = isStrongEnc;
		}

		/**
		 * Only a length equal to Const.CONTENT_ENCR_KEY_LENGTH_256 counts as strong; null or any
		 * other length gives false. The remote paths test for a length above 128 instead.
		 */
		public void setIsStrongEncViaContentEncyptionLength(Integer contentEncyptionLength) {
			if (contentEncyptionLength != null && contentEncyptionLength.intValue() == Const.CONTENT_ENCR_KEY_LENGTH_256.intValue()) {
				isStrongEnc = true;
			} else {
				isStrongEnc = false;
			}
		}

		public boolean getVirusScanStatus() {
			return virusScanStatus;
		}

		public void setVirusScanStatus(boolean virusScanStatus) {
			this.virusScanStatus = virusScanStatus;
		}  
	}
}
