/*
 * Serves admin HTTP requests that export a repository tenant's data to another repository, import
 * from one, or read transport status: the current state, one job's state, or the job history. A
 * caller first invokes one of the setFor methods, which stores the account, repository, raw tenant
 * alias and the tenant ID resolved from it, and raises one flag; doGet and doPost then dispatch on
 * those flags. Each operation looks up a URL for the repository: with none it validates and calls
 * MongoServiceCommandWrapper here, otherwise it turns IDs into repository names and tenant aliases
 * and forwards the call through RestAdminRemoteImpl. Results go out as JSON, validation failures
 * as plain text with the exception's HTTP status.
 */
package com.sap.ecm.gateway.mongodb.servlet;

import com.sap.ecm.gateway.api.wrapper.MongoServiceCommandWrapper;
import com.sap.ecm.gateway.commons.api.RepositorySyncEntry;
import com.sap.ecm.gateway.commons.mongo.RepositorySyncEntryMongo;
import com.sap.ecm.gateway.commons.util.Path;
import com.sap.ecm.gateway.commons.util.TenantMapperUtil;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.restadmin.api.RestAdminApi.ExportInfo;
import com.sap.ecm.gateway.restadmin.api.RestAdminApi.ImportInfo;
import com.sap.ecm.gateway.restadmin.api.RestAdminApi.JobDetails;
import com.sap.ecm.gateway.restadmin.api.RestAdminApi.RepoInfo;
import com.sap.ecm.gateway.restadmin.api.RestAdminApi.RepoTransportException;
import com.sap.ecm.gateway.restadmin.api.RestAdminClusterImpl;
import com.sap.ecm.gateway.restadmin.impl.RestAdminRemoteImpl;
import com.sap.ecm.server.internal.AbstractTracer;
import com.sap.ecm.server.internal.EcmInternalException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * State lives in instance fields set by the setFor methods and read by the handlers; no method
 * clears the flags, so every flag set on an instance stays set.
 */
public class RepoTransportCommand extends AdminCommand {

	
	/**
	 * Keys of the POST body: import reads key, sourceRepId, sourceTenant, sourceKey, importPath
	 * and four boolean flags, while export reads key, targetRepId, targetTenant, targetKey,
	 * exportPath and splitSizeInMb; both read synchronously.
	 */
	private static final String IMPORT_TYPES = "importTypes";
	private static final String SOURCE_KEY = "sourceKey";
	private static final String MERGE = "merge";
	private static final String CHANGE_ROOT = "changeRoot";
	private static final String STABLE_IDS = "stableIds";
	private static final String IMPORT_PATH = "importPath";
	private static final String EXPORT_PATH = "exportPath";
	private static final String SOURCE_TENANT = "sourceTenant";
	private static final String SOURCE_REP_ID = "sourceRepId";
	private static final String SYNCHRONOUSLY = "synchronously";
	private static final String SPLIT_SIZE_IN_MB = "splitSizeInMb";
	private static final String JOB_ID = "jobId";
	private static Logger logger = Logger.getLogger(RepoTransportCommand.class);

	/**
	 * Export-side keys naming the repository, tenant alias and key that receive the exported data.
	 */
	private static final String TARGET_TENANT = "targetTenant";
	private static final String TARGET_REP_ID = "targetRepId";
	private static final String TARGET_KEY = "targetKey";
	private static final String KEY = "key";
	
	private String account;
	private String repositoryId;
	private String tenantId;
	/**
	 * tenantAlias keeps the alias exactly as passed, still URL-encoded, while tenantId is looked
	 * up from its decoded form; local calls use the ID, and remote import, export and job-state
	 * calls send this alias.
	 */
	private String tenantAlias;
	private String jobId;
	/**
	 * Optional lower bound for the history, in dd_MM_yyyy_HH_mm form; null or empty means no
	 * bound.
	 */
	private String sinceString;

	/**
	 * doPost tests export before import, and doGet tests state, then job state, then history, so
	 * with several flags raised only the first in that order runs.
	 */
	private boolean isExport = false;
	private boolean isImport = false;
	private boolean isGetTransportState = false;
	private boolean isGetTransportJobState = false;
	private boolean isGetTransportHistory = false;

