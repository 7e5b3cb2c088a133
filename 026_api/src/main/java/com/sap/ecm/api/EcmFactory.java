/*
 * Opens OpenCMIS browser-binding sessions and administers repositories over plain HTTP; every
 * member is static. openSession takes the server URL, user and tenant from a SessionLookup and
 * puts the ECM values into the session parameters. It then fetches the repository list and sets
 * the first entry's id before createSession. Administration goes through send, which derives the
 * admin URL from the browser URL, sets the ECM headers, optionally writes a JSON body and returns
 * status and trimmed answer as a Response. The create and delete methods map that status and
 * answer prefix to exceptions.
 */
package com.sap.ecm.api;

import com.sap.ecm.api.auth.EcmAuthenticationProvider;
import com.sap.ecm.api.internal.SessionLookup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.Repository;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.api.SessionFactory;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;
import org.apache.chemistry.opencmis.commons.impl.json.parser.JSONParser;
import org.apache.log4j.Logger;

/**
 * Opens OpenCMIS sessions to the document server and creates and deletes its repositories. The
 * server URL, user and tenant come from {@link SessionLookup}; the repository's unique name, key,
 * user, tenant and additional principals travel as the headers of {@link EcmAuthenticationProvider}.
 * Repositories are administered at the server's repository admin servlet, which sits next to the
 * browser binding: {@code .../n/json} → {@code .../n/repositories/<uniqueName>}.
 */
public final class EcmFactory {

    /**
     * Used only to log each admin request's method, URL, status and answer at debug level.
     */
    private static final Logger log = Logger.getLogger(EcmFactory.class);

    private static final String REPOSITORY_ADMIN_PATH = "repositories";

    /**
     * Prefixes of the server's error answer, matched with startsWith. A 409 or 403 without its
     * prefix ends as a plain ServiceException.
     */
    private static final String CODE_ALREADY_EXISTS = "Error code 002";
    private static final String CODE_NOT_EMPTY = "Error code 003";

    // list encoding of the server (EcmUtils.encodeList): items joined by ' ', in an item ' ' is
    // written "+&" and '+' is written "++"
    private static final char LIST_SEPARATOR = ' ';
    private static final char LIST_REPLACEMENT = '&';
    private static final char LIST_ESCAPE = '+';

    private EcmFactory() {
    }

    /**
     * Every connect variant passes null for tenant and user, so only destination, properties and
     * principals vary. Nulls reach SessionLookup unchanged.
     */
    public static Session connect(String uniqueName, String key, String destination) throws ServiceException {
        return openSession(uniqueName, key, destination, null, null, null, null);
    }

    public static Session connect(String uniqueName, String key, String destination,
            Map<String, String> openCmisProperties) throws ServiceException {
        return openSession(uniqueName, key, destination, null, null, openCmisProperties, null);
    }

    public static Session connect(String uniqueName, String key, String destination,
            Map<String, String> openCmisProperties, List<String> additionalPrincipals) throws ServiceException {
        return openSession(uniqueName, key, destination, null, null, openCmisProperties, additionalPrincipals);
    }

    /**
     * The connectForUser variants pass no tenant; this one also passes no destination.
     */
    public static Session connectForUser(String uniqueName, String key, String user) throws ServiceException {
        return openSession(uniqueName, key, null, null, user, null, null);
    }

    public static Session connectForUser(String uniqueName, String key, String destination, String user)
            throws ServiceException {
        return openSession(uniqueName, key, destination, null, user, null, null);
    }

    public static Session connectForUser(String uniqueName, String key, String destination, String user,
            Map<String, String> openCmisProperties) throws ServiceException {
        return openSession(uniqueName, key, destination, null, user, openCmisProperties, null);
    }

    public static Session connectForUser(String uniqueName, String key, String destination, String user,
            Map<String, String> openCmisProperties, List<String> additionalPrincipals) throws ServiceException {
        return openSession(uniqueName, key, destination, null, user, openCmisProperties, additionalPrincipals);
    }

