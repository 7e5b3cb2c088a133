/*
 * Replicates repository content to a remote target by talking to its CMIS browser binding and by
 * posting repository-creation requests to it as JSON. Callers first call a connect method. It
 * resolves source and target URLs from a job or from the account's replication config and fetches
 * or creates the landscape token. connect also builds the binding and picks the first repository,
 * while connectForCreate only prepares createRepo and createRepositoryRemote. createDocument and
 * createFolder cut the incoming CMIS properties down to a few and send the audit values (id,
 * creator, dates, modifier, owner) as URL-encoded X-EcmSdr headers. The shared auth provider
 * attaches those headers to the following request.
 */
package com.sap.ecm.gateway.simpledr;

import com.google.gson.Gson;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.HashKeyInfo;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.mongo.repository.SystemDao;
import com.sap.ecm.gateway.restadmin.impl.RestHttpClient;
import com.sap.ecm.server.internal.AbstractTracer;
import com.sap.ecm.server.internal.EcmInternalException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.client.bindings.CmisBindingFactory;
import org.apache.chemistry.opencmis.client.bindings.spi.StandardAuthenticationProvider;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.data.Acl;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.data.RepositoryInfo;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.spi.BindingsObjectFactory;
import org.apache.chemistry.opencmis.commons.spi.CmisBinding;
import org.apache.chemistry.opencmis.commons.spi.ObjectService;
import org.apache.chemistry.opencmis.commons.spi.RepositoryService;
import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

public class CmisClient {

	public static Logger 							LOG 					= Logger.getLogger(CmisClient.class);
    /**
     * Prefix for OpenCMIS session parameters that define fixed HTTP headers; fillSessionParams
     * appends the indexes 0 to 4 to it.
     */
    private static final String 					SESSION_PARAM_HEADER 	= "org.apache.chemistry.opencmis.binding.header.";
	/**
	 * Property filter handed to both object lookups; it is null, so no filter is given.
	 */
	private static final String 					GET_FILTER 				= null;
    
    private String									sourceUrl;
    private String									targetUrl;
    
	/**
	 * The binding, factory, services and repository ids are set only by connectInternal and stay
	 * null after connectForCreate.
	 */
	private CmisBinding 							binding;
	private BindingsObjectFactory 					objectFactory;
	private RepositoryService 						repoService;
	private ObjectService 							objectService;
	private String 									repoId;
	private String 									rootFolderId;

	/**
	 * Taken from the binding in createBrowserBinding; its custom headers are replaced before each
	 * create call and stay in place for later requests on the same binding.
	 */
	private SimpleDrAuthProvider 					authProvider;
	private String 									targetAccount;
	private String									repoName;
	private String 									tenantId;
	/**
	 * Landscape token from getToken, sent as X-EcmSdrToken both as a fixed binding header and on
	 * repository creation.
	 */
	private String 									token;
	
	/**
	 * Shape of the JSON body on successful repository creation; Gson fills repositoryId by field
	 * name.
	 */
	public static class RepoCreateReponse {
		public String 								repositoryId;
	}

	public static class RepoCreateErrorReponse {
		public String	 							error;
	}

	/**
	 * Returns a new, unconnected client on every call, so connection state is never shared between
	 * callers.
	 */
	public static CmisClient getInstance() {
		return new CmisClient();
	}
	
	/**
	 * OpenCMIS creates this provider from its class name given in fillSessionParams; it lays
	 * per-request headers over the headers the standard provider builds.
	 */
	public static class SimpleDrAuthProvider extends StandardAuthenticationProvider {
		private static final long 					serialVersionUID 			= 1L;
		private Map<String, List<String>> 			customHeaders;
		
		public void setCustomRequestHeaders(Map<String, List<String>> httpHeaders) {
			customHeaders = httpHeaders;
		}
		
		@Override
		public Map<String, List<String>> getHTTPHeaders(String url) {
			// putAll lets a custom header replace a standard one of the same name; custom headers
			// stay until setCustomRequestHeaders is called again.
			Map<String, List<String>> httpHeaders = super.getHTTPHeaders(url);
			if (customHeaders != null) {
				httpHeaders.putAll(customHeaders);
			}
			return httpHeaders;
		}
		
