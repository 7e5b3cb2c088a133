/*
 * Routes account-level admin HTTP requests by URL path segments: segment 0 is the account, segment
 * 1 the command, and later segments are arguments. Each verb handler parses the segments, enters
 * per-account parallel-thread resource control, answers 429 when that is refused, and then picks a
 * command object based on segment 1 and on how many segments there are. Resource control is left
 * in a finally block, so it is released on every path, including early returns and exceptions.
 * Unknown commands get 404 and wrong segment counts mostly get 400. Export and import requests are
 * accepted only when the session carries the ECM_S2S attribute set to Boolean.TRUE.
 */
package com.sap.ecm.gateway.mongodb.servlet;

import com.sap.ecm.gateway.commons.resourcecontrol.EcmResourceControlManager;
import com.sap.ecm.gateway.commons.resourcecontrol.EcmResourceControlParallelThreads;
import com.sap.ecm.gateway.commons.resourcecontrol.EcmResourceControlParallelThreadsInfo;
import com.sap.ecm.gateway.commons.util.TenantApiHelper;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.server.internal.TenantData;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class AccountOperatorServlet extends HttpServlet
{

    private static final long serialVersionUID = -7194300480933932607L;

    private static Logger logger = Logger.getLogger(AccountOperatorServlet.class);

    static final String URL_SEPARATOR = "/";

    /**
     * Values matched against segment 1 to choose a command; export and import are matched by
     * literal strings in the GET and PUT branches instead.
     */
    private static final String COMMAND_REPOSITORY = "repos";
    
    private static final String COMMAND_REPO_TRANSPORT = "repotransport";
    
    private static final String COMMAND_STATISTICS = "stats";
    
    private static final String COMMAND_TEST = "test";

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // From here on, index 0 is always read as the account and index 1 as the command.
        String[] segments = ServletUtil.parseUrlSegments(request);

        if (logger.isInfoEnabled()) {
            String message = new StringBuilder("Account Operator Servlet - GET with url segments ").append(
                    Arrays.toString(segments)).toString();
            logger.info(message);
        }

        // With fewer than two segments there is no command to dispatch, so the request gets 404
        // before resource control is entered and nothing needs releasing.
        if (segments.length < 2) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        String account = getAccount(segments);

        EcmResourceControlParallelThreadsInfo info = new EcmResourceControlParallelThreadsInfo(request, account, true);
        // Enter and leave are paired: the finally block calls leave on every path after this try,
        // including the 429 return below and exceptions thrown by the commands.
        try {
            EcmResourceControlManager.enterRcParallelThreads(info);
            if (!info.isAllowed()) {
                EcmResourceControlParallelThreads.fail429(request, response, new StringBuilder(
                        "too many recources used by account ").append(account).toString(), null);
                return;
            }

            // Branches are tested in order. For example, a GET to acc/repos/r1 matches the first
            // branch and reaches fetchRepoAndTenantInfo with three segments.
            if (segments[1].equals(COMMAND_REPOSITORY)) {

                fetchRepoAndTenantInfo(request, response, segments, account);

            }
            else if (segments[1].equals(COMMAND_REPO_TRANSPORT)) {

                transport(request, response, segments, account);

            } else if (segments[1].equals(COMMAND_STATISTICS)) {

                statistics(request, response, segments, account);
            }
            else if ((segments[1].equals("export") || segments[1].equals("import")) 
                    && Boolean.TRUE.equals(request.getSession().getAttribute("ECM_S2S"))) {
                
                // Reached only when segment 1 is export or import and the ECM_S2S session
                // attribute is Boolean.TRUE. Without that attribute, the request falls through to
                // the test check and ends in 404.
                exportImport(request, response, segments, account);
                
                } else if (segments[1].equals(COMMAND_TEST)) {

                test(request, response, segments, account);

            } else {
                // Any other command, or export or import without ECM_S2S, gets 404.
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }

        } finally {
            EcmResourceControlManager.leaveRcParallelThreads(info);
        }
    }//doGet(HttpServletRequest request, HttpServletResponse response)

    // Segments: <account>/test/<rep_name_prefix>/<num_of_reps>/<tenant_prefix>/<num_of_tenants>/<test_folder>[/<num_of_iterations>]
    private void test(HttpServletRequest request, HttpServletResponse response, String[] segments, String account) throws IOException, ServletException
    {
        // Seven segments are the minimum. A non-numeric count makes the Integer constructors below
        // throw NumberFormatException, which leaves doGet after the finally block releases
        // resource control.
        if (segments.length < 7) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        }
        else {
            String uniqueRepNamePrefix = segments[2];
            Integer numOfReps = new Integer(segments[3]);
            String tenantPrefix = segments[4];
            Integer numOfTenants = new Integer(segments[5]);
            String testFolder = segments[6];
            // The iteration count is optional. For example, acc/test/rep/3/ten/2/f runs once,
            // while acc/test/rep/3/ten/2/f/5 runs five times.
            int numOfIterations = 1;
            if (segments.length > 7) {
                numOfIterations = new Integer(segments[7]);
            }

            TestCommand testCommand = new TestCommand(account, uniqueRepNamePrefix, numOfReps, tenantPrefix,
                    numOfTenants, testFolder, numOfIterations);
            testCommand.doGet(request, response);
        }
    }//test(...)
    
    /**
     * Segments: <account>/<export|import>/<repository>/<tenant>/<job>
     */
    private void exportImport(HttpServletRequest request, HttpServletResponse response, String[] url, String account)
            throws ServletException, IOException
    {
        
        // Exactly five segments are required. Segment 3 is never read, because the tenant comes
        // from TenantApiHelper.getTenantData() and not from the URL.
        if (url.length == 5) {
            
            String action = url[1];            
            String repository = url[2];
            String job = url[4];
            
            TenantData tenant = TenantApiHelper.getTenantData();
            // A null tenant is logged and the request is answered with an error.
            if (tenant == null) {
                logger.error("Account Operator Servlet - Transport REST API - tennatData must not be null");
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return;
            }
            
            if (logger.isInfoEnabled()) {
                String message = new StringBuilder("Account Operator Servlet - Transport REST API - GET (action='")
                        .append(action).append("', account='").append(account).append("', repository='")
                        .append(repository).append("', tenant='").append(tenant.getAlias()).append("', job='")
                        .append(job).append("')").toString();
                logger.info(message);
            }

            // The command receives the action string, export or import, unchanged and decides from
            // it what to do.
            ExportImportCommand exportImportCommand = new ExportImportCommand(action, account, repository, tenant, job);
            exportImportCommand.doGet(request, response);
            
        } else {
            
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        }
    }//exportImport(Request, Response,url, account)
    
    private void statistics(HttpServletRequest request, HttpServletResponse response, String[] segments, String account) throws ServletException, IOException 
    {
        // Segment count picks the scope. With 2 segments only the account is used. With 3 or 4,
        // segments[2] is added, and segments[3] is not read. With 5, segments[2] and segments[4]
        // are used and segments[3] is skipped. Any other count gets 400.
        StatisticsCommand staticticsCommand = null;
        
        if (segments.length == 2) {
            staticticsCommand = new StatisticsCommand(account);
            staticticsCommand.doGet(request, response);
        } else if (segments.length == 3) {
            staticticsCommand = new StatisticsCommand(account, segments[2]);
            staticticsCommand.doGet(request, response);
        } else if (segments.length == 4) {
            staticticsCommand = new StatisticsCommand(account, segments[2]);
            staticticsCommand.doGet(request, response);
        } else if (segments.length == 5) {
            staticticsCommand = new StatisticsCommand(account, segments[2], segments[4]);
            staticticsCommand.doGet(request, response);
        } else {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        }
    }
    
    private void transport(HttpServletRequest request, HttpServletResponse response, String[] segments, String account)
    throws ServletException, IOException
    {
        // Both variables refer to the same object; the setters configure it, and the GET is then
        // dispatched through the AdminCommand type.
        RepoTransportCommand repoTransportCommand = new RepoTransportCommand();
        AdminCommand adminCommand = repoTransportCommand;
        
        // Accepted forms: acc/repotransport/state/a/b with five segments for transport state, six
        // segments with state for the state of one job, and six segments with statehistory for
        // history. Anything else, including statehistory with five segments, gets 400.
        if (segments.length == 5 && segments[2].equals("state")) {
            repoTransportCommand.setForTransportState(account, segments[3], segments[4]);
            adminCommand.doGet(request, response);
        } else if (segments.length == 6 && segments[2].equals("state")) {
            repoTransportCommand.setForTransportJobState(account, segments[3], segments[4], segments[5]);
            adminCommand.doGet(request, response);
        } else if (segments.length == 6 && segments[2].equals("statehistory")) {
            repoTransportCommand.setForTransportHistory(account, segments[3], segments[4], segments[5]);
            adminCommand.doGet(request, response);
        } else {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        }
    }


    private void fetchRepoAndTenantInfo(HttpServletRequest request, HttpServletResponse response, String[] segments,
            String account) throws IOException, ServletException {

        // Segment count picks the query. In the four-segment form, segments[3] is not read, and
        // the five-segment form takes the tenant from segments[4].
        if (segments.length == 2) { // account info
            RepositoryCommand repoCommand = new RepositoryCommand();
            repoCommand.getRepositories(response, account, null);

        } else if (segments.length == 3) { // para = repositoryID

            RepositoryCommand repoCommand = new RepositoryCommand();
            repoCommand.getRepository(response, account, segments[2], false);

        } else if (segments.length == 4) { // tenants of one repo

            RepositoryCommand repoCommand = new RepositoryCommand();
            repoCommand.getTenants(response, account, segments[2], null);

        } else if (segments.length == 5) { // info for one tenant in one repo

            RepositoryCommand repoCommand = new RepositoryCommand();
            repoCommand.getTenants(response, account, segments[2], segments[4]);

        } else {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        }


    }


    @Override
    protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {

        String[] segments = ServletUtil.parseUrlSegments(request);

        if (logger.isInfoEnabled()) {
            String message = new StringBuilder("Account Operator Servlet - DELETE with url segments ").append(
                    Arrays.toString(segments)).toString();
            logger.info(message);
        }

        // Only three or five segments are accepted, and this is checked before resource control is
        // entered. For example, acc/repos/r1 deletes repository r1, and acc/repos/r1/x/t1 passes
        // t1 as the tenant while leaving segments[3] unread.
        if (segments.length != 3 && segments.length != 5) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        String account = getAccount(segments);

        EcmResourceControlParallelThreadsInfo info = new EcmResourceControlParallelThreadsInfo(request, account, true);
        try {
            EcmResourceControlManager.enterRcParallelThreads(info);
            if (!info.isAllowed()) {
                EcmResourceControlParallelThreads.fail429(request, response, new StringBuilder(
                        "too many recources used by account ").append(account).toString(), null);
                return;
            }

            if (segments[1].equals(COMMAND_REPOSITORY)) {

                if (segments.length == 3) {

                    RepositoryCommand repoCommand = new RepositoryCommand();
                    repoCommand.deleteRepository(request, response, account, segments[2], null);

                } else if (segments.length == 5) {

                    RepositoryCommand repoCommand = new RepositoryCommand();
                    repoCommand.deleteRepository(request, response, account, segments[2], segments[4]);

                } else {
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                }

            } else {
                // DELETE supports only the repos command; any other command gets 404.
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }

        } finally {
            EcmResourceControlManager.leaveRcParallelThreads(info);
        }
    }

    /**
     * Returns segment 0, or null when there is no segment array at all; an empty array makes the
     * index access throw.
     */
    private String getAccount(String[] segments) {
        return segments != null ? segments[0] : null;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        String[] segments = ServletUtil.parseUrlSegments(request);

        if (logger.isInfoEnabled()) {
            String message = new StringBuilder("Account Operator Servlet - POST with url segments ").append(
                    Arrays.toString(segments)).toString();
            logger.info(message);
        }
        String account = getAccount(segments);

        EcmResourceControlParallelThreadsInfo info = new EcmResourceControlParallelThreadsInfo(request, account, true);
        try {
            EcmResourceControlManager.enterRcParallelThreads(info);
            if (!info.isAllowed()) {
                EcmResourceControlParallelThreads.fail429(request, response, new StringBuilder(
                        "too many recources used by account ").append(account).toString(), null);
                return;
            }

            if (segments[1].equals(COMMAND_REPOSITORY)) {

                // Two segments (acc/repos) create a repository from the request. Four segments add
                // a tenant to repository segments[2], and segments[3] is not read. Other counts
                // are logged at info level and get 400.
                if (segments.length == 2) {

                    RepositoryCommand repoCommand = new RepositoryCommand();
                    repoCommand.createRepository(request, response, account);

                } else if (segments.length == 4) {

                    RepositoryCommand repoCommand = new RepositoryCommand();
                    repoCommand.addTenant(request, response, account, segments[2]);

                } else {
                    Tracer.logInfo(logger, new StringBuilder(
                            "account operator create wrong segments: ").append(Arrays.toString(segments)).toString());
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                }

            } else if (segments[1].equals(COMMAND_REPO_TRANSPORT)) {

                RepoTransportCommand repoTransportCommand = new RepoTransportCommand();
                // Both transport forms need five segments, acc/repotransport/export or
                // import/repo/id; segments[3] is the repository and segments[4] is passed through
                // as the job or export identifier.
                if (segments.length == 5 && segments[2].equals("export")) {

                    repoTransportCommand.setForExport(account, segments[3], segments[4]);
                    repoTransportCommand.doPost(request, response);

                } else if (segments.length == 5 && segments[2].equals("import")) {
                    
                    String jobId = segments[4]; 
                    repoTransportCommand.setForImport(account, segments[3], jobId);
                    repoTransportCommand.doPost(request, response);
                    
                } else {
                    Tracer.logInfo(logger, new StringBuilder(
                            "account operator transport wrong segments: ").append(Arrays.toString(segments)).toString());
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                }
                
            } else {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }

        } finally {
            EcmResourceControlManager.leaveRcParallelThreads(info);
        }
    }

    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        String[] segments = ServletUtil.parseUrlSegments(request);

        if (logger.isInfoEnabled()) {
            String message = new StringBuilder("Account Operator Servlet - PUT with url segments ").append(
                    Arrays.toString(segments)).toString();
            logger.info(message);
        }

        // Same guard as in GET: no command segment means 404 before resource control is entered.
        if (segments.length < 2) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        String account = getAccount(segments);

        EcmResourceControlParallelThreadsInfo info = new EcmResourceControlParallelThreadsInfo(request, account, true);
        try {
            EcmResourceControlManager.enterRcParallelThreads(info);
            if (!info.isAllowed()) {
                EcmResourceControlParallelThreads.fail429(request, response, new StringBuilder(
                        "too many recources used by account ").append(account).toString(), null);
                return;
            }

            if (segments[1].equals(COMMAND_REPOSITORY)) {

                // Three segments update the repository segments[2]. Five segments update it with
                // segments[4] as the tenant, and segments[3] is not read.
                if (segments.length == 3) {

                    RepositoryCommand repoCommand = new RepositoryCommand();
                    repoCommand.updateRepository(request, response, account, segments[2], null);

                } else if (segments.length == 5) {

                    RepositoryCommand repoCommand = new RepositoryCommand();
                    repoCommand.updateRepository(request, response, account, segments[2], segments[4]);

                } else {
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                }

            } else if ((segments[1].equals("export") || segments[1].equals("import")) 
                    && Boolean.TRUE.equals(request.getSession().getAttribute("ECM_S2S"))) {
                
                
                // Mirrors the GET export and import path but calls doPut. Segment 3 is again
                // ignored, and the tenant comes from the current context.
                if (segments.length == 5) {
                                        
                    String action = segments[1];
                    String repository = segments[2];
                    String job = segments[4];
                    
                    // As in GET, a null tenant is logged and the request is answered with an
                    // error.
                    TenantData tenant = TenantApiHelper.getTenantData();
                    if (tenant == null) {
                        logger.error("Account Operator Servlet - Transport REST API - tennatData must not be null");
                        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                        return;
                    }
                    
                    if (logger.isInfoEnabled()) {
                        String message = new StringBuilder("Account Operator Servlet - Transport REST API - PUT (action='")
                                .append(action).append("', account='").append(account).append("', repository='")
                                .append(repository).append("', tenant='").append(tenant.getAlias()).append("', job='")
                                .append(job).append("')").toString();
                        logger.info(message);
                    }

                    ExportImportCommand exportImportCommand = new ExportImportCommand(action, account, repository, tenant, job);
                    exportImportCommand.doPut(request, response);
                    
                } else {
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                }
                
            } else {
                // Any other command, or export or import without ECM_S2S, gets 404.
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }

        } finally {
            EcmResourceControlManager.leaveRcParallelThreads(info);
        }
    }

    /**
     * Treats only null and the exact empty string as blank; a string of spaces counts as not
     * blank.
     */
    static class StringUtils {
        public static final String BLANK = "";

        public static boolean isBlank(String string) {
            return string == null || string.equals(BLANK);
        }

        public static boolean isNotBlank(String string) {
            return !isBlank(string);
        }
    }
}
