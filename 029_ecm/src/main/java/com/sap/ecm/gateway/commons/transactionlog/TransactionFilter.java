/*
 * Wraps each servlet request in transaction log records. Before passing the request down the
 * chain, it collects the tenant, tenant alias, account, application, user, HTTP method and URI,
 * and notes the start time. When profiling is on, the profiling manager times this preparation.
 * After the chain returns or throws, it reads the response status and hands the shared
 * TransactionLogger one record per additional entry, then one for the main entry. Code further
 * down the chain supplies those entries through request attributes set by TransactionLogger's
 * static helpers.
 */
package com.sap.ecm.gateway.commons.transactionlog;

import com.sap.ecm.gateway.commons.profiling.ProfilingManager;
import com.sap.ecm.gateway.commons.util.TenantApiHelper;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TransactionFilter implements Filter {
    private TransactionLogger transactionLog;
    private static final ProfilingManager profilingManager = ProfilingManager.getInstance();

    public void init(final FilterConfig config) throws ServletException {
        // The logger is a process-wide singleton, so destroy closes the stream for everyone
        // sharing it; a later write opens the file again because the stream is then null.
        transactionLog = TransactionLogger.getInstance();
    }

    public void destroy() {
        transactionLog.close();
    }

    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        if (profilingManager.isProfilingEnabled()) {
            profilingManager.enterService();
            profilingManager.enter("TransactionFilter.doFilter(before)");
        }
        String account;
        String application;
        String tenant;
        String tenantAlias;
        String user;
        String method;
        String url;
        long start;

        try {
            account = "";
            application = "";
            // These are the defaults for non-HTTP requests: tenant and alias show "?", and the
            // other fields stay empty strings.
            tenant = "?";
            tenantAlias = "?";
            user = "";
            method = "";
            url = "";

            if (request instanceof HttpServletRequest) {
                final HttpServletRequest httpRequest = (HttpServletRequest) request;

                tenant = TenantApiHelper.getId(httpRequest);

                tenantAlias = TenantApiHelper.getTenantAlias(httpRequest);

                // The array always has two elements, but either may be null, which the logger
                // writes as the text null.
                final String[] accApp = getAccountAndApplication(httpRequest);
                account = accApp[0];
                application = accApp[1];

                if (httpRequest.getUserPrincipal() != null) {
                    user = httpRequest.getUserPrincipal().getName();
                }

                method = httpRequest.getMethod();
                url = httpRequest.getRequestURI();
            }

            // This is taken after the lookups above, so the logged duration covers the chain and
            // the logging, not this setup.
            start = System.currentTimeMillis();
        } finally {
            // Closing the profiling section in finally keeps enter and exit paired when a lookup
            // throws.
            if (profilingManager.isProfilingEnabled()) {
                profilingManager.exit();
                profilingManager.exitService();
            }
        }

        try {
            chain.doFilter(request, response);
        } finally {
            // A status of 0 marks a response that is not HTTP.
            int status = 0;
            if (response instanceof HttpServletResponse) {
                status = ((HttpServletResponse) response).getStatus();
            }
            // Additional entries are written first, in list order, each as its own line that
            // repeats the request fields.
            final List<TransactionInfos> addtionalEntries = TransactionLogger.getAdditionalTransLogInfos(request);
            if (addtionalEntries != null) {
                for (final TransactionInfos nextEntries : addtionalEntries) {
                    transactionLog.log(account, application, tenant, tenantAlias, user, method, url, status, start,
                            nextEntries);
                }
            }
            // The main entry is logged even when null; that line then lacks the seven entry
            // fields.
            final TransactionInfos logEntries = TransactionLogger.getTransLogInfo(request);
            transactionLog.log(account, application, tenant, tenantAlias, user, method, url, status, start,
                    logEntries);
        }
    }

    /**
     * The account source is chosen by priority: role access filter properties first, then client
     * certificate properties, then the X-Account header, falling back to an account header. Only
     * the certificate case fills the application, from its appliance value; the other cases use
     * "-".
     */
    public static String[] getAccountAndApplication(final HttpServletRequest request) {
        String[] result = null;

        final Properties roleAccessFilterProperties = (Properties) request.getAttribute("roleAccessFilterProperties");
        final Properties certProperties = (Properties) request.getAttribute("clientProperties");
        if (roleAccessFilterProperties != null) {
            final String account = roleAccessFilterProperties.getProperty("account");
            result = new String[] { account, "-" };
        } else if (certProperties != null) {
            result = new String[] {
                    certProperties.getProperty("account"),
                    (String) certProperties.get("appliance") };
        } else {
            String account = request.getHeader("X-Account");
            if (account == null) {
                account = request.getHeader("account");
            }
            result = new String[] { account, "-" };
        }

        return result;
    }
}
