/*
 * Exposes HTTP endpoints through which a disaster-recovery peer writes, prepares and deletes
 * content-store data. PUT writes one content stream, POST runs one of the operations named in
 * POST_OPERATIONS, and DELETE either recycles a whole space or removes one item. Every handler
 * first checks the Authorization header through DisasterRecoveryAuthenticator and answers 401 when
 * that fails. Query parameters are URL-decoded, while the custom headers are Base64-decoded and
 * read as UTF-8. Failures go through sendError, which logs via Tracer and writes a JSON body;
 * successes only set a status code.
 */
package com.sap.ecm.gateway.mongodb.servlet;

import com.sap.ecm.gateway.commons.util.ContentStoreInfo;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.dr.DisasterRecoveryAuthenticator;
import com.sap.ecm.gateway.filecontent.ContentStoreHelper;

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

public class DisasterRecoveryServlet extends HttpServlet {
    
    private static final long serialVersionUID = -7158484260616708892L;
    /**
     * This header is read raw and passed to the authenticator without Base64 decoding, unlike the
     * custom headers below.
     */
    public static final String AUTHORIZATION = "Authorization";
    /**
     * SPACE through RECYCLE_SPACE, plus OPERATION, PARTITION_LIST and FORCE, name query
     * parameters, which are read with URL decoding.
     */
    public static final String SPACE = "space";  
    public static final String ID = "id";     
    public static final String PARTITION = "partition";
    public static final String IS_COMPRESSIBLE = "isCompressible";
    public static final String RECYCLE_SPACE = "recycleSpace";
    
    public static final String OPERATION= "operation";
    public static final String PARTITION_LIST= "partitionList";
    public static final String FORCE = "force";
    /**
     * SOURCE_MONGO_USER and the SAP-Ecm names are request headers whose values arrive
     * Base64-encoded.
     */
    public static final String SOURCE_MONGO_USER = "sourceMongoUser";
    public static final String VERIFICATION_HASH = "SAP-EcmVerificationHash";
    public static final String CLUSTER_ID = "SAP-EcmClusterId";
    public static final String PASSWORD = "SAP-EcmPassword";
    public static final String KEY = "SAP-EcmKey";
    
    private static final String MIMETYPE_JSON = "application/json";
    private static final String UTF_8 = "UTF-8";
    /**
     * These are the keys and values of the JSON error body. A missing operation, for example,
     * yields exception invalidArgument together with the message text.
     */
    private static final String EXCEPTION_MESSAGE = "message";
    private static final String EXCEPTION_NAME = "exception";
    private static final String EX_AUTHORIZATION = "authorization";
    private static final String EX_INVALID_ARGUMENT = "invalidArgument";    
    private static final String EX_RUNTIME = "runtime";
    
    /**
     * Matched against the operation parameter by exact, case-sensitive constant name. A value that
     * matches none falls through doPost without setting any status.
     */
    public enum POST_OPERATIONS {activateStore, activatePartitions, createSpace}; 
    private static Logger logger = Logger.getLogger(DisasterRecoveryServlet.class);
    
    /**
     * Stores one content stream under the given space and id. The space, id and isCompressible
     * parameters and the cluster id header are required; the key header is optional and turns on
     * encryption.
     */
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (!isAuthenticated(req)) {
            sendError(resp, HttpServletResponse.SC_UNAUTHORIZED, EX_AUTHORIZATION, "Invalid credentials");
            return;
        }

        String space = getDecodedParameter(req, SPACE);
        String id = getDecodedParameter(req, ID);
        String isCompressible = getDecodedParameter(req, IS_COMPRESSIBLE);
        String key = getDecodedHeader(req, KEY);
        String clusterId = getDecodedHeader(req, CLUSTER_ID);
        // The stream is obtained before validation but is handed on only when every required value
        // is present.
        InputStream stream = req.getInputStream();

        // The non-short-circuit | evaluates every test, which changes nothing here because each
        // one is a plain null check.
        if (space == null | id == null | isCompressible == null | clusterId == null) {
            sendError(resp, HttpServletResponse.SC_BAD_REQUEST, EX_INVALID_ARGUMENT, "Not all required parameters have been provided");                      
            return;
        }
        