    /**
     * The connectForTenant variants pass no destination; tenant and user both go to SessionLookup,
     * and what it resolves is sent.
     */
    public static Session connectForTenant(String uniqueName, String key, String tenantId, String user)
            throws ServiceException {
        return openSession(uniqueName, key, null, tenantId, user, null, null);
    }

    public static Session connectForTenant(String uniqueName, String key, String tenantId, String user,
            Map<String, String> openCmisProperties) throws ServiceException {
        return openSession(uniqueName, key, null, tenantId, user, openCmisProperties, null);
    }

    public static Session connectForTenant(String uniqueName, String key, String tenantId, String user,
            Map<String, String> openCmisProperties, List<String> additionalPrincipals) throws ServiceException {
        return openSession(uniqueName, key, null, tenantId, user, openCmisProperties, additionalPrincipals);
    }

    /**
     * Creates the repository and returns its id.
     */
    public static String createRepository(RepositoryOptions options, String destination) throws ServiceException,
            RepositoryAlreadyExistsException {
        // Key and appId are always written, visibility only when set, as its value such as
        // "accountpublic".
        JSONObject json = new JSONObject();
        json.put("key", options.getRepositoryKey());
        if (options.getVisibility() != null) {
            json.put("visibility", options.getVisibility().getValue());
        }
        json.put("appId", options.getApplicationId());
        // Only the destination reaches the lookup. Its user is sent, but no tenant header, because
        // tenantId is null.
        SessionLookup lookup = lookup(destination, null, null);
        // The empty suffix sends the request to .../repositories/<uniqueName> itself, with the
        // repository key as a header.
        Response response = send("PUT", lookup, options.getUniqueName(), "", options.getRepositoryKey(), null,
                json.toJSONString());
        // Only 201 counts as created; a 200 falls through to the generic failure. A missing
        // repositoryId returns null. A body that is not a JSON object becomes a ServiceException
        // carrying the body.
        if (response.status == HttpURLConnection.HTTP_CREATED) {
            try {
                JSONObject created = (JSONObject) new JSONParser().parse(response.body);
                return (String) created.get("repositoryId");
            } catch (Exception e) {
                throw new ServiceException("Unexpected answer of the document service: " + response.body, e);
            }
        }
        // The body is never null here, since Response keeps an empty string when the server sends
        // none.
        if (response.status == HttpURLConnection.HTTP_CONFLICT && response.body.startsWith(CODE_ALREADY_EXISTS)) {
            throw new RepositoryAlreadyExistsException(response.body);
        }
        throw response.failure("Could not create repository " + options.getUniqueName());
    }

    public static void deleteRepository(String uniqueName, String repositoryKey) throws ServiceException,
            RepositoryNotEmptyException {
        deleteRepository(uniqueName, repositoryKey, null);
    }

    public static void deleteRepository(String uniqueName, String repositoryKey, String destination)
            throws ServiceException, RepositoryNotEmptyException {
        // Plain delete without suffix or tenant header; unlike the force variants, it can be
        // refused as not empty.
        Response response = send("DELETE", lookup(destination, null, null), uniqueName, "", repositoryKey, null, null);
        // A 403 whose body starts with "Error code 003" means objects remain. Any other 403
        // reaches checkDeleted and becomes a ServiceException.
        if (response.status == HttpURLConnection.HTTP_FORBIDDEN
                && response.body.startsWith(CODE_NOT_EMPTY)) {
            throw new RepositoryNotEmptyException(response.body);
        }
        // Reached for every answer except the not-empty 403, including success.
        response.checkDeleted(uniqueName);
    }

    /**
     * Removes the current tenant from the repository, whatever it holds.
     */
    public static void forceDeleteRepository(String uniqueName, String repositoryKey) throws ServiceException {
        // A null tenant is passed on, so the tenant sent is the one SessionLookup resolves.
        forceDeleteRepositoryForTenant(uniqueName, repositoryKey, null);
    }