		public HostnameVerifier getHostnameVerifier() {
			return new SimpleDrHostnameVerifier();
		}
	}

	/**
	 * Defers to the JVM default HTTPS hostname verifier, so host checks match those of a plain
	 * HttpsURLConnection.
	 */
	public static class SimpleDrHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostName, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostName, session);
		}
	}
	
	/**
	 * Audit values lifted out of incoming properties by filterProperties and turned into X-EcmSdr
	 * headers by getRequestHeaders; the date fields hold epoch milliseconds as decimal strings.
	 */
	public static class RequestProperties {
		public String 							objectId;
		public String 							creationDate;
		public String 							createdBy;
		public String 							lastModificationDate;
		public String 							lastModifier;
		public String 							owner;
	}
	
	private CmisClient() {}
	
	/**
	 * Prepares for repository creation only: it stores the account and the given target URL and
	 * loads the token but builds no binding, so the object methods cannot be used afterwards.
	 */
	public void connectForCreate(String account, String targetUrl) throws EcmInternalException {
		this.targetAccount = account;
		this.targetUrl = targetUrl;
		token = getToken();
	}
	
	/**
	 * Like the other overload, but takes source and target URLs from the account's first
	 * replication config entry; throws IllegalArgumentException when there is none.
	 */
	public void connectForCreate(String account) throws EcmInternalException {
		this.targetAccount = account;
		getUrlsForRepository(account);
		token = getToken();
	}
	
	public void connect(String account, String repoName, String tenantId) throws EcmInternalException {
		getUrlsForRepository(account);
		connectInternal(account, repoName, tenantId);
	}
	
	/**
	 * Takes both URLs from the job instead of the stored config, then connects with the job's
	 * target account and tenant.
	 */
	public void connect(SimpleDrTenantRepoJob job, String repoName) throws EcmInternalException {
		this.sourceUrl = job.getSourceUrl();
		this.targetUrl = job.getTargetUrl();
		connectInternal(job.getTargetAccount(), repoName, job.getTenantId());
	}
	
	/**
	 * Fields must be assigned before getToken and createBrowserBinding run, because
	 * fillSessionParams reads account, tenant, token, source URL and repository name to build the
	 * fixed headers.
	 */
	private void connectInternal(String account, String repoName, String tenantId) {
		this.repoName = repoName;
		this.tenantId = tenantId;
		this.targetAccount = account;
        // For a target URL X the binding URL becomes X/simpledr/json.
        String url = targetUrl + "/simpledr" + "/json";
		token = getToken();
		
		binding = createBrowserBinding(url);
		
		objectFactory = binding.getObjectFactory();
		repoService = binding.getRepositoryService();
		objectService = binding.getObjectService();

		// Uses the first repository returned, keeping its id and root folder id for all later
		// calls; a null or empty list throws CmisObjectNotFoundException.
		List<RepositoryInfo> allRepos = repoService.getRepositoryInfos(null);

		if (allRepos == null || allRepos.isEmpty()) {
			throw new CmisObjectNotFoundException("No repositories found. ");
		}
		RepositoryInfo repoInfo = allRepos.get(0);
		repoId = repoInfo.getId();
		rootFolderId = repoInfo.getRootFolderId();
	}

	/**
	 * Requests allowable actions, relationships in both directions, policy ids and the ACL, with
	 * no rendition filter.
	 */
	public ObjectData getObject(String objectId) {
		return objectService.getObject(repoId, objectId, GET_FILTER, Boolean.TRUE, IncludeRelationships.BOTH, null, Boolean.TRUE, Boolean.TRUE, null);
	}
	
	public ObjectData getObjectByPath(String path) {
		return objectService.getObjectByPath(repoId, path, GET_FILTER, Boolean.TRUE, IncludeRelationships.BOTH, null, Boolean.TRUE, Boolean.TRUE, null);
	}
	
	/**
	 * Only name, description, tags and an object type derived from cmis:baseTypeId go in as
	 * properties, and audit values go in as headers. The headers are set on the shared provider
	 * just before the call so they travel with this request. Policies and extensions are sent as
	 * null.
	 */
	public void createDocument(String parentId, Properties properties, ContentStream contentStream, VersioningState versioningState, Acl addAces, Acl removeAces) throws SimpleDrClient.NameConflictException, SimpleDrClient.ParentNotFoundException {
        List<PropertyData<?>> filteredProps = new ArrayList<>();
		RequestProperties requestProperties = filterProperties(properties, filteredProps);
        Properties newProperties = objectFactory.createPropertiesData(filteredProps);

		Map<String, List<String>> httpHeaders = getRequestHeaders(requestProperties);
		authProvider.setCustomRequestHeaders(httpHeaders);
		
		objectService.createDocument(repoId, newProperties, parentId, contentStream, versioningState, null, addAces, removeAces, null);
	}

	/**
	 * Same flow as createDocument, for a folder with no policies.
	 */
	public void createFolder(Properties properties, String parentId, Acl addAces, Acl removeAces) throws SimpleDrClient.NameConflictException, SimpleDrClient.ParentNotFoundException {
        List<PropertyData<?>> filteredProps = new ArrayList<>();
		RequestProperties requestProperties = filterProperties(properties, filteredProps);
        Properties newProperties = objectFactory.createPropertiesData(filteredProps);

		Map<String, List<String>> httpHeaders = getRequestHeaders(requestProperties);
		authProvider.setCustomRequestHeaders(httpHeaders);
		
		objectService.createFolder(repoId, newProperties, parentId, null, addAces, removeAces, null);
	}

	/**
	 * Sets no custom headers, so the provider still holds whatever the last create or test call
	 * set.
	 */
	public void deleteObject(String objectId, Boolean allVersions) {
		objectService.deleteObject(repoId, objectId, allVersions, null);
	}

	/**
	 * Builds a creation request from the source repository's stored config, copying unique name,
	 * display name, app id, description and the virus-scan flag, with tenant null and strong
	 * encryption off. Each hash key and salt is Base64-encoded in list order, so two key infos
	 * give a two-element keyHashes array.
	 */
	public String createRepo(String sourceRepoId) throws EcmInternalException {
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		RepositoryConfigEntryMongo configEntry = SystemDao.getInstance().getConfigEntry(sourceRepoId, context);
		SimpleDrServlet.RepositoryCreateInfo createInfo = new SimpleDrServlet.RepositoryCreateInfo();
		createInfo.account = targetAccount;
		createInfo.uniqueName = configEntry.getRepositoryUniqueName();
		createInfo.displayName = configEntry.getRepositoryName();
		createInfo.applicationId = configEntry.getAppId();
		createInfo.description = configEntry.getDescription();
		createInfo.tenantId = null;
		createInfo.strongEncryption = false;
		createInfo.virusScan = configEntry.isVirusScannerEnabled();
		List<HashKeyInfo> hashKeyInfos = configEntry.getHashKeyInfos();
		createInfo.keyHashes = new SimpleDrServlet.KeyInfo[hashKeyInfos.size()];
		int i = 0;
		for (HashKeyInfo info : hashKeyInfos) {
			SimpleDrServlet.KeyInfo keyInfo = new SimpleDrServlet.KeyInfo();
			keyInfo.id = info.getId();
			keyInfo.hash = Base64.encodeBase64String(info.getHashKey());
			keyInfo.salt = Base64.encodeBase64String(info.getSalt());
			createInfo.keyHashes[i++]  =keyInfo;
		}
		return createRepositoryRemote(createInfo);
	}

	/**
	 * Posts the request as JSON to target/simpledr/create, adding each X-EcmSdr header only when
	 * its field is set. Any status other than 201 Created, or an IOException, is logged and raised
	 * as EcmInternalException. On success the body is parsed as RepoCreateReponse and its
	 * repositoryId returned.
	 */
	public String createRepositoryRemote(SimpleDrServlet.RepositoryCreateInfo createInfo) throws EcmInternalException {
		Gson gson = new Gson();
		String jsonBody = gson.toJson(createInfo);
		
		String url = targetUrl + "/simpledr" + "/create";
		RestHttpClient http = new RestHttpClient(url, false);

		try {
			Map<String, String> headers = new HashMap<>();
			if (targetAccount != null) {
				headers.put("X-EcmSdrAccount", encodeUTF8(targetAccount));
			}
			if (tenantId != null) {
				headers.put("X-EcmSdrTenant", encodeUTF8(tenantId));
			}
			if (token != null) {
				headers.put("X-EcmSdrToken", encodeUTF8(token));
			}
			if (sourceUrl != null) {
				headers.put("X-EcmSdrTokenVerify", encodeUTF8(sourceUrl));
			}
			String response = http.doRequest(RestHttpClient.Method.POST, jsonBody, headers);
			int httpStatusCode = http.getHttpStatus();
			if (httpStatusCode != HttpServletResponse.SC_CREATED) { 
				String msg = "Repository creation failed on remote side. Status code: " + httpStatusCode + ", message: " + http.getErrorMessage();
				Tracer.logError(LOG, msg, null, createInfo.repositoryId, null);
				throw new EcmInternalException(msg);
			}
			RepoCreateReponse responseInfo = gson.fromJson(response, RepoCreateReponse.class);

			return responseInfo.repositoryId;
		} catch (IOException ex) {
			String msg = "Repository creation failed on remote side: " + http.getErrorMessage();
			Tracer.logError(LOG, msg, ex, createInfo.repositoryId, null);
			throw new EcmInternalException(msg , ex);
		}
	}

	/**
	 * Creates a folder under the root and a Hello World document in it, both carrying the given
	 * audit headers, and returns a message with both ids.
	 */
	public String doTest(RequestProperties requestProperties) {
		Map<String, List<String>> httpHeaders = getRequestHeaders(requestProperties);
		authProvider.setCustomRequestHeaders(httpHeaders);
		// Uses the clock's last five digits: a time ending in 01234 gives Folder-1234; two calls
		// in the same millisecond give equal names.
		String name = "Folder-" + System.currentTimeMillis() % 100000;
		Properties properties = createFolderProperties(name);
		String folderId = objectService.createFolder(repoId, properties, rootFolderId, null, null, null, null);

		name = "Folder-" + System.currentTimeMillis() % 100000;
		// Applies the same headers again so the document request carries the same audit values.
		authProvider.setCustomRequestHeaders(httpHeaders);
		properties = createDocumentProperties(name);
		String docId = objectService.createDocument(repoId, properties, folderId, getContentStream(), VersioningState.NONE, null, null, null, null);
		
		String message = "Folder and document created with id: " + folderId + " and: " + docId;
		LOG.debug(message);
		return message;
	}

	/**
	 * Reads the account's replication entries with the other filters null and takes the URLs of
	 * the first one.
	 */
	private void getUrlsForRepository(String account) {
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		List<SimpleDrAccountConfig> entries = MongoDbSimpleDrAccountConfigHelper.getEntries(null, null, null, account, context);
		if (entries == null || entries.isEmpty()) {
			throw new IllegalArgumentException("No replication configured for account " + account);
		}
		sourceUrl = entries.get(0).getSourceUrl();
		targetUrl = entries.get(0).getTargetUrl();
	}
	
	/**
	 * Splits the properties in one pass. Audit values go into the returned RequestProperties,
	 * cmis:baseTypeId becomes cmis:objectTypeId of the same base type, and name, description and
	 * tags are copied into filteredProps. Every other property is dropped. A base type other than
	 * folder or document throws CmisRuntimeException.
	 */
	private RequestProperties filterProperties(Properties properties, List<PropertyData<?>> filteredProps) {
		RequestProperties requestProperties = new RequestProperties();
		Map<String, PropertyData<?>> originalProps = properties.getProperties();
		for (Iterator<Map.Entry<String, PropertyData<?>>> it = originalProps.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, PropertyData<?>> propEntry = it.next();
			if (propEntry.getKey().equals("cmis:objectId")) {
	        	requestProperties.objectId = (String) propEntry.getValue().getFirstValue();
	        } else if (propEntry.getKey().equals("cmis:createdBy")) {
	        	requestProperties.createdBy = (String) propEntry.getValue().getFirstValue();
	        } else if (propEntry.getKey().equals("cmis:creationDate")) {
	        	// Calendars become epoch milliseconds, e.g. one second after the epoch gives
	        	// "1000".
	        	GregorianCalendar cal = (GregorianCalendar) propEntry.getValue().getFirstValue();
	        	requestProperties.creationDate = String.valueOf(cal.getTimeInMillis());
	        } else if (propEntry.getKey().equals("cmis:lastModificationDate")) {
	        	GregorianCalendar cal = (GregorianCalendar) propEntry.getValue().getFirstValue();
	        	requestProperties.lastModificationDate = String.valueOf(cal.getTimeInMillis());
	        } else if (propEntry.getKey().equals("cmis:lastModifiedBy")) {
	        	requestProperties.lastModifier = (String) propEntry.getValue().getFirstValue();
	        } else if (propEntry.getKey().equals("sap:owner")) {
	        	requestProperties.owner = (String) propEntry.getValue().getFirstValue();
	        } else if (propEntry.getKey().equals("cmis:baseTypeId")) {
	        	String baseTypeId = (String) propEntry.getValue().getFirstValue();
	        	if (baseTypeId.equals(BaseTypeId.CMIS_FOLDER.value())) {
		        	filteredProps.add(objectFactory.createPropertyIdData("cmis:objectTypeId", BaseTypeId.CMIS_FOLDER.value()));
	        	} else if (baseTypeId.equals(BaseTypeId.CMIS_DOCUMENT.value())) {
		        	filteredProps.add(objectFactory.createPropertyIdData("cmis:objectTypeId", BaseTypeId.CMIS_DOCUMENT.value()));
	        	} else {
	        		throw new CmisRuntimeException("Unsupported object type " + baseTypeId);
	        	}
	        } else  if (propEntry.getKey().equals("cmis:name") || propEntry.getKey().equals("cmis:description") || propEntry.getKey().equals("sap:tags")) {
	        	filteredProps.add(propEntry.getValue());
	        }
		}
		return requestProperties;
	}

	/**
	 * Helpers for doTest; the folder and document variants both build only name and object type.
	 */
	private Properties createFolderProperties(String name) {
		return createFolderProperties(name, BaseTypeId.CMIS_FOLDER.value());
	}
	
	private Properties createFolderProperties(String name, String typeId) {
		List<PropertyData<?>> properties = new ArrayList<>();

		properties.add(objectFactory.createPropertyStringData("cmis:name", name));
		properties.add(objectFactory.createPropertyIdData("cmis:objectTypeId", typeId));

		Properties props = objectFactory.createPropertiesData(properties);
		return props;
	}

	private Properties createDocumentProperties(String name) {
		return createDocumentProperties(name, BaseTypeId.CMIS_DOCUMENT.value());
	}
	
	private Properties createDocumentProperties(String name, String typeId) {
		List<PropertyData<?>> properties = new ArrayList<>();

		properties.add(objectFactory.createPropertyStringData("cmis:name", name));
		properties.add(objectFactory.createPropertyIdData("cmis:objectTypeId", typeId));

		Properties props = objectFactory.createPropertiesData(properties);
		return props;
	}

	/**
	 * Wraps the 12 UTF-8 bytes of "Hello World!" as a text/plain stream whose declared length
	 * equals the byte count.
	 */
	private ContentStream getContentStream() {
		try {
			byte[] helloContent = "Hello World!".getBytes("UTF-8");
			InputStream stream = new ByteArrayInputStream(helloContent);
			ContentStream contentStream = objectFactory.createContentStream("HelloWorld.txt", BigInteger.valueOf(helloContent.length), "text/plain; charset=UTF-8", stream);
			return contentStream;
		} catch (UnsupportedEncodingException ex) {
			LOG.error("Unsupported encoding exception", ex);
			throw new CmisRuntimeException("Unsupported encoding exception", ex);
		}
	}

	/**
	 * Returns the first token listed for the landscape, or one newly created by the token manager
	 * when the list is null or empty.
	 */
	private String getToken() {
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		List<SimpleDrToken> tokens = SimpleDrTokenManager.getToken(null, context);
		SimpleDrToken token = null;
		if (tokens != null && !tokens.isEmpty()) {
			token = tokens.get(0);
		} else {
			String msg = "No token configured for this landscape, creating a new one";
			LOG.debug(msg);
			token = SimpleDrTokenManager.createNewToken(context);
		}
		return token.getToken();
	}

	/**
	 * The cast holds because fillSessionParams names SimpleDrAuthProvider as the provider class,
	 * so the binding instantiates that type.
	 */
	private CmisBinding createBrowserBinding(String targetUrl) {
		Map<String, String> sessionParams = new HashMap<String, String>();
		fillSessionParams(sessionParams, targetUrl);
		LOG.debug("Creating connection to CMIS SimpleDr target: " + targetUrl);
		CmisBindingFactory factory = CmisBindingFactory.newInstance();
		CmisBinding binding = factory.createCmisBrowserBinding(sessionParams);
		LOG.debug("Connection to CMIS SimpleDr target created, session-id: " + binding.getSessionId());
        authProvider = (SimpleDrAuthProvider) binding.getAuthenticationProvider();
        return binding;
	}
	
	/**
	 * Each non-null audit value becomes a single-valued, URL-encoded header. A null argument gives
	 * an empty map, and setting that on the provider drops the earlier custom headers.
	 */
	private Map<String, List<String>> getRequestHeaders(RequestProperties requestProperties) {
		Map<String, List<String>> customHeaders = new HashMap<>();
		if (requestProperties != null) {
			if (requestProperties.objectId != null) {
				customHeaders.put("X-EcmSdrObjectId", Collections.singletonList(encodeUTF8(requestProperties.objectId)));
			}
			if (requestProperties.createdBy != null ) {
				customHeaders.put("X-EcmSdrCreatedBy", Collections.singletonList(encodeUTF8(requestProperties.createdBy)));
			}
			if (requestProperties.creationDate != null ) {
				customHeaders.put("X-EcmSdrCreationDate", Collections.singletonList(encodeUTF8(requestProperties.creationDate)));
			}
			if (requestProperties.lastModificationDate != null ) {
				customHeaders.put("X-EcmSdrLastModDate", Collections.singletonList(encodeUTF8(requestProperties.lastModificationDate)));
			}
			if (requestProperties.lastModifier != null ) {
				customHeaders.put("X-EcmSdrLastModifier", Collections.singletonList(encodeUTF8(requestProperties.lastModifier)));
			}
			if (requestProperties.owner != null ) {
				customHeaders.put("X-EcmSdrOwner", Collections.singletonList(encodeUTF8(requestProperties.owner)));
			}
		}
		return customHeaders;
	}
	
	/**
	 * The five fixed headers get keys ending in 0 to 4, e.g. prefix plus 0 maps to
	 * "X-EcmSdrAccount:" plus the encoded account. The standard provider sends them on every
	 * binding request alongside the per-request headers; cookies are kept across requests.
	 */
	private void fillSessionParams(Map<String, String> parameters, String targetUrl) {
		int count = 0;
		parameters.put(SessionParameter.BROWSER_URL, targetUrl);
		parameters.put(SessionParameter.BINDING_TYPE, BindingType.BROWSER.value());
		parameters.put(SessionParameter.COOKIES, String.valueOf(true));
		parameters.put(SessionParameter.AUTHENTICATION_PROVIDER_CLASS, SimpleDrAuthProvider.class.getName());
		parameters.put(SESSION_PARAM_HEADER + String.valueOf(count++), "X-EcmSdrAccount" + ":" + encodeUTF8(targetAccount));
		parameters.put(SESSION_PARAM_HEADER + String.valueOf(count++), "X-EcmSdrTenant" + ":" + encodeUTF8(tenantId));
		parameters.put(SESSION_PARAM_HEADER + String.valueOf(count++), "X-EcmSdrToken" + ":" + encodeUTF8(token));
		parameters.put(SESSION_PARAM_HEADER + String.valueOf(count++), "X-EcmSdrTokenVerify" + ":" + encodeUTF8(sourceUrl));
		parameters.put(SESSION_PARAM_HEADER + String.valueOf(count++), "X-EcmSdrUniqueRepoName" + ":" + encodeUTF8(repoName));
	}

	/**
	 * Form-URL-encodes a value as UTF-8, e.g. "a b@c" becomes "a+b%40c"; an encoding failure is
	 * logged and rethrown as a CMIS runtime exception.
	 */
	public static String encodeUTF8(String message) {

		try {
			return URLEncoder.encode(message, "UTF-8");
		} catch (UnsupportedEncodingException e) {

			AbstractTracer.logError(LOG,
					"Could not encode input" + message, e, null, null);
			throw Tracer.createCmisRuntimeException(
					"Could not encode input" + message, null, null, e, LOG);
		}

	}

}
