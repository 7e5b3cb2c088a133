/*
 * Base class for the admin command objects the servlet dispatches to. Each HTTP verb method
 * answers 501 Not Implemented unless a subclass overrides it, so a command supports only the verbs
 * it replaces. The static helpers handle three jobs: computeAccount resolves the local
 * pseudo-account, getRepositoryNameFromId looks up repository info through a remote REST admin
 * client built for the given URL, and sendErrorForEcmException maps an EcmInternalException to an
 * HTTP error. The TenantMapper instance is static and shared by all subclasses.
 */
package com.sap.ecm.gateway.mongodb.servlet;

import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.restadmin.api.RestAdminApi;
import com.sap.ecm.gateway.restadmin.impl.RestAdminRemoteImpl;
import com.sap.ecm.server.internal.AbstractTracer;
import com.sap.ecm.server.internal.EcmInternalException;
import com.sap.ecm.server.internal.impl.TenantMapper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public abstract class AdminCommand {

    protected static TenantMapper tenantMapper = TenantMapper.getInstance();

    private static Logger logger = Logger.getLogger(AdminCommand.class);

    /**
     * Default for commands without GET support; the caller gets 501.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
    }

    public void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
    }

    public void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
    }

    /**
     * When running locally, the account string local becomes null, and that null is what the
     * following comment calls no account restriction. For example, local on a non-local server
     * stays local, and any other name is returned unchanged.
     */
    public static String computeAccount(String account) {

        // running locally: "local" from the URL maps to null,
        // i.e. no account restriction

        if (EcmConfig.runsLocal() && "local".equals(account)) {
            return null;
        }

        return account;
    }

    /**
     * Builds a new remote client for the given URL on every call and returns the repository info
     * for the id within the account. Failures surface as EcmInternalException.
     */
    protected static RestAdminApi.RepoInfo getRepositoryNameFromId(String url, String account, String repositoryId)
            throws EcmInternalException {
        RestAdminRemoteImpl instanceRemote = new RestAdminRemoteImpl(url);
        return instanceRemote.getRepositoryById(account, repositoryId, true);
    }

    /**
     * The exception message goes to the response writer first, and then the status is chosen. A
     * status of 0 becomes 500 and is logged as an error. A status of 500 or more is sent unchanged
     * and logged as an error. Anything else, such as 404, is sent unchanged and logged only as a
     * warning.
     */
    protected void sendErrorForEcmException(EcmInternalException ex, HttpServletResponse response) throws IOException {
        int httpStatus = ex.getHttpStatus();
        response.getWriter().println(ex.getMessage());

        if (httpStatus == 0) {
            AbstractTracer.logError(logger, "AdminCommand.sendErrorForEcmException", ex, null, null);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } else if (httpStatus >= 500) {
            AbstractTracer.logError(logger, "AdminCommand.sendErrorForEcmException", ex, null, null);
            response.sendError(httpStatus);
        } else {
            AbstractTracer.logWarning(logger, "AdminCommand.sendErrorForEcmException", ex, null);
            response.sendError(httpStatus);
        }
    }

    /**
     * Treats only null and the exact empty string as blank; whitespace-only strings are not blank.
     */
    public static class StringUtils {
        public static final String BLANK = "";

        public static boolean isBlank(String string) {
            return string == null || string.equals(BLANK);
        }

        public static boolean isNotBlank(String string) {
            return !isBlank(string);
        }
    }

}