    /**
     * Removes the repository with the content of all its tenants.
     */
    public static void forceDeleteRepositoryForAllTenants(String uniqueName, String repositoryKey)
            throws ServiceException {
        // Uses an all-null lookup, the suffix /force/full and no tenant header. The per-tenant
        // variant uses /force with the lookup's tenant.
        send("DELETE", lookup(null, null, null), uniqueName, "/force/full", repositoryKey, null, null)
                .checkDeleted(uniqueName);
    }

    /**
     * Removes the given tenant from the repository, whatever it holds.
     */
    public static void forceDeleteRepositoryForTenant(String uniqueName, String repositoryKey, String tenantId)
            throws ServiceException {
        // The header carries lookup.getTenantId(), not the argument itself. A null argument
        // therefore still sends whatever tenant the lookup resolves, and sends nothing if that is
        // null or empty.
        SessionLookup lookup = lookup(null, tenantId, null);
        send("DELETE", lookup, uniqueName, "/force", repositoryKey, lookup.getTenantId(), null)
                .checkDeleted(uniqueName);
    }

    private static Session openSession(String uniqueName, String key, String destination, String tenantId,
            String user, Map<String, String> openCmisProperties, List<String> additionalPrincipals)
            throws ServiceException {
        // The lookup supplies the browser URL and the user and tenant that are sent; these
        // arguments are not sent directly.
        SessionLookup lookup = lookup(destination, tenantId, user);
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(SessionParameter.BINDING_TYPE, BindingType.BROWSER.value());
        parameters.put(SessionParameter.BROWSER_URL, lookup.getEcmServerUrl());
        // OpenCMIS instantiates this class for the session; the ECM values below are stored under
        // its header names.
        parameters.put(SessionParameter.AUTHENTICATION_PROVIDER_CLASS, EcmAuthenticationProvider.class.getName());
        // putIfSet drops null and empty values, so an empty key yields no entry rather than an
        // empty one.
        putIfSet(parameters, EcmAuthenticationProvider.HTTPHEADER_X_ECMREPUNIQUENAME, uniqueName);
        putIfSet(parameters, EcmAuthenticationProvider.HTTPHEADER_X_ECMREPKEY, key);
        putIfSet(parameters, EcmAuthenticationProvider.HTTPHEADER_X_ECM_USER, lookup.getUser());
        putIfSet(parameters, EcmAuthenticationProvider.HTTPHEADER_SAP_TENANT_ID, lookup.getTenantId());
        // Several principals are packed into one value by encodeList; a null or empty list adds
        // nothing.
        if (additionalPrincipals != null && !additionalPrincipals.isEmpty()) {
            parameters.put(EcmAuthenticationProvider.HTTPHEADER_X_ECM_ADDITIONAL_PRINCIPALS,
                    encodeList(additionalPrincipals));
        }
        // putAll runs after the entries above, so caller properties override them, binding type
        // and URL included. Only the repository id set below wins over the caller.
        if (openCmisProperties != null) {
            parameters.putAll(openCmisProperties);
        }

        // the server answers with the one repository named in the header
        SessionFactory sessionFactory = SessionLookup.getOpenCmisSessionFactory();
        // CmisObjectNotFoundException is unchecked, so it leaves openSession without being
        // declared.
        List<Repository> repositories = sessionFactory.getRepositories(parameters);
        if (repositories.isEmpty()) {
            throw new CmisObjectNotFoundException("Repository " + uniqueName + " not found");
        }
        parameters.put(SessionParameter.REPOSITORY_ID, repositories.get(0).getId());
        return sessionFactory.createSession(parameters);
    }