	/**
	 * Configures an export whose source is this repository and tenant; the target comes from the
	 * POST body.
	 */
	public void setForExport(String account, String repositoryId, String tenant) {
		setTenantRepo(account, repositoryId, tenant);
		this.isExport = true;
	}

	/**
	 * Configures an import whose target is this repository and tenant; the source comes from the
	 * POST body.
	 */
	public void setForImport(String account, String repositoryId, String tenant) {
		setTenantRepo(account, repositoryId, tenant);
		this.isImport = true;
	}
	
	public void setForTransportState(String account, String repositoryId, String tenant) {
		setTenantRepo(account, repositoryId, tenant);
		this.isGetTransportState = true;
	}	
	
	/**
	 * The job ID is kept for getTransportJobState, which reads it from the field.
	 */
	public void setForTransportJobState(String account, String repositoryId, String tenant, String jobId) {
		setTenantRepo(account, repositoryId, tenant);
		this.isGetTransportJobState = true;
		this.jobId = jobId;
	}
	
	public void setForTransportHistory(String account, String repositoryId, String tenant, String sinceString) {
		setTenantRepo(account, repositoryId, tenant);
		this.sinceString = sinceString;
		this.isGetTransportHistory = true;
	}	
	
	/**
	 * The tenant ID is resolved here, at configuration time, so an alias lookup failure surfaces
	 * from the setFor call rather than from doGet or doPost.
	 */
	private void setTenantRepo(String account, String repositoryId, String tenantAlias) {
		this.account = account;
		this.repositoryId = repositoryId;
		this.tenantAlias = tenantAlias;
		this.tenantId = getTenantIdFromEncodedAlias(tenantAlias);
	}

	/**
	 * URL-decodes the alias ("a%20b" and "a+b" both become "a b") and asks the wrapper for the
	 * matching tenant ID; a null alias yields null without a lookup. UTF-8 is a charset every Java
	 * platform must support, so the catch branch does not fire in practice.
	 */
	private static String getTenantIdFromEncodedAlias(String tenantAlias) {
		if (tenantAlias != null) {
			String decodedAlias;
			try {
				decodedAlias = URLDecoder.decode(tenantAlias, "UTF-8");
				String tenantId = MongoServiceCommandWrapper.showTenantIdForAlias(decodedAlias);
				return tenantId;
			} catch (UnsupportedEncodingException e) {
				throw new CmisRuntimeException(e.getMessage(), e);
			}
		}
		return null;
	}
	
	/**
	 * The exception's own message becomes the text body and its carried status code the response
	 * status.
	 */
	private void generateResponseFromValidationException(HttpServletResponse response, RepoTransportException ex) throws IOException {
		response.getWriter().println(ex.getMessage());
		response.setStatus(ex.getHttpStatusCode());
	}

	/**
	 * Runtime failures become a 500 and are rethrown wrapped; EcmInternalException goes through
	 * sendErrorForEcmException before being rethrown. With no flag raised nothing is written.
	 * Validation errors are handled inside each read method and do not reach here.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			if (isGetTransportState) {
				getTransportState(response);
			}else if (isGetTransportJobState) {
				getTransportJobState(response);
			}else if (isGetTransportHistory) {
				getTransportHistory(response);
			}
		} catch (RuntimeException e) {
			AbstractTracer.logError(RepoTransportCommand.logger, "RepoTransportCommand.doGet", e, null, null);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			throw new ServletException(e);
		} catch (EcmInternalException e) {
			AbstractTracer.logError(RepoTransportCommand.logger, "RepoTransportCommand.doGet", e, null, null);
			sendErrorForEcmException(e, response);
			throw new ServletException(e);
		}
	}
	
	/**
	 * An empty history writes no body yet still answers 200; otherwise every entry becomes one
	 * object of a JSON array. A since value that does not match the pattern gives 400 with the
	 * expected format. EcmInternalException is answered here and not passed on to doGet.
	 */
	private void getTransportHistory(HttpServletResponse response) throws IOException {
		try {
			List<RepositorySyncEntry> transportHistory = getTransportHistory(repositoryId, tenantId, sinceString);
			if (!transportHistory.isEmpty()) {
				PrintWriter writer = response.getWriter();
				ServletUtil.setJSONResponse(response);
				JSONArray jsonArray = new JSONArray();
				for (RepositorySyncEntry transportState : transportHistory) {

					JSONObject resultJsonObject = toJsonObject(transportState);
					jsonArray.add(resultJsonObject);
				}
				jsonArray.writeJSONString(writer);
			}
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (RepoTransportException ex) {
			generateResponseFromValidationException(response, ex);
		} catch (ParseException e) {
			String message = "Invalid format for since (dd_MM_yyyy_HH_mm)";
			response.getWriter().println(message);							
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);			
		} catch (EcmInternalException ex) {
			response.getWriter().println(ex.getMessage());
			sendErrorForEcmException(ex, response);
		}
	}

