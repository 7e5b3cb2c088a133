/*
 * Serves a multi-datacenter HTTP endpoint where GET, PUT, POST and DELETE behave alike: each
 * checks the Authorization header through MultiDcAuthenticator, answers 401 on failure, and
 * otherwise lets dispatch choose a handler from the "operation" parameter, whatever the HTTP
 * method. Handlers read URL-encoded query parameters and Base64-encoded UTF-8 headers, answer 400
 * when a required value is null, and pass the work to ContentStoreHelper, PartitionAutomator, the
 * Store or MultiDcManager. Results go out as plain text, JSON or a bare status, and failures go
 * through sendError, which logs and writes a JSON body with an exception name and message.
 */
package com.sap.ecm.gateway.multidc;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.resourcecontrol.PartitionAutomator;
import com.sap.ecm.gateway.commons.util.ContentStoreInfo;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.filecontent.ContentStoreHelper;
import com.sap.ecm.gateway.filecontent.store.ContentIdInfo;
import com.sap.ecm.gateway.filecontent.store.PartitionManager;
import com.sap.ecm.gateway.filecontent.store.PartitionSize;
import com.sap.ecm.gateway.filecontent.store.Store;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.commons.impl.Base64;
import org.apache.chemistry.opencmis.commons.impl.IOUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class MultiDcServlet extends HttpServlet {

    private static final long serialVersionUID = -8653591694601664344L;

    private static Logger logger = Logger.getLogger(MultiDcServlet.class);

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The credential check runs before dispatch, so no operation, not even ping, is reached
        // without valid credentials.
        if(!isAuthenticated(req)) {
            sendError(resp, 401, "authorization", "Invalid credentials");
            return;
        }
        dispatch(req, resp);
    }

    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      if(!isAuthenticated(req)) {
            sendError(resp, 401, "authorization", "Invalid credentials");
            return;
        }
      dispatch(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if(!isAuthenticated(req)) {
            sendError(resp, 401, "authorization", "Invalid credentials");
            return;
        }
        dispatch(req, resp);
    }

    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if(!isAuthenticated(req)) {
            sendError(resp, 401, "authorization", "Invalid credentials");
            return;
        }
        dispatch(req, resp);
    }

    private void dispatch(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String operation = getDecodedParameter(req, "operation");
        // Each comparison puts the constant on the left, so a null operation cannot throw here;
        // any value matching no MultiDcOperation constant falls through to a 400 reply that names
        // it, and matching is case-sensitive.
        if(MultiDcOperation.PING.value().equals(operation)) {
            ping(req, resp);
        } else if(MultiDcOperation.GET_ZONES.value().equals(operation)) {
            getZones(req, resp);
        } else if(MultiDcOperation.GET_CONTENT_IDS.value().equals(operation)) {
            getContentIds(req, resp);
        } else if(MultiDcOperation.GET_PARTITION_SIZES.value().equals(operation)) {
            getPartitionSizes(req, resp);
        } else if(MultiDcOperation.ACTIVATE_STORE.value().equals(operation)) {
            activateStore(req, resp);
        } else if(MultiDcOperation.ACTIVATE_NEW_PARTITIONS.value().equals(operation)) {
            activateNewPartitions(req, resp);
        } else if(MultiDcOperation.ACTIVATE_PARTITION.value().equals(operation)) {
            activatePartition(req, resp);
        } else if(MultiDcOperation.CREATE_SPACE.value().equals(operation)) {
            createSpace(req, resp);
        } else if(MultiDcOperation.DELETE_SPACE.value().equals(operation)) {
            deleteSpace(req, resp);
        } else if(MultiDcOperation.DELETE_EMPTY_FOLDERS.value().equals(operation)) {
            deleteEmptyFolders(req, resp);
        } else if(MultiDcOperation.CREATE_CONTENT.value().equals(operation)) {
            createContent(req, resp);
        } else if(MultiDcOperation.DELETE_CONTENT.value().equals(operation)) {
            deleteContent(req, resp);
        } else if(MultiDcOperation.EXISTS_CONTENT.value().equals(operation)) {
            existsContent(req, resp);
        } else {
            sendError(resp, 400, "invalidArgument", new StringBuilder("Unsupported operation ").append(operation).toString());
        }
    }

    private void ping(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // All four back-channel values arrive as Base64-encoded headers; only the URL decides
        // whether a return ping is made, while zone and proxy values may stay null.
        String backZone = getDecodedHeader(req, "X-EcmBackZone");
        String backUrl = getDecodedHeader(req, "X-EcmBackUrl");
        String backProxyHost = getDecodedHeader(req, "X-EcmBackProxyHost");
        String backProxyPort = getDecodedHeader(req, "X-EcmBackProxyPort");
        try {
            if(backUrl != null) {
                // The caller's own endpoint is pinged back before answering, so a failure on that
                // return path turns the reply into a 500 instead of pong.
                MultiDcConnectionInfo backConnectionInfo = new MultiDcConnectionInfo(backZone, backUrl, backProxyHost, backProxyPort);
                MultiDcManager.getInstance().ping(backConnectionInfo);
            }
            resp.setStatus(200);
            resp.setContentType("text/plain");
            resp.setCharacterEncoding("UTF-8");
            Writer writer = resp.getWriter();
            writer.write("pong");
            writer.flush();
            resp.flushBuffer();
        } catch (Exception exception) {
            sendError(resp, 500, "runtime", exception);
        }
    }

    private void getZones(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try {
            // Zones come from this node's local configuration and are serialized by MultiDcZones
            // itself rather than by Gson.
            MultiDcZones zones = MultiDcManager.getInstance().getZonesFromLocalConfig();
            sendZones(resp, zones);
        } catch (Exception e) {
            sendError(resp, 500, "runtime", e);
        }
    }

    private void getContentIds(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String space = getDecodedParameter(req, "space");
        Long atLeastFrom = getLongParameter(req, "from");
        Long atLeastTo = getLongParameter(req, "to");
        // All three values are required; a missing one gives 400 before any content store access.
        if(space == null || atLeastFrom == null || atLeastTo == null) {
            sendError(resp, 400, "invalidArgument", "Not all required parameters were provided");
            return;
        }
        try {
            EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
            Set<String> contentIds = ContentStoreHelper.getContentIdsFromContentStore(space, atLeastFrom, atLeastTo, context);
            // The anonymous TypeToken subclass captures the full generic type Set<String> for
            // Gson.
            Type type = new TypeToken<Set<String>>(){}.getType();
            sendJson(resp, contentIds, type);
        } catch (Exception e) {
            sendError(resp, 500, "runtime", e);
        }
    }

    private void getPartitionSizes(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try {
            EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
            // Sizes are read from PartitionAutomator on every request with the admin context; the
            // partition size caches are not used by this handler.
            Map<String, PartitionSize> partitionSizes = new PartitionAutomator().getPartitionSizes(context);
            Type type = new TypeToken<Map<String, PartitionSize>>(){}.getType();
            sendJson(resp, partitionSizes, type);
        } catch (Exception e) {
            sendError(resp, 500, "runtime", e);
        }
    }

    private void activateStore(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String password = getDecodedHeader(req, "X-EcmPassword");
        // force is read from the query string while the password comes from the Base64
        // X-EcmPassword header; only the password is required.
        boolean force = getBooleanParameter(req, "force");
        if(password == null) {
            sendError(resp, 400, "invalidArgument", "Not all required parameters were provided");
            return;
        }
        try {
            ContentStoreHelper.activateForMultiDc(password, force);
            // 201 is sent with no body, and only when activation returns without throwing.
            resp.setStatus(201);
        } catch (Exception e) {
            sendError(resp, 500, "runtime", e);
        }
    }

    private void activateNewPartitions(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, PartitionManager.Mode> partitionModeMap = null;
        Reader reader = null;
        try {
            // The body is read as UTF-8 JSON that maps string keys to PartitionManager.Mode
            // values.
            reader = new InputStreamReader(new BufferedInputStream(req.getInputStream()), "UTF-8");
            Type type = new TypeToken<Map<String, PartitionManager.Mode>>(){}.getType();
            // Gson returns null for an empty body, which is answered below with 400; malformed
            // JSON throws instead and is answered with 500.
            partitionModeMap = new Gson().fromJson(reader, type);
        } catch (Exception e) {
            sendError(resp, 500, "runtime", e);
            return;
        } finally {
            // The reader, and with it the request stream, is closed whether or not parsing
            // succeeds, before any activation starts.
            IOUtils.closeQuietly(reader);
        }
        if(partitionModeMap == null) {
            sendError(resp, 400, "invalidArgument", "Not all required parameters were provided");
            return;
        }
        try {
            ContentStoreHelper.activatePartitionsForMultiDc(partitionModeMap);
            resp.setStatus(200);
        } catch (Exception e) {
            sendError(resp, 500, "runtime", e);
        }
    }

    private void activatePartition(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String partition = getDecodedParameter(req, "partition");
        String mode = getDecodedParameter(req, "mode");
        boolean force = getBooleanParameter(req, "force");
        if(partition == null || mode == null) {
            sendError(resp, 400, "invalidArgument", "Not all required parameters were provided");
            return;
        }
        try {
            // partition and mode are required and are passed on as decoded strings; force defaults
            // to false when absent.
            ContentStoreHelper.activatePartition(partition, force, mode);
            resp.setStatus(200);
        } catch (Exception e) {
            sendError(resp, 500, "runtime", e);
        }
    }

    private void createSpace(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String space = getDecodedParameter(req, "space");
        String partition = getDecodedParameter(req, "partition");
        String hashString = getDecodedHeader(req, "X-EcmVerificationHash");
        if(space == null || partition == null || hashString == null) {
            sendError(resp, 400, "invalidArgument", "Not all required parameters were provided");
            return;
        }
        try {
            // The verification hash is Base64 twice over: getDecodedHeader strips the outer layer
            // to a UTF-8 string, and Base64.decode here turns that string into raw hash bytes.
            byte[] verificationHash = Base64.decode(hashString);
            ContentStoreHelper.createSpaceForMultiDc(space, partition, verificationHash);
            resp.setStatus(201);
        } catch (Exception e) {
            sendError(resp, 500, "runtime", e);
        }
    }

    private void deleteSpace(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String space = getDecodedParameter(req, "space");
        if(space == null) {
            sendError(resp, 400, "invalidArgument", "Not all required parameters were provided");
            return;
        }
        try {
            // A false result from recycling is mapped to 500 with a fixed message; only true gives
            // 200.
            boolean result = ContentStoreHelper.recycleSpaceForMultiDc(space);
            if(result) {
                resp.setStatus(200);
            } else {
                sendError(resp, 500, "runtime", "Could not recycle space");
            }
        } catch (Exception e) {
            sendError(resp, 500, "runtime", e);
        }
    }

    private void deleteEmptyFolders(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String space = getDecodedParameter(req, "space");
        Long fromTimestampIncluded = getLongParameter(req, "from");
        Long toTimestampExcluded = getLongParameter(req, "to");
        if(space == null || fromTimestampIncluded == null || toTimestampExcluded == null) {
            sendError(resp, 400, "invalidArgument", "Not all required parameters were provided");
            return;
        }
        try {
            // This handler works directly on the store returned by ContentStoreHelper and builds
            // no admin context.
            Store store = ContentStoreHelper.getContentStore();
            store.deleteEmptyFolders(space, fromTimestampIncluded, toTimestampExcluded);
            resp.setStatus(200);
        } catch (Exception e) {
            sendError(resp, 500, "runtime", e);
        }
    }

    private void createContent(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String repositoryId = getDecodedParameter(req, "repositoryId");
        String tenantId = getDecodedParameter(req, "tenantId");
        String space = getDecodedParameter(req, "space");
        String contentId = getDecodedParameter(req, "contentId");
        String isCompressible = getDecodedParameter(req, "isCompressible");
        String key = getDecodedHeader(req, "X-EcmKey");
        String clusterId = getDecodedHeader(req, "X-EcmClusterId");
        // The request body is the content itself; the stream is taken before validation but only
        // read by writeWithDedicatedPath.
        InputStream stream = req.getInputStream();
        // The non-short-circuit | evaluates every test but yields the same result as ||; the
        // X-EcmKey header is not required because its absence only turns encryption off.
        if(repositoryId == null | tenantId == null | space == null | contentId == null | isCompressible == null | clusterId == null) {
            sendError(resp, 400, "invalidArgument", "Not all required parameters were provided");
            return;
        }
        try {
            // The context is built for the tenant named in the request, so the repository lookup
            // below runs in that tenant.
            EcmContext tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenantId);
            RepositoryDao repositoryDao = RepositoryDao.getRepositoryDao(tenantContext, repositoryId);
            // The return value is not used; if the call throws, the reply is 500 and no content is
            // written.
            repositoryDao.getCacheInfo();
            // Boolean.parseBoolean ignores case, so "TRUE" enables compression, unlike
            // getBooleanParameter, which accepts only lower-case "true".
            boolean compress = Boolean.parseBoolean(isCompressible);
            // Encryption follows the presence of X-EcmKey, and the decoded key goes into
            // ContentStoreInfo together with both flags.
            boolean encrypt = (key != null);
            ContentStoreInfo info = new ContentStoreInfo(key, encrypt, compress);
            ContentStoreHelper.writeWithDedicatedPath(space, contentId, clusterId, info, stream);
            resp.setStatus(201);
        } catch (Exception e) {
            sendError(resp, 500, "runtime", e);
        }
    }

    private void deleteContent(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String space = getDecodedParameter(req, "space");
        String contentId = getDecodedParameter(req, "contentId");
        if(space == null || contentId == null) {
            sendError(resp, 400, "invalidArgument", "Not all required parameters were provided");
            return;
        }
        try {
            // A false result from deletion is mapped to 500 with a fixed message; only true gives
            // 200.
            boolean result = ContentStoreHelper.deleteContentForMultiDc(space, contentId);
            if(result) {
                resp.setStatus(200);
            } else {
                sendError(resp, 500, "runtime", "Could not delete document");
            }
        } catch (Exception e) {
            sendError(resp, 500, "runtime", e);
        }
    }

    private void existsContent(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String space = getDecodedParameter(req, "space");
        String contentId = getDecodedParameter(req, "contentId");
        if(space == null || contentId == null) {
            sendError(resp, 400, "invalidArgument", "Not all required parameters were provided");
            return;
        }
        try {
            EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
            ContentIdInfo contentIdInfoUpdated = ContentStoreHelper.getContentIdInfo(space, contentId, context);
            // Content counts as present only when its info exists and writing has finished, so
            // both a missing entry and a write still in progress give 410 with no body.
            boolean exists = (contentIdInfoUpdated != null && contentIdInfoUpdated.isWritingFinished());
            resp.setStatus(exists ? 200 : 410);
        } catch (Exception e) {
            sendError(resp, 500, "runtime", e);
        }
    }

    private static String getDecodedParameter(HttpServletRequest req, String parameterName) {
        // req.getParameter already returns container-decoded text, and it is URL-decoded once more
        // here, so callers send values encoded twice; for example %2520 becomes %20 in the
        // container and a space here.
        String encodedValue = req.getParameter(parameterName);
        return IOUtils.decodeURL(encodedValue);
    }

    private static String[] getDecodedParameterValues(HttpServletRequest req, String parameterName) {
        String[] encodedValues = req.getParameterValues(parameterName);
        if(encodedValues == null) {
            return null;
        }
        String[] decodedValues = new String[encodedValues.length];
        for(int i = 0; i < encodedValues.length; i++) {
            decodedValues[i] = IOUtils.decodeURL(encodedValues[i]);
        }
        return decodedValues;
    }

    private static boolean getBooleanParameter(HttpServletRequest req, String parameterName) {
        String stringValue = getDecodedParameter(req, parameterName);
        // Only the exact lower-case text "true" gives true; null, "TRUE" or "yes" all give false.
        return Boolean.TRUE.toString().equals(stringValue);
    }

    private static Long getLongParameter(HttpServletRequest req, String parameterName) {
        String stringValue = getDecodedParameter(req, parameterName);
        // Null is returned only when the decoded value is null; a present non-numeric value makes
        // Long.parseLong throw NumberFormatException.
        if(stringValue == null) {
            return null;
        }
        return Long.parseLong(stringValue);
    }

    private static String getDecodedHeader(HttpServletRequest req, String headerName) throws IOException {
        String encodedValue = req.getHeader(headerName);
        // An absent header gives null before decoding; otherwise the value is Base64-decoded to
        // bytes, which are then read as UTF-8 text.
        if(encodedValue == null) {
            return null;
        }
        byte[] decodedBytes = Base64.decode(encodedValue);
        return IOUtils.toUTF8String(decodedBytes);
    }

    private static void sendZones(HttpServletResponse resp, MultiDcZones names) throws IOException {
        resp.setStatus(200);
        resp.setContentType("application/json");
        // Content type and character encoding are set before getWriter, because the servlet API
        // applies the charset only to a writer obtained afterwards.
        resp.setCharacterEncoding("UTF-8");
        Writer writer = resp.getWriter();
        names.toJson(writer);
        writer.flush();
        resp.flushBuffer();
    }

    private void sendJson(HttpServletResponse resp, Object value, Type type) throws IOException {
        resp.setStatus(200);
        resp.setContentType("application/json");
        resp.setCharacterEncoding("UTF-8");
        Writer writer = resp.getWriter();
        // Gson serializes with the explicit type supplied by the caller, so generic maps and sets
        // keep their element types.
        new Gson().toJson(value, type, writer);
        writer.flush();
        resp.flushBuffer();
    }

    private static void sendError(HttpServletResponse resp, int statusCode, String exceptionName, String message) throws IOException {
        // Logs with no exception attached, then writes the same message into the JSON error body.
        Tracer.logError(logger, message, null, null, null);
        writeError(resp, statusCode, exceptionName, message);
    }

    private static void sendError(HttpServletResponse resp, int statusCode, String exceptionName, Exception exception) throws IOException {
        // getMessage can be null for some exceptions, and that null is then both logged and put
        // into the body.
        String message = exception.getMessage();
        Tracer.logError(logger, message, exception, null, null);
        writeError(resp, statusCode, exceptionName, message);
    }

    private static void writeError(HttpServletResponse resp, int statusCode, String exceptionName, String message) throws IOException {
        resp.setStatus(statusCode);
        resp.setContentType("application/json");
        resp.setCharacterEncoding("UTF-8");
        Writer writer = resp.getWriter();
        // The body is a single JSON object with exactly two keys, exception and message.
        Map<String,String> attributes = new HashMap<String,String>();
        attributes.put("exception", exceptionName);
        attributes.put("message", message);
        JSONObject.writeJSONString(attributes, writer);
        writer.flush();
        resp.flushBuffer();
    }

    private static boolean isAuthenticated(HttpServletRequest req) {
        // The raw Authorization header, possibly null, is handed to MultiDcAuthenticator, which
        // alone decides access.
        String basicAuthHeader = req.getHeader("Authorization");
        return MultiDcAuthenticator.isAuthenticated(basicAuthHeader);
    }

}
