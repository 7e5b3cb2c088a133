/*
 * Serves a multi-data-center control endpoint over HTTP. GET, PUT, POST and DELETE each check the
 * Authorization header first and only then hand over to dispatch, which picks a handler from the
 * URL-decoded operation parameter. Handlers read URL-decoded query parameters and Base64-decoded
 * UTF-8 headers, reject missing required values with 400, and pass the rest to ContentStoreHelper,
 * answering 200 or 201 on success. All failures go through sendError, which traces the problem and
 * writes a JSON body, so clients always receive the same error shape. No per-request state is kept
 * in fields; only the static logger is shared.
 */
package com.sap.ecm.gateway.mongodb.servlet;

import com.sap.ecm.gateway.commons.util.ContentStoreInfo;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.filecontent.ContentStoreHelper;
import com.sap.ecm.gateway.multidc.MultiDcAuthenticator;
import com.sap.ecm.gateway.multidc.MultiDcOperation;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.commons.impl.Base64;
import org.apache.chemistry.opencmis.commons.impl.IOUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class MultiDcServlet extends HttpServlet
{
    private static final long serialVersionUID = -8653591694601664344L;
    /**
     * Shared by both sendError overloads, so every error path is traced through the same logger.
     */
    private static Logger logger = Logger.getLogger(MultiDcServlet.class);

    /**
     * The HTTP method plays no part in routing: all four verbs run the same check and dispatch, so
     * any operation can be reached with any of them.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        // Authentication must come before dispatch; the return after the 401 ensures no handler
        // runs for a rejected caller.
        if(!isAuthenticated(req))
        {
            sendError(resp, 401, "authorization", "Invalid credentials");
            return;
        }

        dispatch(req, resp);
    }

    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        if(!isAuthenticated(req))
        {
            sendError(resp, 401, "authorization", "Invalid credentials");
            return;
        }

        dispatch(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        if(!isAuthenticated(req))
        {
            sendError(resp, 401, "authorization", "Invalid credentials");
            return;
        }

        dispatch(req, resp);
    }

    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        if(!isAuthenticated(req))
        {
            sendError(resp, 401, "authorization", "Invalid credentials");
            return;
        }

        dispatch(req, resp);
    }

    /**
     * Each branch calls equals on the constant, so a null operation cannot throw and falls through
     * to the 400 branch; for example operation=foo yields 400 with message "Unsupported operation
     * foo".
     */
    private void dispatch(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        String operation = getDecodedParameter(req, "operation");
        if (MultiDcOperation.PING.value().equals(operation))
        {
            ping(req, resp);
        }
        else if (MultiDcOperation.ACTIVATE_STORE.value().equals(operation))
        {
            activateStore(req, resp);
        }
        else if (MultiDcOperation.ACTIVATE_PARTITIONS.value().equals(operation))
        {
            activatePartitions(req, resp);
        }
        else if (MultiDcOperation.CREATE_SPACE.value().equals(operation))
        {
            createSpace(req, resp);
        }
        else if (MultiDcOperation.DELETE_SPACE.value().equals(operation))
        {
            deleteSpace(req, resp);
        }
        else if (MultiDcOperation.CREATE_CONTENT.value().equals(operation))
        {
            createContent(req, resp);
        }
        else if (MultiDcOperation.DELETE_CONTENT.value().equals(operation))
        {
            deleteContent(req, resp);
        }
        else
        {
            sendError(resp, 400, "invalidArgument", "Unsupported operation " + operation);
        }
    }

    /**
     * Liveness check that touches no store: it answers 200 with the plain-text body pong.
     */
    private void ping(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        try
        {
            // Status, type and encoding are set before getWriter so the writer is created with
            // UTF-8.
            resp.setStatus(200);
            resp.setContentType("text/plain");
            resp.setCharacterEncoding("UTF-8");
            Writer writer = resp.getWriter();
            writer.write("pong");
            writer.flush();
            resp.flushBuffer();
        }
        catch (Exception exception)
        {
            sendError(resp, 500, "runtime", exception);
        }
    }

    /**
     * Only the password header is required here; the cluster id may be absent, and force is true
     * only for the exact string true.
     */
    private void activateStore(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        String password = getDecodedHeader(req, "SAP-EcmPassword");
        if (password == null)
        {
            sendError(resp, 400, "invalidArgument", "Not all required parameters have been provided");
            return;
        }
        String clusterId = getDecodedHeader(req, "SAP-EcmClusterId");
        boolean force = getBooleanParameter(req, "force");

        try
        {
            ContentStoreHelper.activateForRecoveryLandscape(password, password, clusterId, force, null);
            // 201 is set only when activation returned without throwing; any exception becomes a
            // 500 carrying its message.
            resp.setStatus(201);
        }
        catch (Exception activationException)
        {
            sendError(resp, 500, "runtime", activationException);
        }
    }

    /**
     * The partitions parameter may repeat, e.g. ?partitions=p1&partitions=p2 becomes the list [p1,
     * p2] in request order; the cluster id header is not required here.
     */
    private void activatePartitions(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        String clusterId = getDecodedHeader(req, "SAP-EcmClusterId");
        String[] partitions = getDecodedParameterValues(req, "partitions");

        if (partitions == null)
        {
            sendError(resp, 400, "invalidArgument", "Not all required parameters have been provided");
            return;
        }

        // Arrays.asList gives a fixed-size list backed by the decoded array, with no copy made.
        List<String> partitionList = Arrays.asList(partitions);

        try
        {
            ContentStoreHelper.activatePartitionsForRecoveryLandscape(partitionList, clusterId);
            resp.setStatus(201);
        }
        catch (Exception exception)
        {
            sendError(resp, 500, "runtime", exception);
        }
    }

    private void createSpace(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        String space = getDecodedParameter(req, "space");
        String partition = getDecodedParameter(req, "partition");
        String hashString = getDecodedHeader(req, "SAP-EcmVerificationHash");
        String clusterId = getDecodedHeader(req, "SAP-EcmClusterId");

        // All four values are required; if any one is missing the request ends with 400 before the
        // store is touched.
        if (space == null | partition == null | hashString == null | clusterId == null)
        {
            sendError(resp, 400, "invalidArgument", "Not all required parameters have been provided");
            return;
        }

        try
        {
            // The header has already been Base64-decoded into text by getDecodedHeader, and that
            // text is Base64-decoded again here, so the client must send the hash bytes
            // Base64-encoded twice; a decoding failure ends in the 500 branch.
            byte[] verificationHash = Base64.decode(hashString);
            ContentStoreHelper.createSpaceFromOldValues(space, partition, verificationHash, clusterId);
            resp.setStatus(201);
        }
        catch (Exception exception)
        {
            sendError(resp, 500, "runtime", exception);
        }
    }

    /**
     * The store reports success as a boolean, so a false result is turned into a 500 with a fixed
     * message rather than an exception.
     */
    private void deleteSpace(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        String space = getDecodedParameter(req, "space");
        String clusterId = getDecodedHeader(req, "SAP-EcmClusterId");

        try
        {
            if (space == null | clusterId == null)
            {
                sendError(resp, 400, "invalidArgument", "Not all required parameters have been provided");
                return;
            }

            boolean result = ContentStoreHelper.recycleSpaceForDisasterRecovery(space, clusterId);

            if (result)
            {
                resp.setStatus(200);
            }
            else
            {
                sendError(resp, 500, "runtime", "Could not recycle space");
            }
        }
        catch (Exception exception)
        {
            sendError(resp, 500, "runtime", exception);
        }
    }

    /**
     * Stores the raw request body as the content of id in space; the key header is optional and
     * its mere presence switches encryption on.
     */
    private void createContent(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        String space = getDecodedParameter(req, "space");
        String id = getDecodedParameter(req, "id");
        String isCompressible = getDecodedParameter(req, "isCompressible");
        String key = getDecodedHeader(req, "SAP-EcmKey"); // may be null
        String clusterId = getDecodedHeader(req, "SAP-EcmClusterId");
        InputStream stream = req.getInputStream();

        if (space == null | id == null | isCompressible == null | clusterId == null)
        {
            sendError(resp, 400, "invalidArgument", "Not all required parameters have been provided");
            return;
        }

        try
        {
            // parseBoolean ignores case, so TRUE gives true and yes gives false, unlike
            // getBooleanParameter, which accepts only the lowercase form.
            boolean compress = Boolean.parseBoolean(isCompressible);
            boolean encrypt = (key != null);
            ContentStoreInfo info = new ContentStoreInfo(key, encrypt, compress);

            // The request stream is handed over unread, so the body is consumed inside the store
            // write and not by this servlet.
            ContentStoreHelper.writeWithDedicatedPath(space, id, clusterId, info, stream);
            resp.setStatus(201);
        }
        catch (Exception exception)
        {
            sendError(resp, 500, "runtime", exception);
        }
    }

    /**
     * Like deleteSpace, a false result from the store is reported as a 500 with a fixed message,
     * and a thrown exception as a 500 with its own message.
     */
    private void deleteContent(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        String space = getDecodedParameter(req, "space");
        String id = getDecodedParameter(req, "id");
        String clusterId = getDecodedHeader(req, "SAP-EcmClusterId");

        try
        {
            if (space == null | id == null | clusterId == null)
            {
                sendError(resp, 400, "invalidArgument", "Not all required parameters have been provided");
                return;
            }

            boolean result = ContentStoreHelper.deleteContentForDisasterRecovery(space, id, clusterId);

            if (result)
            {
                resp.setStatus(200);
            }
            else
            {
                sendError(resp, 500, "runtime", "Could not delete document");
            }
        }
        catch (Exception exception)
        {
            sendError(resp, 500, "runtime", exception);
        }
    }

    /**
     * The container has already decoded the query string, and decodeURL decodes once more, so a
     * value sent as %2520 arrives as %20 and is returned as a space.
     */
    private static String getDecodedParameter(final HttpServletRequest req, final String parameterName)
    {
        final String encodedValue = req.getParameter(parameterName);
        return IOUtils.decodeURL(encodedValue);
    }

    /**
     * Returns null when the parameter is absent, which is how activatePartitions detects a missing
     * value; otherwise every value is decoded like a single parameter, keeping its order.
     */
    private static String[] getDecodedParameterValues(final HttpServletRequest req, final String parameterName)
    {
        final String[] encodedValues = req.getParameterValues(parameterName);
        if (encodedValues == null)
        {
            return null;
        }

        final String[] decodedValues = new String[encodedValues.length];
        for (int i = 0; i < encodedValues.length; i++)
        {
            decodedValues[i] = IOUtils.decodeURL(encodedValues[i]);
        }

        return decodedValues;
    }

    /**
     * Only the exact lowercase string true yields true; TRUE, 1 or an absent parameter all give
     * false.
     */
    private static boolean getBooleanParameter(final HttpServletRequest req, final String parameterName)
    {
        String stringValue = getDecodedParameter(req, parameterName);
        return Boolean.TRUE.toString().equals(stringValue);
    }

    /**
     * Headers carry Base64-encoded UTF-8 text; an absent header returns null, so callers can treat
     * it as a missing value.
     */
    private static String getDecodedHeader(final HttpServletRequest req, final String headerName) throws IOException
    {
        final String encodedValue = req.getHeader(headerName);
        if (encodedValue == null)
        {
            return null;
        }

        // decode value
        final byte[] decodedBytes = Base64.decode(encodedValue);

        // convert to string
        return IOUtils.toUTF8String(decodedBytes);
    }

    /**
     * Used for validation and store-result errors that have no exception, so nothing but the
     * message is traced.
     */
    private static void sendError(final HttpServletResponse resp, final int statusCode, final String exceptionName, final String message) throws IOException
    {
        Tracer.logError(logger, message, null, null, null);
        writeError(resp, statusCode, exceptionName, message);
    }

    /**
     * The message comes from getMessage and may be null, in which case the JSON body carries a
     * null message while the trace still gets the exception.
     */
    private static void sendError(final HttpServletResponse resp, final int statusCode, final String exceptionName, final Exception exception) throws IOException
    {
        final String message = exception.getMessage();
        Tracer.logError(logger, message, exception, null, null);
        writeError(resp, statusCode, exceptionName, message);
    }

    /**
     * Produces a body such as {"exception":"invalidArgument","message":"..."}; field order in the
     * body is not fixed, because the attributes live in a HashMap.
     */
    private static void writeError(final HttpServletResponse resp, final int statusCode, final String exceptionName, final String message) throws IOException
    {
        // Status and content type must be set before getWriter and the flush, since flushing
        // commits the response.
        resp.setStatus(statusCode);
        resp.setContentType("application/json");
        resp.setCharacterEncoding("UTF-8");

        Writer writer = resp.getWriter();
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("exception", exceptionName);
        attributes.put("message", message);

        JSONObject.writeJSONString(attributes, writer);

        writer.flush();
        resp.flushBuffer();
    }

    /**
     * The raw header, possibly null, is passed straight to MultiDcAuthenticator, which alone
     * decides whether the credentials are accepted.
     */
    private static boolean isAuthenticated(HttpServletRequest req)
    {
        String basicAuthHeader = req.getHeader("Authorization");
        return MultiDcAuthenticator.isAuthenticated(basicAuthHeader);
    }
}