        try {
            // parseBoolean ignores case and treats anything else as false, so TRUE turns
            // compression on and yes does not.
            boolean compress = Boolean.parseBoolean(isCompressible);
            // Encryption depends solely on whether a key header was sent.
            boolean encrypt = (key != null) ? true : false;
            ContentStoreInfo info = new ContentStoreInfo(key, encrypt, compress);
            ContentStoreHelper.writeWithDedicatedPath(space, id, clusterId, info, stream);
            // 201 is set only after writeWithDedicatedPath returns normally. Any exception becomes
            // a 500 carrying the exception's message.
            resp.setStatus(HttpServletResponse.SC_CREATED);
        } catch (Exception e) {
            sendError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, EX_RUNTIME, e);
        }
        
    }

    /**
     * Dispatches on the operation parameter. Each branch validates its own inputs and answers 201
     * on success or 500 with the exception's message.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        if (!isAuthenticated(req)) {
            sendError(resp, HttpServletResponse.SC_UNAUTHORIZED, EX_AUTHORIZATION, "Invalid credentials");
            return;
        }

        String operation = getDecodedParameter(req, OPERATION);
        if (operation == null) {
            sendError(resp, HttpServletResponse.SC_BAD_REQUEST, EX_INVALID_ARGUMENT, "Operation parameter must not be null!");
            return;                                  
        } else if (operation.equals(POST_OPERATIONS.activateStore.toString())) {
            String password = getDecodedHeader(req, PASSWORD);
            if (password == null) {
                sendError(resp, HttpServletResponse.SC_BAD_REQUEST, EX_INVALID_ARGUMENT, "Not all required parameters have been provided");                      
                return;
            }
            String clusterId = getDecodedHeader(req, CLUSTER_ID);
            String sourceLandscapeMongoUser = getDecodedHeader(req, SOURCE_MONGO_USER);
            // Only the exact lower-case value true forces activation; a missing parameter or TRUE
            // yields false.
            boolean force = getBooleanParameter(req, FORCE);
            try {
                ContentStoreHelper.activateForRecoveryLandscape(password, password, clusterId, force, sourceLandscapeMongoUser);
                resp.setStatus(HttpServletResponse.SC_CREATED);
            } catch (Exception activationException) { 
                sendError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, EX_RUNTIME, activationException);
            }
        } else if (operation.equals(POST_OPERATIONS.activatePartitions.toString())) {
            String clusterId = getDecodedHeader(req, CLUSTER_ID);
            // Each repeated partitionList parameter becomes one list element, so
            // partitionList=p1&partitionList=p2 gives [p1, p2]. Only a wholly absent parameter is
            // rejected.
            String[] partitions = getDecodedParameterValues(req, PARTITION_LIST);
            if (partitions == null) {
                sendError(resp, HttpServletResponse.SC_BAD_REQUEST, EX_INVALID_ARGUMENT, "Not all required parameters have been provided");                      
                return;
            }
            // Arrays.asList wraps the decoded array as a fixed-size list without copying it.
            List<String> partitionList = Arrays.asList(partitions); 
            try {
                ContentStoreHelper.activatePartitionsForRecoveryLandscape(partitionList, clusterId);
                resp.setStatus(HttpServletResponse.SC_CREATED);
            } catch (Exception e) {     
                sendError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, EX_RUNTIME, e);                  
            } 
        } else if (operation.equals(POST_OPERATIONS.createSpace.toString())) {
            String space = getDecodedParameter(req, SPACE);
            String partition = getDecodedParameter(req, PARTITION);
            String hashString = getDecodedHeader(req, VERIFICATION_HASH);
            String clusterId = getDecodedHeader(req, CLUSTER_ID);
            if (space == null | partition == null | hashString == null | clusterId == null) {
                sendError(resp, HttpServletResponse.SC_BAD_REQUEST, EX_INVALID_ARGUMENT, "Not all required parameters have been provided");          
                return;
            }
            try {
                // getDecodedHeader has already Base64-decoded the header once, yielding Base64
                // text. That text is decoded again here to obtain the raw hash bytes.
                byte[] verificationHash = Base64.decode(hashString);
                ContentStoreHelper.createSpaceFromOldValues(space, partition, verificationHash, clusterId);
                resp.setStatus(HttpServletResponse.SC_CREATED);
            } catch (Exception exception) {     
                sendError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, EX_RUNTIME, exception);              
            }
        }
    }
    

    /**
     * When recycleSpace parses as true, this removes a whole space and needs only the space and
     * cluster id; otherwise it deletes one item and also needs the id. A false result from the
     * helper gives a 500 with a fixed message, and a thrown exception gives a 500 with that
     * exception's own message.
     */
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        
        if (!isAuthenticated(req)) {
            sendError(resp, HttpServletResponse.SC_UNAUTHORIZED, EX_AUTHORIZATION, "Invalid credentials");
            return;
        }

        String space = getDecodedParameter(req, SPACE);
        String id = getDecodedParameter(req, ID);
        String recycleSpace = getDecodedParameter(req, RECYCLE_SPACE);
        String clusterId = getDecodedHeader(req, CLUSTER_ID);
              
        try {
            // A missing or non-true recycleSpace, such as false or 1, takes the single-item delete
            // branch.
            if (recycleSpace != null && Boolean.parseBoolean(recycleSpace)){   
                if (space == null | clusterId == null) {
                    sendError(resp, HttpServletResponse.SC_BAD_REQUEST, EX_INVALID_ARGUMENT, "Not all required parameters have been provided");                      
                    return;
                }
                boolean result = ContentStoreHelper.recycleSpaceForDisasterRecovery(space, clusterId);
                if (result) {
                    resp.setStatus(HttpServletResponse.SC_OK);
                    return;
                } else {
                    sendError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, EX_RUNTIME, "Could not recycle space");                      
                    return;
                }
            } else {
                // Each conditional expression simply yields the result of its null test, so this
                // checks that space, id and cluster id are all present.
                if ((space == null ? true:false) | (id == null ? true:false) | (clusterId == null ? true:false)) {
                    sendError(resp, HttpServletResponse.SC_BAD_REQUEST, EX_INVALID_ARGUMENT, "Not all required parameters have been provided");                      
                    return;
                }
                boolean result = ContentStoreHelper.deleteContentForDisasterRecovery(space, id, clusterId);
                if (result) {
                    resp.setStatus(HttpServletResponse.SC_OK);
                    return;
                } else {
                    sendError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, EX_RUNTIME, "Could not delete document");                      
                    return;
                } 
            }       
        } catch (Exception e) {
            sendError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, EX_RUNTIME, e);                             
        } 
    }
    
    private String getDecodedParameter(HttpServletRequest req, String parameterName) {
        String encodedValue = req.getParameter(parameterName);
        return IOUtils.decodeURL(encodedValue);
    }

    /**
     * Decodes every value of a repeated parameter in order. It returns null rather than an empty
     * array when the parameter is absent, which doPost treats as missing.
     */
    private String[] getDecodedParameterValues(HttpServletRequest req, String parameterName) {
        String[] encodedValues = req.getParameterValues(parameterName);
        if (encodedValues == null) {
            return null;
        }

        String[] decodedValues = new String[encodedValues.length];
        for (int i = 0; i < encodedValues.length; i++) {
            decodedValues[i] = IOUtils.decodeURL(encodedValues[i]);
        }
        return decodedValues;
    }
    
    /**
     * Compares against the literal true, so unlike parseBoolean the test is case-sensitive.
     */
    private boolean getBooleanParameter(HttpServletRequest req, String parameterName) {
        String stringValue = getDecodedParameter(req, parameterName);
        return Boolean.TRUE.toString().equals(stringValue);
    }

    private boolean isAuthenticated(HttpServletRequest req) {
        
        String basicAuthHeader = req.getHeader(AUTHORIZATION);
        
        return DisasterRecoveryAuthenticator.isAuthenticated(basicAuthHeader);
    }
    
    /**
     * The header holds Base64 text whose decoded bytes are read as UTF-8. An absent header yields
     * null, so callers can test it like a missing parameter.
     */
    private String getDecodedHeader(HttpServletRequest req, String headerName) throws IOException {
        String encodedValue = req.getHeader(headerName);
        if (encodedValue == null) {
            return null;
        }
        byte[] decodedBytes = Base64.decode(encodedValue);       
        return IOUtils.toUTF8String(decodedBytes);
    }
    
    /**
     * Content type and UTF-8 encoding are set before getWriter because the servlet API ignores a
     * character encoding set after the writer has been obtained. The final flushes commit the
     * response, so any later status change would not reach the client.
     */
    @SuppressWarnings("unchecked")
    private void writeError(HttpServletResponse resp, int statusCode, String exceptionName, String message) throws IOException {
        resp.setStatus(statusCode);
        resp.setContentType(MIMETYPE_JSON);
        resp.setCharacterEncoding(UTF_8);
        Writer writer = resp.getWriter();
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put(EXCEPTION_NAME, exceptionName);
        attributes.put(EXCEPTION_MESSAGE, message);
        JSONObject.writeJSONString(attributes, writer);
        writer.flush();
        resp.flushBuffer();
    }
    
    /**
     * Logs the message without an exception attached, then writes it as the JSON body.
     */
    private void sendError(HttpServletResponse resp, int statusCode, String exceptionName, String message) throws IOException {
        Tracer.logError(logger, message, null, null, null);
        writeError(resp, statusCode, exceptionName, message);
    }

    /**
     * Uses the exception's message for both the log entry and the body, and passes the exception
     * itself to Tracer.
     */
    private void sendError(HttpServletResponse resp, int statusCode, String exceptionName, Exception e) throws IOException {
        String message = e.getMessage();
        Tracer.logError(logger, message, e, null, null);
        writeError(resp, statusCode, exceptionName, message);
    }
}
