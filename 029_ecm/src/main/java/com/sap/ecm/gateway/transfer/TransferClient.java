/*
 * Runs one transfer session against a remote CMIS endpoint found under the target's /transfer
 * servlet path. A caller first calls connect, or connectForCreate when it only creates a
 * repository. connect fetches or creates a landscape transfer token, builds a browser binding
 * whose session parameters carry account, tenant, token, verification URL and repository name as
 * fixed headers, and picks the first repository reported. The object, navigation, ACL and
 * versioning wrappers then all act on that repository id, and create and update calls first split
 * the properties into plain CMIS properties and extra headers, which they push into the shared
 * auth provider. ping and createRepositoryRemote skip CMIS and send plain REST requests that use
 * the same header names.
 */
package com.sap.ecm.gateway.transfer;

import com.google.gson.Gson;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.mongo.repository.SystemDao;
import com.sap.ecm.gateway.restadmin.impl.RestHttpClient;
import com.sap.ecm.server.internal.AbstractTracer;
import com.sap.ecm.server.internal.EcmInternalException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.chemistry.opencmis.client.bindings.CmisBindingFactory;
import org.apache.chemistry.opencmis.client.bindings.spi.StandardAuthenticationProvider;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.data.Acl;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ExtensionsData;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderList;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.RepositoryInfo;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinitionContainer;
import org.apache.chemistry.opencmis.commons.enums.AclPropagation;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.spi.AclService;
import org.apache.chemistry.opencmis.commons.spi.BindingsObjectFactory;
import org.apache.chemistry.opencmis.commons.spi.CmisBinding;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.chemistry.opencmis.commons.spi.NavigationService;
import org.apache.chemistry.opencmis.commons.spi.ObjectService;
import org.apache.chemistry.opencmis.commons.spi.RepositoryService;
import org.apache.chemistry.opencmis.commons.spi.VersioningService;
import org.apache.log4j.Logger;

public class TransferClient {
    public static Logger LOG = Logger.getLogger(TransferClient.class);

    /**
     * Prefix that OpenCMIS reads as a numbered fixed HTTP header; fillSessionParams appends 0 to 4
     * to it.
     */
    private static final String SESSION_PARAM_HEADER = "org.apache.chemistry.opencmis.binding.header.";
    /**
     * Property filter "*" asks for all properties in getObject, getObjectByPath, getChildren and
     * getLatestVersion.
     */
    private static final String GET_FILTER = "*";

    private String sourceUrl;
    private String targetUrl;
    /**
     * Set only by the five-argument connect; the service fields below stay null until then, so
     * each CMIS wrapper needs connect to have run first.
     */
    private CmisBinding binding;
    private BindingsObjectFactory objectFactory;
    private RepositoryService repoService;
    private ObjectService objectService;
    private NavigationService navigationService;
    private AclService aclService;
    private VersioningService versioningService;
    /**
     * Id of the first repository returned by the target; every object, navigation, ACL and
     * versioning wrapper passes it as the repository argument.
     */
    private String repoId;
    /**
     * Provider instance that the binding created from the class name set in fillSessionParams; its
     * custom headers stay in place until the next setCustomRequestHeaders, so calls that set none,
     * such as moveObject, applyAcl or getLatestVersion, send whatever the last create or update
     * call installed.
     */
    private TransferAuthProvider authProvider;
    private String targetAccount;
    private String repoName;
    private String tenantId;
    /**
     * Fetched by getToken in ping, connect and connectForCreate, then sent URL-encoded as the
     * token header.
     */
    private String token;


    /**
     * Gson target for the body of a successful create call; only repositoryId is read.
     */
    public static class RepoCreateReponse {
        public String repositoryId;
    }

    public static class RepoCreateErrorReponse {
        public String error;
    }


    /**
     * Instantiated by the binding factory from its class name, so it relies on the implicit public
     * no-argument constructor.
     */
    public static class TransferAuthProvider extends StandardAuthenticationProvider {
        private static final long serialVersionUID = 1L;
        private Map<String, List<String>> customHeaders;

        /**
         * Replaces the previous map rather than merging into it; passing null turns the extra
         * headers off.
         */
        public void setCustomRequestHeaders(final Map<String, List<String>> httpHeaders) {
            customHeaders = httpHeaders;
        }

        // Merges the per-request transfer headers into the standard ones
        @Override
        public Map<String, List<String>> getHTTPHeaders(final String url) {
            final Map<String, List<String>> httpHeaders = super.getHTTPHeaders(url);
            if (customHeaders != null) {
                // putAll lets a custom header override a standard header of the same name.
                httpHeaders.putAll(customHeaders);
            }
            return httpHeaders;
        }

