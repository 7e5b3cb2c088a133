/*
 * Serves an admin REST endpoint that starts and polls export and import jobs for one repository,
 * using a mounted transport share as the job folder. Every handler first calls check, which needs
 * the share root to be a mounted partition (skipped locally and on Cloud Foundry) and an existing
 * directory; any failure answers 500. GET and PUT then resolve the repository config entry, cached
 * in configEntry, and answer 404 if it is missing or belongs to another account. PUT checks the
 * JSON repo key, transport state entries and the job folder's zip files, then starts a
 * TransportServiceEcm job and answers 202 with its id. GET maps a transportId to 100, 204 or 404.
 */
package com.sap.ecm.gateway.mongodb.servlet;

import com.sap.ecm.gateway.api.wrapper.MongoServiceCommandWrapper;
import com.sap.ecm.gateway.cmis.services.TransportServiceEcm;
import com.sap.ecm.gateway.commons.api.SyncEntryInfo;
import com.sap.ecm.gateway.commons.mongo.MongoDbRepositorySyncHelper;
import com.sap.ecm.gateway.commons.mongo.RepositorySyncEntryMongo;
import com.sap.ecm.gateway.commons.mongobasic.ConstDbsAndCollections;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.HashKeyInfo;
import com.sap.ecm.gateway.commons.util.Path;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.filecontent.store.PartitionValidator;
import com.sap.ecm.gateway.mongo.db.RepConfigFetchInfo;
import com.sap.ecm.gateway.mongo.repository.SystemDao;
import com.sap.ecm.server.internal.TenantData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisPermissionDeniedException;
import org.apache.commons.io.IOUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one request's account, repository, tenant, action and job id, so one instance handles a
 * single command.
 */
public class ExportImportCommand extends AdminCommand {

	private static final Logger LOG = LoggerFactory.getLogger(ExportImportCommand.class);

	/**
	 * Key of the job id in the 202 response body.
	 */
	private static final String JSON_ID = "id";
	/**
	 * Request key whose value is validated against the repository's hash key infos.
	 */
	private static final String JSON_REPOKEY = "key";
	/**
	 * Optional boolean import flags; each one that is absent keeps its ImportDescriptor default of
	 * true.
	 */
	private static final String JSON_IMPORT_MERGE = "importMerge";
	private static final String JSON_IMPORT_ROOT = "importRoot";
	private static final String JSON_IMPORT_TYPES = "importTypes";
	private static final String JSON_IMPORT_STABLE_IDS = "importStableIds";

	/**
	 * Segments of the fixed share root built by getTransportShareRoot.
	 */
	private static final String PATH_SEGMENT_TRANSPORTSHARE = "ecmtrans";
	private static final String PATH_SEGMENT_MOUNTROOT = "mnt";

    /**
     * Only these two values are accepted for action; any other value answers 400 in GET and PUT.
     */
    public static final String ACTION_EXPORT = "export";
    public static final String ACTION_IMPORT = "import";
    
    /**
     * Query parameter that GET reads as the job id whose state is reported.
     */
    private static final String PARAMETER_TRANSPORTID = "transportId"; 
    
    /** the account the repository belongs to */
    private String account;
    
    /** repository unique name (NOT repository_id) */
    private String repository;
    
    /** the tenant */
    private TenantData tenant;
    
    /** 'export' or 'import' */
    private String action;
    
    /** the job-id */
    private String jobId;
    
    /**
     * Lazy cache for getRepositoryConfigEntry; stays null after a failed lookup, so each later
     * call tries the lookup again.
     */
    RepositoryConfigEntryMongo configEntry;
    
    /**
     * Stores the values as given; nothing is validated until a handler runs.
     */
    public ExportImportCommand(String action, String account, String repository, TenantData tenant, String jobId) {
    	this.action = action;
    	this.account = account;
    	this.repository = repository;
    	this.tenant = tenant;
    	this.jobId = jobId;
    }


