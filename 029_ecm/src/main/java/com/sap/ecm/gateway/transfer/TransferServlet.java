/*
 * Serves the HTTP endpoints for repository transfer: a GET either answers a ping with "pong" or
 * reports, by status code alone, whether a token is stored in the master database, and a POST to a
 * path ending in "/create" builds a repository from a JSON body. The create path reads the whole
 * body and decodes it with the request charset, falling back to UTF-8. It then parses the text
 * into TransferRepositoryCreateInfo and checks the required fields and hash profiles. Finally it
 * stores the config locally, or forwards it to the URL that ClusterGroupRepoRedirectionManager
 * returns for the account and unique name. Token checks share a request counter and a window start
 * time on the servlet instance, and they are slowed down once more than ten arrive within one
 * second. Errors are written as a small JSON object with an "error" field.
 */
package com.sap.ecm.gateway.transfer;

import com.google.gson.JsonSyntaxException;
import com.sap.ecm.gateway.api.wrapper.MongoServiceCommandWrapper;
import com.sap.ecm.gateway.clustergrouprepo.ClusterGroupRepoRedirectionManager;
import com.sap.ecm.gateway.commons.api.AdditionalRepositorySettings;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.restadmin.impl.RestHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.log4j.Logger;

public class TransferServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final Logger LOG = Logger.getLogger(TransferServlet.class);

    /**
     * Length in milliseconds of the window in which token checks are counted.
     */
    private static final long COUNT_PERIOD = 1000;
    /**
     * Number of token checks allowed in one window; the eleventh check in a window is the first
     * one delayed.
     */
    private static final int THRESHOLD = 10;
    /**
     * The delay lasts as long as one counting window, so a throttled check resumes after the
     * window in which it arrived.
     */
    private static final long SLEEP_TIME = COUNT_PERIOD;

    /**
     * Initial capacity of the body buffer, 8 * 2 * 1024 = 16384 bytes; the ByteArrayOutputStream
     * grows past it for larger bodies.
     */
    private static final int STREAM_COPY_BUFFER_SIZE = 8 * 2 * 1024;
    private static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * Count of token checks in the current window; it is reset to 1 when a new window starts.
     */
    private AtomicInteger requestCounter = new AtomicInteger(0);
    /**
     * Start of the current counting window in epoch milliseconds; it is set at construction, so
     * the first window begins when the servlet is created.
     */
    private long timeLastRead = 0;

    public TransferServlet() {
        timeLastRead = System.currentTimeMillis();
    }

    /**
     * Answers a ping request, or checks whether the token given as parameter is valid.
     *
     * @param req
     * @param resp
     * @throws ServletException
     * @throws IOException
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        int status;
        // The servlet path selects the operation; any GET path that does not end in "/ping" is
        // treated as a token check.
        if (req.getServletPath().endsWith("/ping")) {
            ping(req, resp);
        } else {
            // answer with 200 if the token is valid - otherwise with 404
            LOG.debug(new StringBuilder("Received http message to check token: ").append(req.getRequestURI()).toString());
            String tokenParameter = req.getParameter("token");
            // An absent or empty token gives 400 without touching the database or the throttle
            // counter.
            if (tokenParameter == null || tokenParameter.length() == 0) {
                LOG.warn("http message to check token contains no parameter 'token");
                status = HttpServletResponse.SC_BAD_REQUEST;
            } else {
                boolean validToken = checkValidToken(tokenParameter);
                if (validToken) {
                    status = HttpServletResponse.SC_OK;
                } else {
                    status = HttpServletResponse.SC_NOT_FOUND;
                }
            }
            resp.setStatus(status);
            // No body is written for a token check; the status code alone carries the result.
            resp.setContentLength(0);
        }
    }

    /**
     * Servlet used to receive posted repository data. As content there are specific settings in JSON format.
     *
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Only paths ending in "/create" are accepted for POST; any other path gets a 404 with a
        // JSON error body.
        if (request.getServletPath().endsWith("/create")) {
            createRepository(request, response);
        } else {
            sendError(response, HttpServletResponse.SC_NOT_FOUND, "invalid servlet path");
        }
    }

    /**
     * Implements the ping command - returns a "pong" answer
     *
     * @param request
     * @param response
     * @throws IOException
     */
    private void ping(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("text/plain");
        response.setCharacterEncoding(DEFAULT_ENCODING);
        Writer writer = response.getWriter();
        writer.write("pong");
        writer.flush();
        // flushBuffer commits the response, so the status, headers and the "pong" body are sent at
        // this point.
        response.flushBuffer();
    }

    /**
     * Implementation of the "createRepository" command to create a repository.
     *
     * @param request
     * @param response
     * @throws IOException
     */
    private void createRepository(HttpServletRequest request, HttpServletResponse response) throws IOException {

        TransferRepositoryCreateInfo info = null;
        try {
            String encoding = readEncodingFromRequest(request);
            byte[] bytes = readBodyFromRequest(request);
            // An empty body is rejected with 400 before any parsing is attempted.
            if (bytes == null || bytes.length == 0) {
                sendError(response, HttpServletResponse.SC_BAD_REQUEST, "No body in request");
                return;
            }
            // If the declared charset name is not supported, this throws an
            // UnsupportedEncodingException, which is an IOException and not a JsonSyntaxException,
            // so it leaves doPost instead of producing a 400.
            String json = new String(bytes, encoding);
            // here at minimum a JSON Syntax exception could be thrown
            info = TransferRepositoryCreateInfo.fromJson(json);
        } catch (JsonSyntaxException parseException) {
            // Gson's parser message is logged at info level and echoed back in the 400 response.
            String message = new StringBuilder("Parsing Exception: ").append(parseException.getMessage()).toString();
            Tracer.logInfo(LOG, message);
            sendError(response, HttpServletResponse.SC_BAD_REQUEST, message);
            return;
        }

        // check parameters
        if (info.account == null) {
            String message = "Parameter account missing.";
            Tracer.logWarning(LOG, message, null);
            sendError(response, HttpServletResponse.SC_BAD_REQUEST, message);
            return;
        }

        // The account and the unique name are both needed below, as the key for the redirect
        // lookup and in the created config entry.
        if (info.repositoryUniqueName == null) {
            String message = "Parameter uniqueName missing.";
            Tracer.logWarning(LOG, message, null);
            sendError(response, HttpServletResponse.SC_BAD_REQUEST, message);
            return;
        }
        if (info.keyHashes == null) {
            String message = "Parameter info missing.";
            Tracer.logWarning(LOG, message, null);
            sendError(response, HttpServletResponse.SC_BAD_REQUEST, message);
            return;
        }
        // Key hashes must be present and non-empty; getHashKeyInfos later Base64-decodes each
        // entry's hash and salt into a HashKeyInfo.
        if (info.keyHashes == null || info.keyHashes.length == 0) {
            String message = "Parameter keyHashes missing.";
            Tracer.logWarning(LOG, message, null);
            sendError(response, HttpServletResponse.SC_BAD_REQUEST, message);
            return;
        }
        // check hash profiles
        if (info.hashAlgorithms != null) {
            try {
                // checkHashProfiles signals an unsupported profile with
                // CmisInvalidArgumentException, which becomes a 400 listing the submitted names;
                // when the array is null, the check is skipped.
                EcmUtils.checkHashProfiles(Arrays.asList(info.hashAlgorithms));
            } catch (CmisInvalidArgumentException e) {
                String message = new StringBuilder("Invalid Hash Algorithms: ").append(Arrays.toString(info.hashAlgorithms)).toString();
                Tracer.logWarning(LOG, message, null);
                sendError(response, HttpServletResponse.SC_BAD_REQUEST, message);
                return;
            }
        }

        // create locally unless a redirect URL exists for the unique repository name
        String url = ClusterGroupRepoRedirectionManager.getRedirectUrlForName(info.account, info.repositoryUniqueName);
        if (url == null) {
            createRepositoryLocal(response, info);
        } else {
            // The suffix "/s" is appended to the redirect URL before the URL is handed to
            // TransferClient.
            url = url + "/s";
            createRepositoryRemote(response, info, url);

        }
    }

    /**
     * Extract the encoding (more precisely, the character encoding of the body of the request).
     *
     * @param request
     * @return encoding, or default encoding as fallback
     */
    private String readEncodingFromRequest(HttpServletRequest request) {
        String encoding = request.getCharacterEncoding();
        // The fallback applies when the request declares no character encoding.
        return encoding != null ? encoding : DEFAULT_ENCODING;
    }

    /**
     * Read the whole body of the request.
     *
     * @param request
     * @return bytes of the request body
     * @throws IOException
     */
    private byte[] readBodyFromRequest(HttpServletRequest request) throws IOException {
        ByteArrayOutputStream bufferedServerResponse = new ByteArrayOutputStream(STREAM_COPY_BUFFER_SIZE);
        // The whole body is collected in memory, because the JSON is decoded and parsed in one
        // piece.
        RestHttpClient.copyStream(request.getInputStream(), bufferedServerResponse);
        byte[] bytes = bufferedServerResponse.toByteArray();
        return bytes;
    }

    /**
     * Create a repository locally (when not yet existing on this site)
     *
     * @param response
     * @param info repository creation info
     * @throws IOException
     */
    private void createRepositoryLocal(HttpServletResponse response, TransferRepositoryCreateInfo info) throws IOException {
        try {
            AdditionalRepositorySettings additionalSettings = new AdditionalRepositorySettings();
            additionalSettings.setHashKeyInfos(info.getHashKeyInfos());
            additionalSettings.setHashProfiles(info.getHashAlgorithms());
            if (info.changeLogEnabled != null && info.changeLogEnabled && info.changeLogTimeoutInMillis > 0) {
                additionalSettings.enableChangeLog(info.changeLogEnabled, info.changeLogTimeoutInMillis, true);
            }
            additionalSettings.setOldVersionIndexes(info.oldVersionIndexes);
            // toRepositoryConfigEntryMongo builds its own AdditionalRepositorySettings from the
            // info object. It clears the full-text MIME filters and the additional and removed
            // indexes, marks tenants as not separated, and sets virus scanner failures as not
            // allowed.
            RepositoryConfigEntryMongo configEntry = info.toRepositoryConfigEntryMongo();

            // The entry is handed to MongoServiceCommandWrapper.configureRepositoryForTransfer
            // together with an admin context for the master database.
            EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
            MongoServiceCommandWrapper.configureRepositoryForTransfer(configEntry, context);

            // On success the caller gets status 201 and a JSON object holding the repository ID
            // taken from the config entry.
            response.getWriter().println(new StringBuilder("{\"repositoryId\" : \"").append(configEntry.getRepositoryId()).append("\"}")
                    .toString());
            response.setContentType("application/json");
            response.setStatus(HttpServletResponse.SC_CREATED);
        } catch (Exception ex) {
            String message = new StringBuilder("Repository creation failed for account ").append(info.account).append(" and name ").append(
                    info.repositoryUniqueName).append(": ").append(ex.getMessage()).toString();
            Tracer.logError(LOG, message, ex, null, null);
            sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
        }
    }

    /**
     * Send the repository creation request to the remote site, and pass the response back
     *
     * @param response
     * @param info repository creation info
     * @param url URL of the remote site
     * @throws IOException
     */
    private void createRepositoryRemote(HttpServletResponse response, TransferRepositoryCreateInfo info, String url) throws IOException {
        try {
            // The TransferClient singleton connects for the account and the redirect URL, then
            // returns the ID the remote site assigned; that ID is sent back in the same JSON shape
            // as a local creation.
            TransferClient client = TransferClient.getInstance();
            client.connectForCreate(info.account, url);

            String repositoryId = client.createRepositoryRemote(info);

            response.getWriter().println(new StringBuilder("{\"repositoryId\" : \"").append(repositoryId).append("\"}").toString());
            response.setContentType("application/json");
            response.setStatus(HttpServletResponse.SC_CREATED);
        } catch (Exception ex) {
            // The caller is told only the remote URL; the exception itself goes to the log.
            String message = new StringBuilder("Failed to create repository on remote site: ").append(url).toString();
            Tracer.logError(LOG, message, ex, null, null);
            sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
        }
    }

    /**
     * Check whether the token provided is part of the token list in the database (in the master table)
     *
     * @param authToken
     * @return <code>true</code> if the token is valid
     */
    private boolean checkValidToken(String authToken) {
        LOG.debug("Checking transfer check token request");

        // Throttling runs before the database lookup, so every check, valid or not, counts toward
        // the limit.
        throttleIfTooManyRequests();

        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();

        // A null result means no tokens are configured, and the check fails. Otherwise each
        // returned entry is compared by exact, case-sensitive equality, and only an entry whose
        // token string equals the parameter makes the token valid.
        List<TransferToken> tokens = TransferTokenManager.getToken(authToken, context);
        if (tokens == null) {
            LOG.debug("No tokens configured for this landscape");
            return false;
        } else {
            for (TransferToken entry : tokens) {
                String storedToken = entry.getToken();
                if (storedToken.equals(authToken)) {
                    LOG.debug("Token is valid");
                    return true;
                }
            }
            LOG.debug("Token is invalid");
            return false;
        }
    }

    private void sendError(HttpServletResponse response, int httpCode, String message) throws IOException {
        // Writes {"error" : "<message>"}, then sets the content type and status; each error path
        // returns right after calling this.
        response.getWriter().println(new StringBuilder("{\"error\" : \"").append(message).append("\"}").toString());
        response.setContentType("application/json");
        response.setStatus(httpCode);
    }

    private void throttleIfTooManyRequests() {

        int noRequests;
        long now = System.currentTimeMillis();
        // Example: a window starts at t=1000. A check at t=2000 still falls in it and increments
        // the counter. A check at t=2001 is more than 1000 ms later, so it starts a new window at
        // 2001 with a count of 1.
        if (now > timeLastRead + COUNT_PERIOD) {
            timeLastRead = now;
            requestCounter.set(1);
            noRequests = 1;
        } else {
            noRequests = requestCounter.incrementAndGet();
        }

        // With THRESHOLD 10, the eleventh and each later check in a window sleeps 1000 ms on the
        // calling thread before the database is read.
        if (noRequests > THRESHOLD) {
            try {
                Thread.sleep(SLEEP_TIME);
            } catch (InterruptedException ex) {
                LOG.warn("Thread was interrupted.", ex);
            }
        }
    }

}