	/**
	 * Picks local or remote by whether a URL is known for the repository; the since string is
	 * parsed before that choice, so a malformed value fails either way.
	 */
	private List<RepositorySyncEntry> getTransportHistory(String repositoryId, String tenant, String since) 
			throws EcmInternalException, ParseException {
		String url = RestAdminClusterImpl.getUrlForRepositoryById(account, repositoryId);
		
		// SimpleDateFormat parses in the JVM's default time zone, so the same since string marks a
		// different instant on servers set to different zones.
		SimpleDateFormat sdf = new SimpleDateFormat("dd_MM_yyyy_HH_mm");
		Date date = null;
		if (since != null && !since.isEmpty()) {
			date = sdf.parse(sinceString);
		}
		
		// When no url is found the repository is served locally. The remote call accepts a null
		// date.
		if (url == null) {
			// A missing or empty since gives 0 ms, so the whole transport history is returned, as
			// on the remote side.
			return getTransportHistoryLocal(repositoryId, tenant, date == null ? 0 : date.getTime());
		}

		// The remote API addresses repositories by name and tenants by alias, so the repository ID
		// is turned into a name and the tenant ID back into an alias before the call.
		RepoInfo repoInfo = getRepositoryNameFromId(url, account, repositoryId);
		
		RestAdminRemoteImpl instanceRemote = new RestAdminRemoteImpl(url);
		String tenantAlias = TenantMapperUtil.getTenantAliasFromId(tenant);
		List<JobDetails> jobs = instanceRemote.getTransportJobs(account, repoInfo.name, tenantAlias, date);
		// Each remote JobDetails becomes a RepositorySyncEntryMongo holding its state, subType and
		// jobId, in the order the remote side returned them.
		List<RepositorySyncEntry> result = new ArrayList<RepositorySyncEntry>(jobs.size());
		for (JobDetails job : jobs) {
			result.add(new RepositorySyncEntryMongo(repositoryId, tenant, job.state, job.subType, job.jobId));
		}

		return result;		
	}

