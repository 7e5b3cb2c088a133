package com.sap.ecm.server.internal.impl;

import com.sap.core.jpaas.security.saml2.service.cfg.SAML2ConfigurationJPaaSImpl;
import com.sap.core.jpaas.security.saml2.service.cfg.SAML2JPaaSConfigurationReader;
import com.sap.security.saml2.sp.sso.SAML2Authentication;

import java.io.IOException;
import java.net.URLDecoder;
import java.security.Principal;
import java.util.Locale;

import javax.security.auth.login.LoginException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts the authentication user name from several possible sources.
 *
 * The consumer must extend this and implement the platform dependent methods.
 *
 * Currently several sources are supported:
 *
 *  - HTTP session attribute
 *
 *  - HTTP header X-EcmUserEnc
 *
 *  - HTTP Authorization header (Basic or SAML 2.0)
 *
 * Requests without a user are treated as anonymous.
 */
public abstract class AbstractAuthFilter implements Filter {
	/** HTTP header carrying the URL encoded user name */
	public static final String HTTPHEADER_X_ECM_USER = "X-EcmUserEnc";

	/** Session attribute name holding the user name */
	public static final String SESSION_USER = "com.sap.ecm.user";
	
	private static final Logger LOG = LoggerFactory.getLogger(AbstractAuthFilter.class);

	// === Platform dependent ===============================    
    /** Decodes the given Base64 encoded string.
     * 
     * @param encoded the Base64 encoded string
     * @return the decoded bytes
     */
    protected abstract byte[] decode(String encoded);

	public void init(FilterConfig cfg) throws ServletException {
	}

	public void destroy() {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
			ServletException {
		if (!(request instanceof HttpServletRequest)) {
			fail(request, response, "Invalid request!");
			return;
		}

		HttpServletRequest httpRequest = (HttpServletRequest) request;
		String sessionUser = getSessionUser(httpRequest);
		if (sessionUser != null) {
			httpRequest = createNewHttpServletRequest(httpRequest, sessionUser);
		} else {
			String userHeader = httpRequest.getHeader(HTTPHEADER_X_ECM_USER);
			if (userHeader != null) {
				String user = URLDecoder.decode(userHeader.trim(), "UTF-8");
				if (user.length() > 0) {
					httpRequest = createNewHttpServletRequest(httpRequest, user);
				} else {
					LOG.error("Empty user header!");
				}
			} else if (httpRequest.getUserPrincipal() == null) {
				String authHeader = httpRequest.getHeader("Authorization");
				if (authHeader != null && authHeader.length() > 6) {
					String authHeaderLower = authHeader.toLowerCase(Locale.ENGLISH);
					if (authHeaderLower.startsWith("basic")) {
						String userAndPassword = new String(decode(authHeader.substring(6)), "ISO-8859-1");
						int colonIndex = userAndPassword.indexOf(':');
						if (colonIndex > 0) {
							String user = userAndPassword.substring(0, colonIndex);
							httpRequest = createNewHttpServletRequest(httpRequest, user);
						} else {
							LOG.error("Basic Auth: Empty user name!");
						}
					} else if (authHeaderLower.startsWith("saml2.0") && authHeader.length() > 8) {
						String saml2ResponseXML = new String(decode(authHeader.substring(8)), "UTF-8");
						SAML2ConfigurationJPaaSImpl saml2Config;

						SAML2JPaaSConfigurationReader cfgReader = SAML2JPaaSConfigurationReader
								.getConfigurationFileReader();
						saml2Config = cfgReader.getConfiguration();

						if (saml2Config == null) {
							fail(httpRequest, response, "Cannot read SAML configuration!");
							return;
						}

						if (!saml2Config.isEnabled()) {
							fail(httpRequest, response, "SAML is not enabled!");
							return;
						}

						Principal principal = null;
						try {
							String url = httpRequest.getRequestURL().toString();
							principal = SAML2Authentication.getInstance().validateResponse(saml2Config,
									saml2ResponseXML, null, url);
							httpRequest = createNewHttpServletRequest(httpRequest, principal);
						} catch (LoginException e) {
							fail(httpRequest, response, "SAML login failed.", e);
							return;
						}
					} else {
						LOG.error("Unknown Authorization header value!");
					}
				}
			}
		}
		
		if (httpRequest.getUserPrincipal() == null) {
			httpRequest = createNewHttpServletRequest(httpRequest, "{sap:builtin}anonymous");
		}

		chain.doFilter(httpRequest, response);
	}

	private void setSessionUser(HttpServletRequest httpRequest, String user) {
		httpRequest.getSession(true).setAttribute(SESSION_USER, user);
	}

	private String getSessionUser(HttpServletRequest httpRequest) {
		return (String) httpRequest.getSession(true).getAttribute(SESSION_USER);
	}

	private HttpServletRequest createNewHttpServletRequest(HttpServletRequest httpRequest, String user) {
		return createNewHttpServletRequest(httpRequest, new UserPrincipal(user));
	}

	private HttpServletRequest createNewHttpServletRequest(HttpServletRequest httpRequest, Principal principal) {
		setSessionUser(httpRequest, principal.getName());
		return new UserHttpServletRequest(httpRequest, principal);
	}
	
	private void fail(ServletRequest request, ServletResponse response, String msg) throws IOException {
		fail(request, response, msg, null);
	}
	
	private void fail(ServletRequest request, ServletResponse response, String msg, Throwable t)
			throws IOException {
		LOG.error(msg, t);
		if (response instanceof HttpServletResponse) {
			HttpServletResponse httpResponse = (HttpServletResponse) response;
			httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		}
	}

	private static class UserHttpServletRequest extends HttpServletRequestWrapper {
		private final Principal principal;

		public UserHttpServletRequest(HttpServletRequest request, Principal principal) {
			super(request);
			this.principal = principal;
		}

		@Override
		public Principal getUserPrincipal() {
			return principal;
		}
	}

	private static class UserPrincipal implements Principal {
		private final String user;

		public UserPrincipal(String user) {
			this.user = user;
		}

		@Override
		public String getName() {
			return user;
		}

		@Override
		public boolean equals(Object other) {
			if (other instanceof UserPrincipal) {
				return user.equals(((UserPrincipal) other).getName());
			}
			return false;
		}

		@Override
		public int hashCode() {
			return user.hashCode();
		}

		@Override
		public String toString() {
			return new StringBuilder("User: ").append(user).toString();
		}
	}
}
