/*
 * Servlet filter that handles requests carrying an X-CmisBaseUrl header. It URL-decodes the header
 * as UTF-8 and passes a request wrapper built from that base URL down the chain. Non-HTTP requests
 * and requests without the header continue unchanged. A MalformedURLException while building the
 * wrapper ends the request with 400. With profiling enabled, the work before and after the chain
 * call is each bracketed by enterService/enter and exit/exitService.
 */
package com.sap.ecm.gateway.commons.proxy;

import com.sap.ecm.gateway.commons.profiling.ProfilingManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLDecoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProxyFilter implements Filter {

    private static final String HTTPHEADER_X_CMIS_BASE_URL = "X-CmisBaseUrl";
    private static final ProfilingManager profilingManager = ProfilingManager.getInstance();

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // DO NOTHING
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {

        if (profilingManager.isProfilingEnabled()) {
            profilingManager.enterService();
            profilingManager.enter("ProxyFilter.doFilter(before)");
        }

        try {
            if ((servletRequest instanceof HttpServletRequest)) {
                HttpServletRequest request = (HttpServletRequest) servletRequest;
                String baseUrl = request.getHeader(HTTPHEADER_X_CMIS_BASE_URL);
                if (baseUrl != null) {
                    try {
                        servletRequest = new ProxyHttpServletRequestWrapper(request, URLDecoder.decode(baseUrl, "UTF-8"));
                    } catch (MalformedURLException e) {
                        ((HttpServletResponse) servletResponse).sendError(HttpServletResponse.SC_BAD_REQUEST);
                        // Returning skips the rest of the chain, but the finally block still
                        // closes the open profiling section.
                        return;
                    }
                }
            }
        } finally {
            // The profiling flag is read again rather than remembered, so enter and exit stay
            // paired only if it does not change in between.
            if (profilingManager.isProfilingEnabled()) {
                profilingManager.exit();
                profilingManager.exitService();
            }
        }

        // Runs outside both profiling brackets, so downstream time is not counted under this
        // filter.
        filterChain.doFilter(servletRequest, servletResponse);

        if (profilingManager.isProfilingEnabled()) {
            profilingManager.enterService();
            profilingManager.enter("ProxyFilter.doFilter(after)");
        }

        // Closes the after section immediately, so it records no work between entry and exit.
        if (profilingManager.isProfilingEnabled()) {
            profilingManager.exit();
            profilingManager.exitService();
        }

    }

    @Override
    public void destroy() {

    }

}