        /**
         * Builds a new verifier on each call.
         */
        public HostnameVerifier getHostnameVerifier() {
            return new TransferHostnameVerifier();
        }
    }


    public static class TransferHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostName, SSLSession session) {
            LOG.debug("Verifying hostname for transfer, host is: " + hostName);
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostName, session);
        }
    }

    public static class RequestProperties {
        public String objectId;
        public String creationDate;
        public String createdBy;
        public String lastModificationDate;
        public String lastModifier;
        public String owner;
    }


    /**
     * Each call builds a new instance with all fields null, so nothing works until connect or
     * connectForCreate has run.
     */
    public static TransferClient getInstance() {
        return new TransferClient();
    }

    private TransferClient() {

    }


    /**
     * Sends a GET to target/transfer/ping with the account header fixed to "ping". A status other
     * than 200, or an IOException, becomes an EcmInternalException. The sourceUrl and targetUrl
     * parameters shadow the fields, which stay unchanged, but the fetched token is stored in the
     * token field.
     */
    public void ping(String sourceUrl, String targetUrl) throws EcmInternalException {
        // A GET carries no body.
        String jsonBody = null;
        String url = targetUrl + TransferConstants.TRANSFER_SERVLET_PATH + "/ping";
        token = getToken();
        RestHttpClient http = new RestHttpClient(url, false);
        try {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put(TransferConstants.TRANSFER_ACCOUNT, encodeUTF8("ping"));
            if (token != null)
                headers.put(TransferConstants.TRANSFER_TOKEN_HEADER, encodeUTF8(token));
            if (sourceUrl != null)
                headers.put(TransferConstants.TRANSFER_TOKEN_VERIFICATION_URL, encodeUTF8(sourceUrl));

            http.doRequest(RestHttpClient.Method.GET, jsonBody, headers);
            int httpStatusCode = http.getHttpStatus();
            if (httpStatusCode != 200) {
                String msg = "Ping failed. URL: " + url + ", status code: " + httpStatusCode + ", message: " + http.getErrorMessage();
                Tracer.logError(LOG, msg, null, null, null);
                throw new EcmInternalException(msg);
            }
        } catch (final IOException ex) {
            String msg = "Ping failed. URL: " + url + ", message: " + http.getErrorMessage();
            Tracer.logError(LOG, msg, ex, null, null);
            throw new EcmInternalException(msg, ex);
        }
    }


    /**
     * Sets only what createRepositoryRemote needs: account, target URL and token. No binding is
     * built, so the CMIS wrappers remain unusable, and tenantId and sourceUrl keep their earlier
     * values; while they are null, their headers are left out of the create request.
     */
    public void connectForCreate(final String account, final String targetUrl) throws EcmInternalException {
        this.targetAccount = account;
        this.targetUrl = targetUrl;
        token = getToken();
    }


    /**
     * Fields and token must be set before createBrowserBinding, because fillSessionParams encodes
     * them into headers. URLEncoder throws on null, so account, tenantId, sourceUrl, repoName and
     * the token must all be non-null.
     */
    public void connect(final String sourceUrl, final String targetUrl, final String account, final String tenantId, final String repoName) throws EcmInternalException {
        this.sourceUrl = sourceUrl;
        this.targetUrl = targetUrl;
        this.repoName = repoName;
        this.tenantId = tenantId;
        this.targetAccount = account;
        final String url = targetUrl + TransferConstants.TRANSFER_SERVLET_PATH + "/json";
        token = getToken();
        binding = createBrowserBinding(url);
        objectFactory = binding.getObjectFactory();
        repoService = binding.getRepositoryService();
        objectService = binding.getObjectService();
        navigationService = binding.getNavigationService();
        aclService = binding.getAclService();
        versioningService = binding.getVersioningService();
        // If several repositories come back, the first is chosen. A null or empty list throws
        // CmisObjectNotFoundException after the binding and services are already assigned.
        final List<RepositoryInfo> allRepos = repoService.getRepositoryInfos(null);
        if (allRepos != null && !allRepos.isEmpty()) {
            final RepositoryInfo repoInfo = allRepos.get(0);
            repoId = repoInfo.getId();
            return;
        }
        throw new CmisObjectNotFoundException("No repositories found. ");
    }


    public String getRepositoryId() {
        return repoId;
    }


    public void connect(final TransferJob job, final String repoName) throws EcmInternalException {
        connect(job.getSourceUrl(), job.getTargetUrl(), job.getTargetAccount(), job.getTargetTenant(), repoName);
    }


    public ObjectData getObject(final String objectId) {
        // Requests allowable actions, relationships in both directions, policy ids and the ACL,
        // with no rendition filter.
        return objectService.getObject(repoId, objectId, GET_FILTER, Boolean.TRUE, IncludeRelationships.BOTH, null, Boolean.TRUE, Boolean.TRUE, null);
    }


    public ObjectData getObjectByPath(final String path) {
        return objectService.getObjectByPath(repoId, path, GET_FILTER, Boolean.TRUE, IncludeRelationships.BOTH, null, Boolean.TRUE, Boolean.TRUE, null);
    }


    public ObjectInFolderList getChildren(final String folderId, final BigInteger maxItems) {
        // Skip count is fixed at 0, so only the first maxItems children come back and there is no
        // paging; allowable actions and path segments are not requested.
        return navigationService.getChildren(repoId, folderId, GET_FILTER, null, false, null, null, false, maxItems, BigInteger.valueOf(0), null);
    }


    public void createDocument(final String parentId, final Properties properties, final ContentStream contentStream, final VersioningState versioningState, final Acl addAces, final Acl removeAces) {
        // The separator splits the input into ordinary CMIS properties and a header map. The
        // headers must be installed on the shared provider before the CMIS call so that they go
        // out with this request.
        final TransferPropertySeparator propertySeparator = TransferPropertySeparator.findPropertiesForCreate(properties);
        authProvider.setCustomRequestHeaders(propertySeparator.getHeaders());
        objectService.createDocument(repoId, propertySeparator.getNormalProperties(), parentId, contentStream, versioningState, null, addAces, removeAces, null);
    }


    public void createFolder(final Properties properties, final String parentId, final Acl addAces, final Acl removeAces) {
        final TransferPropertySeparator propertySeparator = TransferPropertySeparator.findPropertiesForCreate(properties);
        authProvider.setCustomRequestHeaders(propertySeparator.getHeaders());
        objectService.createFolder(repoId, propertySeparator.getNormalProperties(), parentId, null, addAces, removeAces, null);
    }


    /**
     * Only the difference between old and new properties is sent.
     */
    public void updateProperties(final String objectId, final Properties oldProperties, final Properties newProperties) {
        final Holder<String> objectIdHolder = new Holder<String>(objectId);
        final TransferPropertySeparator properties = TransferPropertySeparator.findPropertiesForUpdate(oldProperties, newProperties);
        // If no ordinary property changed, no request is made, even when the header part is
        // non-empty, and the provider keeps its previous headers.
        if (properties.getNormalProperties().getPropertyList().isEmpty()) {
            return;
        }
        authProvider.setCustomRequestHeaders(properties.getHeaders());
        objectService.updateProperties(repoId, objectIdHolder, null, properties.getNormalProperties(), null);
    }


    /**
     * A null stream deletes the content. Otherwise setContentStream with overwrite TRUE replaces
     * any existing content. Headers come from the full property set, as for a create.
     */
    public void setOrDeleteContentStream(final String objectId, final Properties properties, final ContentStream contentStream) {
        final Holder<String> objectIdHolder = new Holder<String>(objectId);
        final TransferPropertySeparator propertySeparator = TransferPropertySeparator.findPropertiesForCreate(properties);
        authProvider.setCustomRequestHeaders(propertySeparator.getHeaders());
        if (contentStream != null) {
            objectService.setContentStream(repoId, objectIdHolder, Boolean.TRUE, null, contentStream, null);
        } else {
            objectService.deleteContentStream(repoId, objectIdHolder, null, null);
        }
    }


    public void moveObject(final String objectId, final String oldParentId, final String newParentId) {
        final Holder<String> objectIdHolder = new Holder<String>(objectId);
        // CMIS takes the target folder before the source folder, hence newParentId and then
        // oldParentId.
        objectService.moveObject(repoId, objectIdHolder, newParentId, oldParentId, null);
    }


    public void deleteObject(final String objectId, final Boolean allVersions) {
        objectService.deleteObject(repoId, objectId, allVersions, null);
    }


    public void applyAcl(final String objectId, final Acl addAces, final Acl removeAces) {
        // OBJECTONLY applies the ACEs to this object without propagating them to its children.
        aclService.applyAcl(repoId, objectId, addAces, removeAces, AclPropagation.OBJECTONLY, null);
    }


    public List<ObjectData> getAllVersions(final String objectId, final String versionSeriesId) {
        // versionSeriesId is sent twice: as the CMIS argument and, through the separator, as a
        // header.
        final Map<String, List<String>> headerMap = TransferPropertySeparator.findHeadersForVersioning(versionSeriesId);
        authProvider.setCustomRequestHeaders(headerMap);
        return  versioningService.getAllVersions(repoId, objectId, versionSeriesId, null, false, null);
    }


    public ObjectData getLatestVersion(final String objectId, final String versionSeriesId) {
        // major=false returns the latest version, whether major or minor; the ACL is included,
        // while relationships and allowable actions are not.
        return versioningService.getObjectOfLatestVersion(repoId, objectId, versionSeriesId, false, GET_FILTER, false, IncludeRelationships.NONE, null, null, true, null);
    }


    /**
     * The holder goes in with the document id and comes back with the private working copy id,
     * which cancelCheckOut and checkIn expect. Whether content was copied is ignored.
     */
    public String checkOut(final String objectId) {
        final Holder<String> objectIdHolder = new Holder<String>(objectId);
        final Holder<Boolean> contentCopiedHolder = new Holder<Boolean>();
        versioningService.checkOut(repoId, objectIdHolder, null, contentCopiedHolder);
        final String pwcObjectId = objectIdHolder.getValue();
        return pwcObjectId;
    }


    public void cancelCheckOut(final String pwcObjectId) {
        versioningService.cancelCheckOut(repoId, pwcObjectId, null);
    }


    /**
     * The major flag, policies and ACEs are left null, and only changed properties go in the
     * request.
     */
    public void checkIn(final String objectId, final Properties oldProperties, final Properties newProperties, final ContentStream contentStream, final String checkInComment) {
        final Holder<String> objectIdHolder = new Holder<String>(objectId);
        final TransferPropertySeparator propertySeparator = TransferPropertySeparator.findPropertiesForUpdate(oldProperties, newProperties);
        authProvider.setCustomRequestHeaders(propertySeparator.getHeaders());
        versioningService.checkIn(repoId, objectIdHolder, null, propertySeparator.getNormalProperties(), contentStream, checkInComment, null, null, null, null);
    }


    /**
     * Reads the local repository config under the master admin context and turns it into a create
     * request for targetAccount; connect or connectForCreate must run first so that targetUrl and
     * the token are set.
     */
    public String createRepo(final String repositoryId) throws EcmInternalException {
        final EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        final RepositoryConfigEntryMongo configEntry = SystemDao.getInstance().getConfigEntry(repositoryId, context);
        final TransferRepositoryCreateInfo createInfo = TransferRepositoryCreateInfo.fromConfigEntry(configEntry, targetAccount);
        return createRepositoryRemote(createInfo);
    }


    /**
     * POSTs the JSON body to target/transfer/create. Only status 201 counts as success, and the
     * new id is read from the JSON response. Account, tenant, token and verification headers are
     * each added only when the field is non-null.
     */
    public String createRepositoryRemote(final TransferRepositoryCreateInfo createInfo) throws EcmInternalException {
        final String jsonBody = createInfo.toJson();
        final String url = targetUrl + TransferConstants.TRANSFER_SERVLET_PATH + "/create";
        RestHttpClient http = new RestHttpClient(url, false);
        try {
            Map<String, String> headers = new HashMap<String, String>();
            if (targetAccount != null)
                headers.put(TransferConstants.TRANSFER_ACCOUNT, encodeUTF8(targetAccount));
            if (tenantId != null)
                headers.put(TransferConstants.TRANSFER_TENANT, encodeUTF8(tenantId));
            if (token != null)
                headers.put(TransferConstants.TRANSFER_TOKEN_HEADER, encodeUTF8(token));
            if (sourceUrl != null)
                headers.put(TransferConstants.TRANSFER_TOKEN_VERIFICATION_URL, encodeUTF8(sourceUrl));

            String response = http.doRequest(RestHttpClient.Method.POST, jsonBody, headers);
            int httpStatusCode = http.getHttpStatus();
            if (httpStatusCode != 201) {
                String msg = "Repository creation failed on remote side. Status code: " + httpStatusCode + ", message: " + http.getErrorMessage();
                Tracer.logError(LOG, msg, null, createInfo.repositoryId, null);
                throw new EcmInternalException(msg);
            }
            final Gson gson = new Gson();
            final RepoCreateReponse responseInfo = gson.fromJson(response, RepoCreateReponse.class);
            // If the response JSON lacks repositoryId, Gson leaves the field null and null is
            // returned.
            return responseInfo.repositoryId;
        } catch (final IOException ex) {
            String msg = "Repository creation failed on remote side: " + http.getErrorMessage();
            Tracer.logError(LOG, msg, ex, createInfo.repositoryId, null);
            throw new EcmInternalException(msg, ex);
        }
    }


    /**
     * Uses the passed repositoryId, not repoId.
     */
    public void createType(final String repositoryId, final TypeDefinition type) {
        final ExtensionsData extension = null;
        repoService.createType(repositoryId, type, extension);
    }


    public TypeDefinition getTypeDefinition(final String repositoryId, final String typeId) {
        return repoService.getTypeDefinition(repositoryId, typeId, null);
    }


    public List<TypeDefinitionContainer> getTypeDescendants(final String repositoryId, final String typeId) {
        // Leaves depth unset and includes property definitions.
        return repoService.getTypeDescendants(repositoryId, typeId, null, true, null);
    }


    /**
     * Uses the first stored landscape token. If none exists, a new one is created through
     * TransferTokenManager, so the first transfer in a landscape creates the token as a side
     * effect.
     */
    private String getToken() {
        final EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        List<TransferToken> tokens = TransferTokenManager.getToken(null, context);
        TransferToken token = null;
        if (tokens == null || tokens.isEmpty()) {
            final String msg = "No token configured for this landscape, creating a new one";
            LOG.debug(msg);
            token = TransferTokenManager.createNewToken(context);
        } else {
            token = tokens.get(0);
        }
        return token.getToken();
    }


    private CmisBinding createBrowserBinding(final String targetUrl) {
        final Map<String, String> sessionParams = new HashMap<String, String>();
        fillSessionParams(sessionParams, targetUrl);
        LOG.debug("Creating connection to CMIS transfer target: " + targetUrl);
        CmisBindingFactory factory = CmisBindingFactory.newInstance();
        // fillSessionParams has already put URL, binding type, cookies, provider class and the
        // five headers into sessionParams.
        CmisBinding binding = factory.createCmisBrowserBinding(sessionParams);
        LOG.debug("Connection to ECM transfer target created, session-id: " + binding.getSessionId());
        // The cast holds because fillSessionParams names TransferAuthProvider as the provider
        // class. authProvider must be set here before any create or update call uses it.
        authProvider = (TransferAuthProvider)binding.getAuthenticationProvider();
        return binding;
    }


    private void fillSessionParams(final Map<String, String> parameters, final String targetUrl) {
        // Header indexes run 0 to 4 in the order account, tenant, token, verification URL and
        // repository name; each entry is "name:encodedValue".
        int count = 0;
        parameters.put(SessionParameter.BROWSER_URL, targetUrl);
        parameters.put(SessionParameter.BINDING_TYPE, BindingType.BROWSER.value());
        parameters.put(SessionParameter.COOKIES, String.valueOf(true));
        parameters.put(SessionParameter.AUTHENTICATION_PROVIDER_CLASS, TransferAuthProvider.class.getName());
        parameters.put(SESSION_PARAM_HEADER + String.valueOf(count++), TransferConstants.TRANSFER_ACCOUNT + ":" + encodeUTF8(targetAccount));
        parameters.put(SESSION_PARAM_HEADER + String.valueOf(count++), TransferConstants.TRANSFER_TENANT + ":" + encodeUTF8(tenantId));
        parameters.put(SESSION_PARAM_HEADER + String.valueOf(count++), TransferConstants.TRANSFER_TOKEN_HEADER + ":" + encodeUTF8(token));
        parameters.put(SESSION_PARAM_HEADER + String.valueOf(count++), TransferConstants.TRANSFER_TOKEN_VERIFICATION_URL + ":" + encodeUTF8(sourceUrl));
        parameters.put(SESSION_PARAM_HEADER + String.valueOf(count++), TransferConstants.TRANSFER_UNIQUE_REPO_NAME + ":" + encodeUTF8(repoName));
    }


    /**
     * Form-encodes the text, so a space becomes + and "a b/c" becomes "a+b%2Fc". Every JVM must
     * support UTF-8, so the catch is not reached in practice; a null message throws
     * NullPointerException.
     */
    public static String encodeUTF8(final String message) {
        try {
            return URLEncoder.encode(message, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            AbstractTracer.logError(LOG, "Could not encode input" +message, e, null, null);
            throw Tracer.createCmisRuntimeException("Could not encode input" +message, null, null, e, LOG);
        }
    }
}
