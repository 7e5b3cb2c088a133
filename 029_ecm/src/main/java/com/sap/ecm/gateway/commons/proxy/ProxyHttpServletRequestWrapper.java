/*
 * Overrides the scheme, host, port, secure flag, context path, request URI and request URL of a
 * wrapped servlet request. These values are parsed once from a base URL in the constructor; every
 * other call goes to the wrapped request. The request URI is rebuilt from the base path plus the
 * servlet path and path info of the wrapped request.
 */
package com.sap.ecm.gateway.commons.proxy;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Presents a request as if it had been sent to the given base URL (scheme, host, port and
 * context path), so that URLs built from the request point to the proxy in front of the server.
 */
public class ProxyHttpServletRequestWrapper extends HttpServletRequestWrapper {

	private final URI baseUri;
	private final String contextPath;

	public ProxyHttpServletRequestWrapper(HttpServletRequest request, String baseUrl) throws MalformedURLException {
		super(request);
		try {
			// A malformed URL fails in the URL constructor. A URISyntaxException from toURI is
			// rethrown as MalformedURLException, so callers handle a single checked type.
			this.baseUri = new URL(baseUrl).toURI();
		} catch (URISyntaxException e) {
			throw new MalformedURLException(e.getMessage());
		}
		String path = baseUri.getPath() == null ? "" : baseUri.getPath();
		this.contextPath = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}

	@Override
	public String getScheme() {
		return baseUri.getScheme();
	}

	@Override
	public String getServerName() {
		return baseUri.getHost();
	}

	@Override
	public int getServerPort() {
		if (baseUri.getPort() >= 0) {
			return baseUri.getPort();
		}
		return "https".equalsIgnoreCase(baseUri.getScheme()) ? 443 : 80;
	}

	@Override
	public boolean isSecure() {
		return "https".equalsIgnoreCase(baseUri.getScheme());
	}

	@Override
	public String getContextPath() {
		return contextPath;
	}

	@Override
	public String getRequestURI() {
		String servletPath = getServletPath() == null ? "" : getServletPath();
		String pathInfo = getPathInfo() == null ? "" : getPathInfo();
		// The URI of the incoming request is not used here. Context "/ecm", servlet path "/cmis"
		// and path info "/json" give "/ecm/cmis/json".
		return contextPath + servletPath + pathInfo;
	}

	@Override
	public StringBuffer getRequestURL() {
		StringBuffer sb = new StringBuffer();
		sb.append(getScheme()).append("://").append(getServerName());
		if (baseUri.getPort() >= 0) {
			sb.append(':').append(baseUri.getPort());
		}
		sb.append(getRequestURI());
		return sb;
	}
}