	/**
	 * Validation runs before the lookup; its RepoTransportException reaches the handler, which
	 * answers with the exception's status code.
	 */
	private List<RepositorySyncEntry> getTransportHistoryLocal(String repositoryId, String tenant, long since) 
			throws RepoTransportException {

		RepoTransportValidator.validate(account, repositoryId, tenant);

		List<RepositorySyncEntry> transportHistory = MongoServiceCommandWrapper.getTransportHistory(repositoryId, tenant, since);
		return transportHistory;
	}

	
	/**
	 * A null entry still yields 200, with the body reduced to a state of "not available" by
	 * toJsonObject.
	 */
	private void getTransportJobState(HttpServletResponse response)
			throws IOException, EcmInternalException {
		try {
			RepositorySyncEntry transportState = getTransportJobState(repositoryId, tenantId, jobId);
			PrintWriter writer = response.getWriter();
			ServletUtil.setJSONResponse(response);
			JSONObject resultJsonObject = toJsonObject(transportState);
			resultJsonObject.writeJSONString(writer);
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (RepoTransportException ex) {
			generateResponseFromValidationException(response, ex);
		}
	}

	
	private RepositorySyncEntry getTransportJobState(String repositoryId, String tenant, String jobId) 
			throws EcmInternalException {
		String url = RestAdminClusterImpl.getUrlForRepositoryById(account, repositoryId);
		if (url == null) {
			return getTransportJobStateLocal(repositoryId, tenant, jobId);
		}
		RestAdminRemoteImpl instanceRemote = new RestAdminRemoteImpl(url);

		RepoInfo repoInfo = getRepositoryNameFromId(url, account, repositoryId);
		// This sends the tenantAlias field as received, where getTransportState and
		// getTransportHistory map the tenant ID back to an alias.
		JobDetails jobDetails = instanceRemote.getTransportJob(account, repoInfo.name, tenantAlias, jobId);
		RepositorySyncEntryMongo result = new RepositorySyncEntryMongo(repositoryId, tenant, jobDetails.state, jobDetails.subType, jobDetails.jobId);
		return result;
	}

	private RepositorySyncEntry getTransportJobStateLocal(String repositoryId, String tenant, String jobId) 
			throws RepoTransportException {
		RepoTransportValidator.validate(account, repositoryId, tenant);
		return MongoServiceCommandWrapper.getTransportJobState(repositoryId, tenant, jobId);
	}

	
	
	/**
	 * No status is set on success here, so the response keeps its default status.
	 */
	private void getTransportState(HttpServletResponse response) throws IOException, EcmInternalException {
		try {
			RepositorySyncEntry transportState = getTransportState(account, repositoryId, tenantId);
			PrintWriter writer = response.getWriter();
			ServletUtil.setJSONResponse(response);
			JSONObject resultJsonObject = toJsonObject(transportState);
			resultJsonObject.writeJSONString(writer);
		} catch (RepoTransportException ex) {
			generateResponseFromValidationException(response, ex);
		}
	}

	private RepositorySyncEntry getTransportState(String account, String repositoryId, String tenant)
			throws EcmInternalException {

		String url = RestAdminClusterImpl.getUrlForRepositoryById(account, repositoryId);
		if (url == null) {
			return getTransportStateLocal(account, repositoryId, tenant);
		}
		RepoInfo repoInfo = getRepositoryNameFromId(url, account, repositoryId);

		RestAdminRemoteImpl instanceRemote = new RestAdminRemoteImpl(url);
		String tenantAlias = TenantMapperUtil.getTenantAliasFromId(tenant);
		// A null date asks the remote side for all jobs, not only recent ones.
		List<JobDetails> result = instanceRemote.getTransportJobs(account, repoInfo.name, tenantAlias, null);

		// the first running job is the current transport state
		for (JobDetails job : result) {
			// The match is on a substring, so any state text containing RUNNING counts; if no job
			// matches, null is returned and rendered as "not available".
			if (job.state.contains("RUNNING")) {
				return new RepositorySyncEntryMongo(repositoryId, tenant, job.state, job.subType, job.jobId);
			}
		}
		return null;
	}

	private RepositorySyncEntry getTransportStateLocal(String account, String repositoryId, String tenant) 
			throws RepoTransportException {

		RepoTransportValidator.validate(account, repositoryId, tenant);
		return MongoServiceCommandWrapper.getTransportState(repositoryId, tenant);
	}

	
	/**
	 * Times are epoch milliseconds rendered with Date.toString, so they appear in the server's
	 * default time zone; a null info gives a JSON null state, and a null entry gives an object
	 * with only the state key.
	 */
	private JSONObject toJsonObject(RepositorySyncEntry transportState) {
		JSONObject resultJsonObject = new JSONObject();

		if (transportState == null) {
			resultJsonObject.put("state", "not available");
		} else {
			resultJsonObject.put("state", transportState.getInfo() == null ? null : transportState.getInfo().toString());
			resultJsonObject.put("identifier", transportState.getIdentifier());
			resultJsonObject.put("startTime",  new Date(transportState.getStartTime()).toString());
			resultJsonObject.put("timeStamp",  new Date(transportState.getTimestamp()).toString());
			resultJsonObject.put("type", transportState.getType());
			resultJsonObject.put("subType", transportState.getSubType());
		}
		return resultJsonObject;
	}


	/**
	 * A null parse result means a 400 and message were already written, so nothing more is sent.
	 * With neither export nor import flag raised, jobId stays null and the answer is a 201 with a
	 * null jobId.
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			
			JSONObject jsonObject = getJsonObject(request, response);
			if (jsonObject == null) {
				return;
			}
			
			String jobId = null;
			if (isExport) {
				jobId = exportPrivate(jsonObject, response);
			}
			else if (isImport) {
				jobId = importPrivate(jsonObject, response);
			}
			
			createSuccessResponse(jobId, response);
			
		} catch (EcmInternalException e) {
			AbstractTracer.logError(RepoTransportCommand.logger, "RepoTransportCommand.doPost", e, null, null);
			sendErrorForEcmException(e, response);
			throw new ServletException(e);
		} catch (RuntimeException e) {
			AbstractTracer.logError(RepoTransportCommand.logger, "RepoTransportCommand.doPost", e, null, null);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			throw new ServletException(e);
		}
	}

	
	/**
	 * Values are cast straight to String, so a non-string JSON value throws ClassCastException,
	 * which doPost turns into a 500. The audit entry is written for local and remote imports
	 * alike; a failure while auditing is only logged so the import still proceeds.
	 */
	private String importPrivate(JSONObject jsonObject, HttpServletResponse response)
			throws IOException, EcmInternalException {
		String key = (String) jsonObject.get(KEY);
		String sourceRepositoryId = (String) jsonObject.get(SOURCE_REP_ID);
		String sourceTenantAlias = (String) jsonObject.get(SOURCE_TENANT);
		String sourceKey = (String) jsonObject.get(SOURCE_KEY);
		String importPath = (String) jsonObject.get(IMPORT_PATH);
		
		// Defaults when a flag is absent: synchronously and stableIds true, changeRoot, merge and
		// importTypes false. The helper never returns null, so unboxing into the boolean
		// parameters below cannot throw.
		Boolean synchronously = getValueDefaultOrNullForError(jsonObject, SYNCHRONOUSLY, response, true);
		Boolean stableIds = getValueDefaultOrNullForError(jsonObject, STABLE_IDS, response, true);
		Boolean changeRoot = getValueDefaultOrNullForError(jsonObject, CHANGE_ROOT, response, false);
		Boolean merge = getValueDefaultOrNullForError(jsonObject, MERGE, response, false);
		Boolean importTypes = getValueDefaultOrNullForError(jsonObject, IMPORT_TYPES, response, false);
		
		
		String jobId;
		String auditMessage = null;
		try {
			auditMessage = new StringBuilder("importDataFromRepo - repositoryId: ").append(repositoryId).append("tenant: ")
					.append(tenantId).append("importPath: ").append(importPath).append("sourceRepositoryId: ").append(sourceRepositoryId)
					.append("sourceTenant: ").append(sourceTenantAlias).toString();
			MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
		} catch (Exception e) {
			Tracer.logError(logger, auditMessage, e, null, null);
		}
		
		jobId = importPrivate(key, sourceRepositoryId, sourceTenantAlias, sourceKey, importPath, synchronously, stableIds, changeRoot, merge, importTypes);
		return jobId;
	}
	
	private String importPrivate(String key, String sourceRepositoryId, String sourceTenant, String sourceKey,
			String importPath, boolean synchronous, boolean stableIds, boolean changeRoot, boolean merge, boolean importTypes)
					throws EcmInternalException {
		// Only the target's URL decides local versus remote here; the source repository's location
		// is looked up separately in the remote branch.
		String url = RestAdminClusterImpl.getUrlForRepositoryById(account, repositoryId);
		String jobId;
		if (url == null) {
			jobId = importPrivateLocal(key, sourceRepositoryId, sourceTenant, sourceKey, importPath, synchronous, stableIds, changeRoot, merge, importTypes);
		} else {
			// The target's name is fetched from the target's own instance before url is reused for
			// the source.
			RepoInfo targetRepository = getRepositoryNameFromId(url, account, repositoryId);
			// From here on url is looked up by the source repository, so the source's name comes
			// from its own instance and the remote client below talks to the source's instance.
			url = RestAdminClusterImpl.getUrlForRepositoryById(account, sourceRepositoryId);
			RepoInfo sourceRepository = getRepositoryNameFromId(url, account, sourceRepositoryId);

			RestAdminRemoteImpl instanceRemote = new RestAdminRemoteImpl(url);
			ImportInfo importInfo = new ImportInfo();
			importInfo.changeRoot = changeRoot;
			importInfo.importPath = importPath;
			importInfo.importTypes = importTypes;
			importInfo.merge = merge;
			importInfo.sourceKey = sourceKey;
			// The source tenant is passed on as the alias from the body; the target tenant is this
			// command's raw alias.
			importInfo.sourceRepositoryName = sourceRepository.name;
			importInfo.sourceTenantAlias = sourceTenant;
			importInfo.stableIds = stableIds;
			importInfo.synchronously = synchronous;
			importInfo.targetKey = key;
			importInfo.targetRepositoryName = targetRepository.name;
			importInfo.targetTenantAlias = tenantAlias;
			jobId = instanceRemote.importRepository(account, importInfo);
		}
		return jobId;
	}

	/**
	 * Checks the target repository with key, the source repository with sourceKey, and importPath
	 * against the source, all before auditing and before any data moves; the first failing check
	 * aborts the import.
	 */
	private String importPrivateLocal(String key, String sourceRepositoryId, String sourceTenant, String sourceKey,
			String importPath, boolean synchronous, boolean stableIds, boolean changeRoot, boolean merge, boolean importTypes)
			throws EcmInternalException {

		RepoTransportValidator.validate(account, repositoryId, tenantId, key);
		RepoTransportValidator.validate(account, sourceRepositoryId, sourceTenant, sourceKey);
		RepoTransportValidator.validatePath(account, sourceRepositoryId, sourceTenant, importPath);

		String jobId;
		String auditMessage = null;
		try {
			auditMessage = new StringBuilder("importDataFromRepo - repositoryId: ").append(repositoryId).append("tenant: ")
					.append(tenantId).append("importPath: ").append(importPath).append("sourceRepositoryId: ").append(sourceRepositoryId)
					.append("sourceTenant: ").append(sourceTenant).toString();
			MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
		} catch (Exception e) {
			Tracer.logError(logger, auditMessage, e, null, null);
		}

		// The source tenant goes to the wrapper as the alias read from the body, not resolved to
		// an ID, unlike the target tenant in a local export.
		jobId = MongoServiceCommandWrapper.importDataFromRepo(repositoryId, tenantId, Path.getPath(importPath),
				sourceRepositoryId, sourceTenant, stableIds, changeRoot, merge, importTypes, synchronous);

		return jobId;
	}

	/**
	 * splitSizeInMb must be a JSON string; when absent the split size defaults to 1000000000
	 * bytes. The same cast rule as in import applies to the other string fields.
	 */
	private String exportPrivate(JSONObject jsonObject, HttpServletResponse response)
			throws IOException, EcmInternalException {
		String key = (String) jsonObject.get(KEY);
		String targetRepositoryId = (String) jsonObject.get(TARGET_REP_ID);
		String targetTenantAlias = (String) jsonObject.get(TARGET_TENANT);
		String targetKey = (String) jsonObject.get(TARGET_KEY);
		String exportPath = (String) jsonObject.get(EXPORT_PATH);
		
		long splitSizeInByte = 1000000000L;
		String splitSizeInMegaByteString = (String) jsonObject.get(SPLIT_SIZE_IN_MB);
		if (splitSizeInMegaByteString != null) {
			splitSizeInByte = RepoTransportValidator.convertAndValidateSplitSize(splitSizeInMegaByteString);
		}

		// The synchronously flag defaults to true; export reads no other booleans.
		Boolean synchronously = getValueDefaultOrNullForError(jsonObject, SYNCHRONOUSLY, response, true);
		
		String jobId = exportPrivate(key, targetRepositoryId, targetTenantAlias, targetKey, exportPath, splitSizeInByte, synchronously);
		return jobId;
	}
	
	
	private String exportPrivate(String key, String targetRepositoryId, String targetTenantAlias, String targetKey,
			String exportPath, long splitSizeInByte, boolean synchronous) throws EcmInternalException {

		// Only this repository's URL, the source's, decides local versus remote; the target's URL
		// is looked up only in the remote branch.
		String url = RestAdminClusterImpl.getUrlForRepositoryById(account, repositoryId);
		String jobId;
		if (url == null) {
			jobId = exportPrivateLocal(key, targetRepositoryId, targetTenantAlias, targetKey, exportPath, splitSizeInByte, synchronous);
		} else {
			// The source repository's name is fetched from the url found for this command's
			// repository, which is the source.
			RepoInfo sourceRepository = getRepositoryNameFromId(url, account, repositoryId);
			// From here on url is looked up by the target repository, so the target's name comes
			// from its own instance and the remote client below talks to the target's instance,
			// not the source's.
			url = RestAdminClusterImpl.getUrlForRepositoryById(account, targetRepositoryId);
			RepoInfo targetRepository = getRepositoryNameFromId(url, account, targetRepositoryId);

			RestAdminRemoteImpl instanceRemote = new RestAdminRemoteImpl(url);
			ExportInfo exportInfo = new ExportInfo();
			exportInfo.exportPath = exportPath;
			exportInfo.sourceKey = key;
			exportInfo.sourceRepositoryName = sourceRepository.name;
			exportInfo.sourceTenantAlias = tenantAlias;
			// Bytes go back to whole megabytes by integer division: the 1000000000-byte default
			// gives 1000000000 / 1048576 = 953, dropping the fraction of about 0.67.
			exportInfo.splitSizeInMb = (int) (splitSizeInByte / (1024L * 1024L));
			exportInfo.synchronously = synchronous;
			exportInfo.targetKey = targetKey;
			exportInfo.targetRepositoryName = targetRepository.name;
			exportInfo.targetTenantAlias = targetTenantAlias;
			jobId = instanceRemote.exportRepository(account, exportInfo);

		}
		return jobId;
	}

	/**
	 * Checks this repository with key, the target with targetKey, and exportPath against the
	 * target; validation takes the target alias as given, while the wrapper call below needs the
	 * target's tenant ID.
	 */
	private String exportPrivateLocal(String key, String targetRepositoryId, String targetTenantAlias, 
			String targetKey,String exportPath, long splitSizeInByte, boolean synchronous) throws EcmInternalException {

		RepoTransportValidator.validate(account, repositoryId, tenantId, key);
		RepoTransportValidator.validate(account, targetRepositoryId, targetTenantAlias, targetKey);
		RepoTransportValidator.validatePath(account, targetRepositoryId, targetTenantAlias, exportPath);

		String jobId;
		String auditMessage = null;
		try {
			auditMessage = new StringBuilder("exportDataToRepo - repositoryId: ").append(repositoryId).append("tenant: ")
					.append(tenantId).append("exportPath: ").append(exportPath).append("targetRepositoryId: ").append(targetRepositoryId)
					.append("targetTenant: ").append(targetTenantAlias).toString();
			MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
		} catch (Exception e) {
			Tracer.logError(logger, auditMessage, e, null, null);
		}

		// The target alias is URL-decoded and mapped to a tenant ID the same way as this command's
		// own alias.
		String targetTenantId = getTenantIdFromEncodedAlias(targetTenantAlias);

		jobId = MongoServiceCommandWrapper.exportDataToRepo(repositoryId, tenantId, targetRepositoryId, targetTenantId,
				Path.getPath(exportPath), splitSizeInByte, synchronous);

		return jobId;
	}

	
	
	/**
	 * Returns a present JSON boolean as is and the default when the key is missing or null; any
	 * other type, such as the string "true", throws a 400 RepoTransportException reading "Invalid
	 * value for synchronously: true".
	 */
	private Boolean getValueDefaultOrNullForError(JSONObject jsonObject, String jsonKey, HttpServletResponse response, boolean defaultValue) throws RepoTransportException {
		Object object = jsonObject.get(jsonKey);
		if (object != null) {
			if (object instanceof Boolean) {
				return (Boolean) object;
			}
			throw new RepoTransportException("Invalid value for " + jsonKey + ": " + object, HttpServletResponse.SC_BAD_REQUEST);
		}
		
		return defaultValue;
		
	}

	/**
	 * Answers 201 with a body of the form {"jobId": id}, used for both export and import.
	 */
	private void createSuccessResponse(String jobId, HttpServletResponse response)
			throws IOException {
		PrintWriter writer = response.getWriter();
		ServletUtil.setJSONResponse(response);
		response.setStatus(HttpServletResponse.SC_CREATED);
		JSONObject resultJsonObject = new JSONObject();
		resultJsonObject.put("jobId", jobId);
		resultJsonObject.writeJSONString(writer);
	}

	/**
	 * Returns null after writing a 400 with the parser's message when the body is not valid JSON;
	 * doPost treats null as already answered.
	 */
	private JSONObject getJsonObject(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		JSONObject jsonObject = null;
		try {
			jsonObject = ServletUtil.parseJSON(request, response);
		} catch (org.json.simple.parser.ParseException parseException) {
			String message = "Parsing Exception: " + parseException.getMessage();
			response.getWriter().println(message);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
		return jsonObject;
	}

}