    /**
     * Rewraps the internal ServiceException as the public one, keeping message and cause.
     */
    private static SessionLookup lookup(String destination, String tenantId, String user) throws ServiceException {
        try {
            return new SessionLookup(destination, tenantId, user);
        } catch (com.sap.ecm.api.internal.ServiceException e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }

    private static void putIfSet(Map<String, String> parameters, String name, String value) {
        if (value != null && !value.isEmpty()) {
            parameters.put(name, value);
        }
    }

    /**
     * Example: ["a b", "c+d"] gives "a+&b c++d". The space inside the first item becomes "+&", the
     * plus in the second becomes "++", and one space joins the items. An empty list gives "".
     */
    static String encodeList(List<String> items) {
        StringBuilder result = new StringBuilder();
        for (String item : items) {
            if (result.length() > 0) {
                result.append(LIST_SEPARATOR);
            }
            for (char c : item.toCharArray()) {
                // Escaping '+' itself keeps the encoding unambiguous: every '+' written is
                // followed by '+' or '&', so "++" stands for '+' and "+&" for a space.
                if (c == LIST_ESCAPE) {
                    result.append(LIST_ESCAPE).append(LIST_ESCAPE);
                } else if (c == LIST_SEPARATOR) {
                    result.append(LIST_ESCAPE).append(LIST_REPLACEMENT);
                } else {
                    result.append(c);
                }
            }
        }
        return result.toString();
    }

    /**
     * Sends one request to the repository admin servlet with the ECM headers of the lookup.
     */
    private static Response send(String method, SessionLookup lookup, String uniqueName, String suffix, String key,
            String tenantId, String body) throws ServiceException {
        // A trailing slash is dropped so that lastIndexOf finds the slash before the last segment,
        // not the trailing one.
        String browserUrl = lookup.getEcmServerUrl();
        if (browserUrl.endsWith("/")) {
            browserUrl = browserUrl.substring(0, browserUrl.length() - 1);
        }
        String url = browserUrl.substring(0, browserUrl.lastIndexOf('/') + 1) + REPOSITORY_ADMIN_PATH + "/"
                + EcmAuthenticationProvider.encodeUTF8(uniqueName).replace("+", "%20") + suffix;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            // Unique name, key and user go through encodeUTF8, while the tenant id is sent as it
            // is; setHeader skips null or empty values.
            setHeader(connection, EcmAuthenticationProvider.HTTPHEADER_X_ECMREPUNIQUENAME, uniqueName, true);
            setHeader(connection, EcmAuthenticationProvider.HTTPHEADER_X_ECMREPKEY, key, true);
            setHeader(connection, EcmAuthenticationProvider.HTTPHEADER_X_ECM_USER, lookup.getUser(), true);
            setHeader(connection, EcmAuthenticationProvider.HTTPHEADER_SAP_TENANT_ID, tenantId, false);
            // Only createRepository sends a body. setDoOutput must precede getOutputStream, and
            // the stream is closed even if the write fails.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
            }
            // HTTP error statuses come back as a number here, not as an exception.
            int status = connection.getResponseCode();
            // Below 400 the answer is read from the input stream, otherwise from the error stream.
            // The error stream can be null, and then the body stays empty.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = "";
            if (in != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[4096];
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // Decoded as UTF-8 and trimmed, so leading whitespace cannot defeat the error-code
                // prefix checks.
                text = new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
            }
            log.debug(method + " " + url + " answered " + status + ": " + text);
            return new Response(status, text);
        } catch (IOException e) {
            throw new ServiceException("Could not reach the document service at " + url, e);
        }
    }

    private static void setHeader(HttpURLConnection connection, String name, String value, boolean encode) {
        if (value != null && !value.isEmpty()) {
            connection.setRequestProperty(name, encode ? EcmAuthenticationProvider.encodeUTF8(value) : value);
        }
    }

    private static final class Response {
        private final int status;
        private final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }

        /**
         * Example: "Could not delete repository docs: HTTP 500 boom". The exception is returned
         * rather than thrown, so callers write throw.
         */
        ServiceException failure(String message) {
            return new ServiceException(message + ": HTTP " + status + " " + body);
        }

        /**
         * Only 200 counts as deleted. A 404 becomes CmisObjectNotFoundException carrying the body,
         * and any other status, 204 included, becomes a ServiceException.
         */
        void checkDeleted(String uniqueName) throws ServiceException {
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new CmisObjectNotFoundException(body);
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw failure("Could not delete repository " + uniqueName);
            }
        }
    }
}
