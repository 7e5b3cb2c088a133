/*
 * Serves GET requests on every path of the web application. It either answers with a JSON list of
 * all servlet mappings or forwards to the servlet mapped at the requested service id. service
 * first validates the method, URI and Accept header, then strips the context path and parses the
 * rest into a ClientRequestContext. Parse failures and unknown service ids end in 400. The parsed
 * context is stored as a request attribute under its class name so the servlet forwarded to can
 * read it.
 */
package com.sap.cloud.local.configuration.service;

import com.google.gson.Gson;
import com.sap.cloud.local.configuration.service.api.ClientRequestContext;
import com.sap.cloud.local.configuration.service.utils.common.ClientRequestParser;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebServlet(value = "/*")
public class ConfigurationHttpHandler extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory
			.getLogger(ConfigurationHttpHandler.class);

	protected static final String APPLICATION_JSON = "application/json";
	protected static final String HEADER_ACCEPT = "Accept";
	protected static final String METHOD_GET = "GET";
	protected static final String CONFIG_REQUEST_PREFIX = "config";
	protected static final char SLASH = '/';

	@Override
	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		// When validation fails, validateHttpRequest has already sent the error response, so the
		// method must stop without writing anything more.
		if (!validateHttpRequest(request, response)) {
			return;
		}
		logger.debug(
				"Received request for configuration [" + request.getRequestURI()
						+ "]");

		String strippedRequestURI = removeContextPath(request);
		ClientRequestContext configurationRequestContext = null;

		try {
			configurationRequestContext = ClientRequestParser
					.getRequestContext(strippedRequestURI);
		} catch (IllegalStateException ise) {
			// A parser IllegalStateException becomes a 400 whose message is the exception text.
			response.sendError(HttpServletResponse.SC_BAD_REQUEST,
					ise.getMessage());
			return;
		}

		// Not a configuration request: list the mappings of all registered collectors
		if (!configurationRequestContext.isConfigurationRequest()) {
			Set<String> registeredConfigurationCollectors = getRegisteredConfigurationCollectors(
					request.getServletContext());
			response.setStatus(HttpServletResponse.SC_OK);
			response.setContentType(APPLICATION_JSON);
			PrintWriter writer = response.getWriter();
			writer.println((new Gson()).toJson(registeredConfigurationCollectors));
			writer.close();
			return;
		}

		// Set before the forward so the target collector finds the context under the
		// ClientRequestContext class name.
		request.setAttribute(ClientRequestContext.class.getName(),
				configurationRequestContext);

		String serviceId = configurationRequestContext.getServiceId();
		// Mappings start with a slash, so the id is normalised to match them: id "db" becomes
		// "/db" and is found if a servlet is mapped at "/db".
		if (serviceId.charAt(0) != SLASH) {
			serviceId = SLASH + serviceId;
		}
		// "/*" maps every path to this servlet, so only a service id that a collector is mapped
		// at gets a dispatcher; any other id gets 400 rather than 404.
		RequestDispatcher rd = getRegisteredConfigurationCollectors(getServletContext())
				.contains(serviceId) ? getServletContext().getRequestDispatcher(serviceId) : null;
		if (rd != null)
			rd.forward(request, response);
		else {
			String error = "No service configuration collector available for service "
					+ configurationRequestContext.getServiceId()
					+ " specified in uri [" + request.getRequestURI() + "]";
			logger.error(error);
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, error);
		}
	}

	protected String removeContextPath(HttpServletRequest request) {
		String contextPath = request.getContextPath();
		String requestURI = request.getRequestURI();
		// Keeps the path after the context path: context "/cfg" and URI "/cfg/config/db" give
		// "/config/db"; this relies on the URI beginning with the context path.
		return requestURI.substring(contextPath.length());
	}

	protected boolean validateHttpRequest(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		// The comparison is case-sensitive, so only exactly "GET" passes; anything else gets 405.
		if (!request.getMethod().equals(METHOD_GET)) {
			logger.error("Unsupported request method: " + request.getMethod());
			response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED,
					"Unsupported request method: " + request.getMethod());
			return false;
		}

		if (request.getRequestURI() == null) {
			logger.error("Empty request path");
			response.sendError(HttpServletResponse.SC_BAD_REQUEST,
					"Empty request path");
			return false;
		}

		// The header must equal "application/json" exactly; a missing header or a list such as
		// "application/json, text/plain" is rejected with 400.
		if (!APPLICATION_JSON.equals(request.getHeader(HEADER_ACCEPT))) {
			logger.error(
					"Unsupported ACCEPT header: " + request.getHeader(HEADER_ACCEPT));
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "ACCEPT header ["
					+ request.getHeader(HEADER_ACCEPT) + "] is not supported");
			return false;
		}

		return true;
	}

	protected Set<String> getRegisteredConfigurationCollectors(
			ServletContext context) {
		Set<String> registeredMappings = new HashSet<>();
		Map<String, ? extends ServletRegistration> servletRegistrations = context
				.getServletRegistrations();

		Iterator<String> iterator = servletRegistrations.keySet().iterator();
		while (iterator.hasNext()) {
			ServletRegistration reg = servletRegistrations.get(iterator.next());
			registeredMappings.addAll(reg.getMappings());
		}

		return registeredMappings;
	}

}
