/*
 * Stores content sent by HTTP PUT and removes it on HTTP DELETE, reading inputs from request
 * parameters and handing them to a new DisasterRecoveryContentWriter per request. Missing
 * parameters give 400, writer failures 500, and success 201 for PUT or 200 for DELETE.
 */
package com.sap.ecm.gateway.filecontent;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DisasterRecoveryServlet extends HttpServlet {

    /**
     * Names of the request parameters, shared by both handlers.
     */
    private static final String SPACE = "space";
    private static final String ID = "id";
    private static final String KEY = "key";
    private static final String MIME_TYPE = "mimeType";

    /**
     * The request body is the content; all four parameters are required.
     */
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String space = req.getParameter(SPACE);
        String key = req.getParameter(KEY);
        String id = req.getParameter(ID);
        String mimeType = req.getParameter(MIME_TYPE);
        InputStream stream = req.getInputStream();
        // A single missing parameter is enough to answer 400 before any writing starts.
        if (space == null | key == null | id == null | mimeType == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Not all required parameters have been provided");
            return;
        }
        DisasterRecoveryContentWriter writer = new DisasterRecoveryContentWriter();
        try {
            // The writer takes id before key, unlike the order the parameters are read in.
            writer.write(space, id, key, mimeType, stream);
            resp.setStatus(HttpServletResponse.SC_CREATED);
        } catch (IOException exception) {
            // The IOException message becomes the error text sent to the client.
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, exception.getMessage());
        }
    }

    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String space = req.getParameter(SPACE);
        String id = req.getParameter(ID);

        // Deletion needs only space and id.
        if (space == null | id == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Not all required parameters have been provided");
            return;
        }
        DisasterRecoveryContentWriter writer = new DisasterRecoveryContentWriter();
        try {
            boolean result = writer.delete(space, id);
            // A false result from the writer is answered as 500, not 404.
            if (result) {
                resp.setStatus(HttpServletResponse.SC_OK);
            } else {
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not delete document");
            }

        } catch (IOException exception) {
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, exception.getMessage());
        }
    }

}
