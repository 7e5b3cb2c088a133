package com.sap.ecm.gateway.mongodb.servlet;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * this forwarding servlet will forward console HTTP requests to the
 * server2server admin servlet
 *
 */

public class ConsoleCommandServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	// default path if not set in servlet config
	private static final String TARGET_URL_PREFIX = "/s2s/admin";
	private static final String SLASH = "/";
	// example console URL path 
	private static final String URL_TEMPLATE = "<servlet>/v1/instances/<account>/ecm/v1/...";
	
	private static final String SERVLET_INIT_KEY_TARGET_SERVLET = "TARGET_SERVLET";
	private String accountOperatorServletUrlPrefix = TARGET_URL_PREFIX;

	@Override
	public void init(ServletConfig config) throws ServletException {
		// A missing or empty init parameter keeps the default prefix.
		String cfgValue = config.getInitParameter(SERVLET_INIT_KEY_TARGET_SERVLET);
		if (cfgValue != null && cfgValue.length() > 0) {
			accountOperatorServletUrlPrefix = cfgValue;
		}
		super.init(config);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		forwardHttpRequest(req, resp);
	}
	
	@Override
	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		forwardHttpRequest(req, resp);
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		forwardHttpRequest(req, resp);
	}
	
	@Override
	protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		forwardHttpRequest(req, resp);
	}
	
	private void forwardHttpRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String pathInfo = req.getPathInfo();
		String path = createTargetUrl(pathInfo);
		RequestDispatcher dispatcher = req.getRequestDispatcher(path);
		dispatcher.forward(req, resp);
	}

	private String createTargetUrl(String pathInfo) throws ServletException {
		// Split keeps the empty segment before the leading slash but drops trailing empty ones, so
		// "/a/b/c/d/e/" yields 6 segments and is accepted. A null path info (no extra path after
		// the servlet mapping) fails here with a NullPointerException, not the ServletException
		// below.
		String[] segments = pathInfo.split(SLASH);
		StringBuilder sb = new StringBuilder(accountOperatorServletUrlPrefix);
		// At least six segments are needed because index 3 and index 6 onward are read.
		if (segments.length < 6) {
			throw new ServletException("Unknown URL path: " 
					+ pathInfo + " (must start with " + URL_TEMPLATE + ")");
		}
		// Only the account (segment 3) and segments 6 onward are kept; "v1", "instances", the
		// service name and its version are dropped. Example: "/v1/instances/acc/ecm/v1/repositories"
		// becomes prefix + "/acc/repositories".
		sb.append(SLASH);
		sb.append(segments[3]);
		for (int i = 6; i < segments.length; i++) {
			sb.append(SLASH);
			sb.append(segments[i]);
		}
		return sb.toString();
	}
}