    /**
     * Order of checks: share mounted (500), repository found and owned by account (404), valid
     * action (400), transportId present (400), then the job state decides the status.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

    	// check, if mount point is available => error 500 if not
    	try {
    		check();
    	} catch (Exception e) {
    		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            LOG.error("Transport REST Api: GET - check() throws exception", e);
    		return;
    	}
        LOG.info("Transport REST Api: GET (" + toString() + ")");

        // check, if repository exists and user has access => error 404 if not
        // check, if repository belongs to the provided account => error 404 if not
    	RepositoryConfigEntryMongo repositoryConfigEntry = getRepositoryConfigEntry();
    	// A null entry covers both "not found" and "permission denied", because
    	// getRepositoryConfigEntry logs those and returns null.
    	if (repositoryConfigEntry == null) {
    		response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            LOG.info("Transport REST Api: GET (response code: " + response.getStatus() + " - repository doesn't exist or user doesn't have access)");
    		return;
    	} else if (repositoryConfigEntry.getAccount() == null || !repositoryConfigEntry.getAccount().equals(account)) {
    		response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            LOG.info("Transport REST Api: GET (response code: " + response.getStatus() + " - repository doesn't match to the provided account)");
    		return;
    	}
    		
    	/*
    	 * 	(1) check, if action (export/import) is valid => error 400 if not
    	 */
		if (!action.equals(ACTION_EXPORT) && !action.equals(ACTION_IMPORT)) {
    		// Reached when action is neither "export" nor "import", e.g. "Export" with a capital
    		// letter, since equals is case-sensitive.
    		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            LOG.info("Transport REST Api: GET (response code: " + response.getStatus() + " - bad request)");
    		return;
    	}
		
	    /*
		 * 	(2) read 'transportId' (the jobId of an export/import job);
		 * 		if it is missing or empty, return 400
		 */
		String identifier = null;
		// Only a present parameter is read; an absent one leaves identifier null.
		if (request.getParameter(PARAMETER_TRANSPORTID) != null) {
			identifier = request.getParameter(PARAMETER_TRANSPORTID).toString();
		}
		
		// An empty value such as "?transportId=" is rejected the same way as a missing one.
		if (identifier == null || identifier.isEmpty()) {
			LOG.warn("request doesn't contain parameter 'transportId'");
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
	
		/*
		 *   (3) for the passed identifier, check, whether
		 *   
		 * 	(a) the job is running => return 100
		 * 	(b) the job is finished => return 204
		 * 	(c) otherwise => return 404 (no recognized job "in progress"/"finished")
		 */
		
		LOG.info("Transport REST Api: GET (transportId='" + identifier + "')");
		// Running is checked before finished; a job whose info is neither RUNNING nor SUCCESS, or
		// which has no state entry, falls through to 404.
		if ( isJobRunning(identifier) ) {
			response.setStatus(HttpServletResponse.SC_CONTINUE);
            LOG.info("Transport REST Api: GET (response code: " + response.getStatus() + " - job is running)");
			return;
		} else if ( isJobFinished(identifier) ) {
			response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            LOG.info("Transport REST Api: GET (response code: " + response.getStatus() + " - job is finished)");
			return;
		} else {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            LOG.info("Transport REST Api: GET (response code: " + response.getStatus() + " - job state not known)");
			return;
		}
    }

    
    /**
     * Performs the share check (500 on failure), then only logs the request.
     */
    @Override
    public void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

