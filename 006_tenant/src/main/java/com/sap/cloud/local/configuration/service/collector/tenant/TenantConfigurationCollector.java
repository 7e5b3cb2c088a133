/*
 * Servlet mapped to /tenant that answers GET requests with status 401, a JSON content type and
 * UTF-8 encoding but no body, logging the requested configuration path at debug level.
 */
package com.sap.cloud.local.configuration.service.collector.tenant;

import com.sap.cloud.local.configuration.service.api.ClientRequestContext;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

@WebServlet("/tenant")
public class TenantConfigurationCollector extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(TenantConfigurationCollector.class);

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) {

		// The request-context attribute is only read when debug logging is enabled, so the lookup
		// is skipped otherwise.
		if (logger.isDebugEnabled()) {
			ClientRequestContext configurationRequestContext = (ClientRequestContext)request.getAttribute("com.sap.cloud.local.configuration.service.api.ClientRequestContext");
			logger.debug("Request for tenant id " + configurationRequestContext.getConfigurationPath());
		}

		// The status is fixed; no tenant data is looked up or written, so the body stays empty.
		int statusCode = HttpServletResponse.SC_UNAUTHORIZED;
		String contentType = "application/json"; 
		
        response.setContentType(contentType);  
        response.setStatus(statusCode);
        response.setCharacterEncoding("utf-8");		
	}

}