    	// check, if mount point is available => error 500 if not
    	try {
    		check();
    	} catch (Exception e) {
    		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            LOG.error("Transport REST Api: DELETE - check() throws exception", e);
    		return;
    	}
        LOG.info("Transport REST Api: DELETE (" + toString() + ")");
    }
    
    
    /**
     * Only the share check runs here; on success nothing is written to the response.
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	
    	// check, if mount point is available => error 500 if not
    	try {
    		check();
    	} catch (Exception e) {
    		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            LOG.error("Transport REST Api: POST - check() throws exception", e);
    		return;
    	}
        
    	// POST not implemented
    }
    
    
	/**
	 * Order: share check (500), JSON body (400), repo key present (400), repository found and
	 * owned (404), key valid (403), then the action decides how the export or import job is
	 * started.
	 */
	@Override
	public void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
    	// check, if mount point is available => error 500 if not
    	try {
    		check();
    	} catch (Exception e) {
    		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            LOG.error("Transport REST Api: PUT - check() throws exception", e);
    		return;
    	}
        LOG.info("Transport REST Api: PUT (" + toString() + ")");
		
    	// check, if JSON is valid => error 400 if not
    	JSONObject jsonRequest = null;
        try {
            // A parse error is logged and leaves jsonRequest null, so it ends in the same 400 as a
            // missing body.
            jsonRequest = ServletUtil.parseJSON(request, response);
        } catch (ParseException e) {
        	LOG.warn("exception happened while parsing JSON from request", e);
        }
        // Covers both a failed parse and a null result from parseJSON.
        if (jsonRequest == null) {
        	response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            LOG.info("Transport REST Api: PUT (response code: " + response.getStatus() + " - JSON is corrupt or missing)");
            return;
        }
		
		// check if JSON contains repository key => error 400 if not
		if (!jsonRequest.containsKey(JSON_REPOKEY) || (jsonRequest.get(JSON_REPOKEY) == null) ) {
			// Reached when the key is absent or mapped to a JSON null.
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            LOG.info("Transport REST Api: PUT (response code: " + response.getStatus() + " - JSON doesn't contain repo key)");
			return;
		}
		// toString lets a non-string value through as its text form, e.g. 1234 becomes "1234",
		// before it is validated.
		String repoKey = jsonRequest.get(JSON_REPOKEY).toString();
		
        // check, if repository exists and user has access => error 404 if not
        // check, if repo key provided is valid/matches => error 403 if not
    	RepositoryConfigEntryMongo repositoryConfigEntry = getRepositoryConfigEntry();
    	if (repositoryConfigEntry == null) {
    		response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            LOG.info("Transport REST Api: PUT (response code: " + response.getStatus() + " - repository doesn't exist or user doesn't have access)");
    		return;
    	} else if (repositoryConfigEntry.getAccount() == null || !repositoryConfigEntry.getAccount().equals(account)) {
    		response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            LOG.info("Transport REST Api: PUT (response code: " + response.getStatus() + " - repository doesn't match to the provided account)");
    		return;
    	} else {
    		// check repo key
    		List<HashKeyInfo> hashKeyInfos = repositoryConfigEntry.getHashKeyInfos();
    		// The repo key must match one of the repository's hash key infos; otherwise the answer
    		// is 403.
    		if (!HashKeyInfo.validateKey(repoKey, hashKeyInfos)) {
        		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        		LOG.info("Transport REST Api: PUT (response code: " + response.getStatus() + " - repo key invalid)");
        		return;
    		}
    	}
		
		// A running export is checked first (100), then existing transport zips in the job folder
		// (409); a new export starts only when neither holds.
		if ( ACTION_EXPORT.equals(action))  {

			// 2. check, if export already exists => error 409 if yes
    		if (isExportRunning()) {
    			// an export is currently running!
    			// return response 100, not possible to have 2 export jobs at the same time - new export is not possible
        		response.setStatus(HttpServletResponse.SC_CONTINUE);
                LOG.info("Transport REST Api: PUT (response code: " + response.getStatus() + " - export already running, no new export possible)");
        		return;
        	} else if (isExportExists()) {
        			// an export already exists in the job folder!
        			// return response 409 - new export is not possible
            		response.setStatus(HttpServletResponse.SC_CONFLICT);
                    LOG.info("Transport REST Api: PUT (response code: " + response.getStatus() + " - export already exists, no new export possible)");
            		return;
        	}
			
    		// 3. trigger export to local file system for given account/repository/tenant ...
    		String identifier = startExport();

			// At this point startExport has already started the job and returned its identifier.
			LOG.debug(ExportImportCommand.class.getName() + ".doPut(), export triggered - identifier='" + identifier + "'");
			
			// return HTTP 202 and 
			// 4. return {"id": "job ID"} => BODY contains JSON with jobId
	        ServletUtil.setJSONResponse(response);
	        // The id is written as {"id": "<identifier>"} through the response writer after the
	        // JSON content type is set.
	        PrintWriter writer = response.getWriter();
			JSONObject jsonObject = new JSONObject();
			
			jsonObject.put(JSON_ID, identifier);
			jsonObject.writeJSONString(writer);

			// 202 marks that the job was started, not that it has finished.
			response.setStatus(HttpServletResponse.SC_ACCEPTED);
            LOG.info("Transport REST Api: PUT (response code: " + response.getStatus() + " - export started)");

		} else if (ACTION_IMPORT.equals(action)) {
			
			// Only a state entry whose subtype is import blocks here with 100; the job folder must
			// then hold the export zips, or the answer is 404.
			if (isImportRunning()) {
    			// an import is currently running!
    			// return response 100, not possible to have 2 import jobs at the same time - new import is not possible
        		response.setStatus(HttpServletResponse.SC_CONTINUE);
                LOG.info("Transport REST Api: PUT (response code: " + response.getStatus() + " - import already running, no new import possible)");
        		return;
        	} else
				
				if (!isExportExists()) {
        			// no export zips exist in the job folder => response 404
	            		response.setStatus(HttpServletResponse.SC_NOT_FOUND);
	                    LOG.info("Transport REST Api: PUT (response code: " + response.getStatus() + " - import not possible, export zips don't exist)");
	            		return;
	        	}
				
			/*
			 *  'importMerge':<true|false>		-> Optional. Default is true.
            *   'importRoot':<true|false>		-> Optional. Default is true.
            *   'importTypes':<true|false>		-> Optional. Default is true.
            *   'importStableIds':<true|false>	-> Optional. Default is true.
			 */
			// read and process JSON parameter settings
			ImportDescriptor importDescriptor = new ImportDescriptor();
			// Boolean.parseBoolean accepts "true" in any case and maps every other text to false,
			// e.g. "TRUE" gives true while "yes" or 1 give false; an absent key keeps true.
			if ( jsonRequest.containsKey(JSON_IMPORT_STABLE_IDS)) {
				importDescriptor.stableIds = Boolean.parseBoolean(jsonRequest.get(JSON_IMPORT_STABLE_IDS).toString());
			}
			if ( jsonRequest.containsKey(JSON_IMPORT_ROOT)) {
				importDescriptor.importRoot = Boolean.parseBoolean(jsonRequest.get(JSON_IMPORT_ROOT).toString());
			}
			if ( jsonRequest.containsKey(JSON_IMPORT_MERGE)) {
				importDescriptor.importMerge = Boolean.parseBoolean(jsonRequest.get(JSON_IMPORT_MERGE).toString());
			}
			if ( jsonRequest.containsKey(JSON_IMPORT_TYPES)) {
				importDescriptor.importTypes = Boolean.parseBoolean(jsonRequest.get(JSON_IMPORT_TYPES).toString());
			}
			
    		// initiate the import 
    		String identifier = startImport(importDescriptor);

			// Like the export branch, the identifier comes from setDataForImport before start()
			// was called.
			LOG.debug(ExportImportCommand.class.getName() + ".doPut(), import triggered - identifier='" + identifier + "'");
			
			// return HTTP 202 and 
			// 4. return {"id": "job ID"} => BODY contains JSON with jobId
	        ServletUtil.setJSONResponse(response);
	        PrintWriter writer = response.getWriter();
			JSONObject jsonObject = new JSONObject();
			
			jsonObject.put(JSON_ID, identifier);
			jsonObject.writeJSONString(writer);

			response.setStatus(HttpServletResponse.SC_ACCEPTED);
            LOG.info("Transport REST Api: PUT (response code: " + response.getStatus() + " - import started)");
			
		} else {
			// ACTION must be 'export' or 'import' 
    		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            LOG.info("Transport REST Api: PUT (response code: " + response.getStatus() + " - bad request)");
    		return;
		}
		
	}

	/**
	 * Builds the job folder path, prepares the export to get the identifier, writes an audit
	 * entry, and only then calls start(). The config entry here is the cached one that doPut
	 * already checked for null.
	 */
	private String startExport() {
		// trigger export to local file system for given account/repository/tenant ...
		Path path = getJobPath();
		TransportServiceEcm transportService = new TransportServiceEcm(getRepositoryConfigEntry().getRepositoryId(), tenant.getId(), path);
        // The returned identifier is the id sent back to the caller and later used as transportId
        // in GET.
        final String identifier = transportService.setDataForExport(1000000000L);

		String auditMessage = null;
		// Audit logging is best effort: a failure is logged with the message and does not stop the
		// export.
		try {
            auditMessage = "exportDataToRepo - repositoryId: "
            		+ getRepositoryConfigEntry().getRepositoryId() + "tenant: "
            		+tenant.getId()  + "path: " + path;
            MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
        } catch (Exception e) {
        	LOG.error(auditMessage, e);
        }
        // start() runs after the audit step, so the audit entry is attempted before the job
        // begins.
        transportService.start();
		return identifier;
	}

	
	/**
	 * Same sequence as startExport, but the four flags from the request are passed to
	 * setDataForImport.
	 */
	private String startImport(ImportDescriptor importDescriptor) {
		// trigger import from local file system for given account/repository/tenant ...
		Path path = getJobPath();
		TransportServiceEcm transportService = new TransportServiceEcm(getRepositoryConfigEntry().getRepositoryId(), tenant.getId(), path);
        // Argument order is stableIds, importRoot, importMerge, a fixed true, then importTypes;
        // swapping them would silently change the import options.
        final String identifier = transportService.setDataForImport(importDescriptor.stableIds, importDescriptor.importRoot, importDescriptor.importMerge, true, importDescriptor.importTypes);

		String auditMessage = null;
		try {
            auditMessage = "startImport - repositoryId: "
            		+ getRepositoryConfigEntry().getRepositoryId() + "tenant: "
            		+tenant.getId()  + "path: " + path;
            MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
        } catch (Exception e) {
        	LOG.error(auditMessage, e);
        }
        transportService.start();
		return identifier;
	}
	
	
	
	/**
	 * True only when the job folder is a directory holding at least one docs*.zip and a
	 * metaData.zip. doPut uses it to refuse a new export (409) and to allow an import.
	 */
	private boolean isExportExists() {
		// job folder must exist and contain the docs and meta zips
        if (!isFolderExists(getJobPath())) {
    		LOG.debug("{}.isImportPossible() - not possible as job folder '{}' does not exist", ExportImportCommand.class.getName(), getJobPath());
        	return false;
        }
        
        if (!isFolderContainsTransportFiles(getJobPath())) {
    		LOG.debug("{}.isImportPossible() - not possible as job folder '{}' doesn't contain transport zips", ExportImportCommand.class.getName(), getJobPath());
        	return false;
        }
        
		return true;
	}

	/**
	 * State is looked up per repository and tenant, not per job id, so it reflects whatever
	 * transport is recorded for that pair.
	 */
	private boolean isImportRunning() {
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
    	RepositorySyncEntryMongo stateEntry = TransportServiceEcm.getTransportState(getRepositoryConfigEntry().getRepositoryId(), tenant.getId(), context);
        if (LOG.isDebugEnabled()) {
        	if ( stateEntry != null) {
        		LOG.debug("" + ExportImportCommand.class.getName() + ".isImportRunning(), stateEntry=" + stateEntry.toString());
        	} else {
        		LOG.debug("" + ExportImportCommand.class.getName() + ".isImportRunning(), stateEntry=null");
        	}
        }

		// With no state entry, neither an import nor an export counts as running.
		if ( stateEntry == null) {
			// no state exists => no import is running
			return false;
		}
		// Only the import subtype counts, so a state entry with the export subtype returns false
		// here.
		return MongoDbRepositorySyncHelper.SUBTYPE_IMPORT.equals(stateEntry.getSubType());
	}

	/**
	 * Mirror of isImportRunning; true only when the recorded transport's subtype is export.
	 */
	private boolean isExportRunning() {
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
    	RepositorySyncEntryMongo stateEntry = TransportServiceEcm.getTransportState(getRepositoryConfigEntry().getRepositoryId(), tenant.getId(), context);
        if (LOG.isDebugEnabled()) {
        	if ( stateEntry != null) {
        		LOG.debug("" + ExportImportCommand.class.getName() + ".isExportRunning(), stateEntry=" + stateEntry.toString());
        	} else {
        		LOG.debug("" + ExportImportCommand.class.getName() + ".isExportRunning(), stateEntry=null");
        	}
        }

		if ( stateEntry == null) {
			// no state exists => no export is running
			return false;
		}
		return MongoDbRepositorySyncHelper.SUBTYPE_EXPORT.equals(stateEntry.getSubType());
	}
	
	/**
	 * Unlike isImportRunning, the state is looked up for the given job id, so GET can poll one
	 * job.
	 */
	private boolean isJobRunning(String identifier) {
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
    	RepositorySyncEntryMongo stateEntry = TransportServiceEcm.getTransportJobState(getRepositoryConfigEntry().getRepositoryId(), tenant.getId(), identifier, context);
        if (LOG.isDebugEnabled()) {
        	if ( stateEntry != null) {
        		LOG.debug("" + ExportImportCommand.class.getName() + ".isJobRunning(identifier='" + identifier + "'), stateEntry=" + stateEntry.toString());
        	} else {
        		LOG.debug("" + ExportImportCommand.class.getName() + ".isJobRunning(identifier='" + identifier + "'), stateEntry=null");
        	}
        }
        
		// A missing entry counts as not running.
		if ( stateEntry != null && stateEntry.getInfo().equals(SyncEntryInfo.RUNNING)) {
			return true;
		}
		return false;
	}

	/**
	 * Finished means the job's info equals SUCCESS; any other value is not finished, so GET
	 * answers 404.
	 */
	private boolean isJobFinished(String identifier) {
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
    	RepositorySyncEntryMongo stateEntry = TransportServiceEcm.getTransportJobState(getRepositoryConfigEntry().getRepositoryId(), tenant.getId(), identifier, context);
        if (LOG.isDebugEnabled()) {
        	if ( stateEntry != null) {
        		LOG.debug("" + ExportImportCommand.class.getName() + ".isJobFinished(identifier='" + identifier + "'), stateEntry=" + stateEntry.toString());
        	} else {
        		LOG.debug("" + ExportImportCommand.class.getName() + ".isJobFinished(identifier='" + identifier + "'), stateEntry=null");
        	}
        }
        
		if ( stateEntry != null && stateEntry.getInfo().equals(SyncEntryInfo.SUCCESS)) {
			return true;
		}
		return false;
	}

	/**
	 * Joins share root, account, repository, tenant alias and jobId with '/', e.g. account "acc",
	 * repository "repo", alias "t1", jobId "j1" give "/mnt/ecmtrans/acc/repo/t1/j1". The parts are
	 * inserted unchanged.
	 */
	private Path getJobPath() {
		// store in path = 'transport share' + account + repository + tenant_alias + jobId
		StringBuffer pathBuffer = new StringBuffer(getTransportShareRoot().toString());
		pathBuffer.append('/').append(account).append('/').append(repository).append('/').append(tenant.getAlias()).append('/').append(jobId);
		LOG.debug("" + ExportImportCommand.class.getName() + ".getPath()=" + pathBuffer.toString());
		return Path.getPath(pathBuffer.toString());
	}

	/**
	 * Always the same absolute root; check, getJobPath and the mount test all rely on it.
	 */
	private Path getTransportShareRoot() {
		StringBuffer pathBuffer = new StringBuffer();
		// path = '/' + 'transport share' prefix 'mnt/ecmtrans" 
		pathBuffer.append('/').append(PATH_SEGMENT_MOUNTROOT).append('/').append(PATH_SEGMENT_TRANSPORTSHARE);
		// e.g. "/mnt/ecmtrans"
		return Path.getPath(pathBuffer.toString());
	}	
		
	/**
	 * The mount test runs before the directory test, so an unmounted share fails with
	 * MountException even if a plain folder exists at that path; callers turn either exception
	 * into 500.
	 */
	private void check() throws MountException, IOException {
		checkShareAttached(getTransportShareRoot().toString());
		if (!isFolderExists(getTransportShareRoot())) {
			throw new IOException("transport mount folder '" + getTransportShareRoot().toString() + "' does not exist.");
		}
		return;
	}
	
    /**
     * A null path or a path that is a regular file both give false.
     */
    private boolean isFolderExists(Path folderPath) {
    	if ( folderPath == null) {
    		return false;
    	}
    	
    	File file = new File(folderPath.getPath());
        return file.isDirectory();
    }

    
    
    
    
    
    
    
    // must contain at least one 'docs*.zip' file and a metaData.zip file
    private boolean isFolderContainsTransportFiles(Path jobPath) {
    	// The caller checks first that the folder exists, because listFiles returns null for a
    	// path that is not a directory.
    	File jobFolder = new File(jobPath.getPath());
    	
    	// check, if a 'docs' zip export exists ...
    	File[] matches = jobFolder.listFiles( new FilenameFilter()
    	{
    	  @Override
    	  public boolean accept(File dir, String name) {
    		  // Matching is case-sensitive: "docs_1.zip" matches, while "Docs.zip" and
    		  // "docs.zip.tmp" do not.
    		  if (name.startsWith("docs") && name.endsWith(".zip")) {
    			  return true;
    		  } else {
    			  return false;
    		  }
    	  }
    	});
    	
    	// With no docs zip the folder does not count as an export, whatever else it holds.
    	if ( matches.length == 0) {
    		return false;
    	}
    	
    	// check, if metaFile exists
    	File metaFile = new File(jobPath.add(Path.getPath("/metaData.zip")).getPath());
    	if (!metaFile.isFile()) {
    		return false;
    	}

    	return true;
    }
    
    
    
	/**
	 * checks that the given partition is mounted
	 * @throws MountException 
	 */
	public void checkShareAttached(String partitionPath) throws MountException {
		// In these runtimes the method returns at once and the share is treated as attached.
		if (EcmConfig.runsLocal() || ConstDbsAndCollections.isCloudFoundryRuntime()) {
			// no partition to check when running locally or on Cloud Foundry
			return;
		}
		String content = null;
		// /proc/mounts is the Linux kernel's table of mounted file systems; try-with-resources
		// closes the reader even when reading fails.
		try (InputStreamReader reader = new InputStreamReader(new FileInputStream("/proc/mounts"), Charset.defaultCharset())) {
			content = IOUtils.toString(reader);
		} catch (IOException exc) {
			// Without the mount table the share cannot be verified, so the check fails instead of
			// passing.
			throw new MountException("System file '/proc/mounts' not found - no partition information available", exc);
		}
		// PartitionValidator decides from the mount table text whether the root path is a mount
		// point.
		if ( !PartitionValidator.isMountPoint(content, partitionPath)) {
			throw new MountException("Partition not attached: '" + partitionPath + "'");
		}
		return;
	}

	
	/**
	 * Fetches the entry by the unique repository name in an admin context set to this tenant and
	 * account, searching across all tenants, and caches the result. Not-found and
	 * permission-denied are logged and give null; other exceptions propagate to the handler.
	 */
	private RepositoryConfigEntryMongo getRepositoryConfigEntry() {
		if ( 	configEntry == null )
		{
			EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenant.getId());
            // Setting the account scopes the lookup to this account's repositories.
            context.setAccount(account);

            try {
	            // search within this account!
	    		RepConfigFetchInfo toFetch = new RepConfigFetchInfo();
	    		toFetch.setFetchAllTenants(true);
	    		configEntry = SystemDao.getInstance().getConfigEntryByUniqueRepName(repository, toFetch, context);
            }catch(final CmisObjectNotFoundException confe) {
				LOG.warn(ExportImportCommand.class.getName() + 
						".getRepositoryConfigEntry() - entry not found for ("
						+account+ "/" + repository + "/" + tenant.getAlias() + ") because of '" + confe.getMessage() + "'");
            }                          
            catch(final CmisPermissionDeniedException cpde) {
				LOG.warn(ExportImportCommand.class.getName() + 
						".getRepositoryConfigEntry() - entry not found for ("
						+account+ "/" + repository + "/" + tenant.getAlias() + ") because of '" + cpde.getMessage() + "'");
            }                          			
		}
			// Returns the cached entry, or null if every lookup so far has failed.
			return configEntry;
	}		
	
	/**
	 * Checked exception for a missing or unreadable mount; it is an inner class, so it needs an
	 * enclosing instance.
	 */
	private class MountException extends Exception {
		private static final long serialVersionUID = 1L;
		public MountException(String message, Throwable cause) {
			super(message, cause);
		}
		public MountException(String message) {
			super(message);
		}
	}

	/**
	 * Import options with every flag defaulting to true; doPut overwrites only the flags present
	 * in the JSON before passing them to startImport.
	 */
	class ImportDescriptor
	{
		boolean stableIds = true;
		boolean importTypes = true;
		boolean importRoot = true;
		boolean importMerge = true;
	}

}
