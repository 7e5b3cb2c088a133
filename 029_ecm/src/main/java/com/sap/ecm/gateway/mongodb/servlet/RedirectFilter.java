/*
 * Decides for each request whether it may be handled on this cluster group or must be redirected
 * elsewhere. doFilter takes the account from the path for the account operator servlet and from
 * the CMIS context otherwise. It takes the repository unique name from the first path segment for
 * the repository admin servlet and from request headers otherwise.
 * ClusterGroupRepoRedirectionManager then receives both with the full original URL; a non-null
 * result becomes a redirect, while null passes the request down the chain. A missing account or
 * admin name yields 400, and an IOException yields 500 unless the response is already committed.
 */
package com.sap.ecm.gateway.mongodb.servlet;

import com.sap.ecm.gateway.clustergrouprepo.ClusterGroupRepoRedirectionManager;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The RedirectFilter filters all request to guarantee that they are 
 * processed on the cluster group where the corresponding DB has been 
 * located.
 * 
 * If the request is processed at another cluster group a redirect is sent
 * to the client.
 * 
 */
public class RedirectFilter implements Filter {

	private static final Logger LOG = LoggerFactory.getLogger(RedirectFilter.class); 
	/**
	 * Header carrying the URL-encoded unique name; it is checked before the two unencoded header
	 * names.
	 */
	private static final String ECM_REP_UNIQUE_NAME = "X-EcmRepUniqueNameEnc";

	@Override
	public void destroy() {
		//nothing to be done here
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		//nothing to be done here
	}

	@Override
	public void doFilter(ServletRequest servletRequest,
			ServletResponse servletResponse, FilterChain filterchain)
			throws IOException, ServletException {
		// only HTTP requests are supported
		if (!(servletRequest instanceof HttpServletRequest)) {
			// Non-HTTP requests are only logged: the chain is not called and nothing is written to
			// the response.
			LOG.error("Invalid request, request is not a HttpServletRequest!");
			return;
		}
		
		// for the same reason as above ..
		if (!(servletResponse instanceof HttpServletResponse)) {
			LOG.error("Invalid request, response is not a HttpServletResponse!");
			return;			
		}
		
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		
		String account = null;

		try {		
			// The target servlet's class decides how the account is extracted from the request.
			String currentServletsClassName = ServletUtil.getCurrentServletsClassName(request);
			if (currentServletsClassName.equals(AccountOperatorServlet.class.getName())) {
				account = getAccountFromAccountOperatorUrl(request);
			} else {
				account = getAccountFromCmisUrl(request);
			}

			// Both extraction paths return null when no account can be found, which ends the
			// request with 400.
			if (account == null) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST,
						"No account provided");
				return;
			}
	
			String uniqueRepoName = null;
			if (currentServletsClassName.equals(RepositoryAdminServlet.class.getName())) {
				String[] segments = ServletUtil.parseUrlSegments(request);
				// For the repository admin servlet the unique name must be the first path segment,
				// so an empty path is rejected.
				if (segments.length ==  0) {
					response.sendError(HttpServletResponse.SC_BAD_REQUEST,
							"No unique name provided");
					return;
				}
				uniqueRepoName = segments[0];			
			} else {
				// May be null when none of the three headers is present; it is passed on unchanged
				// to getRedirectUrl.
				uniqueRepoName = getUniqueRepoName(request);
			}
	
			String redirectUrl = getRedirectUrl(request, account, uniqueRepoName);
	
			if (redirectUrl != null) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Account "
							+ account
							+ " found in on other cluster group, redirect to: "
							+ redirectUrl);
				}
				// After a redirect the chain is not called, so the target servlet never runs on
				// this node.
				response.sendRedirect(redirectUrl);
			} else {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Account "
							+ account
							+ " found in this cluster group, do not redirect.");
				}
				
				// A null redirect URL means the repository belongs to this cluster group, so
				// normal processing continues.
				filterchain.doFilter(request, response);
			}
		} catch (IOException e) {
			// This also catches the UnsupportedEncodingException that decodeUTF8 may rethrow.
			LOG.warn("IOException occurred in RedirectFilter", e );
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}

	private String getAccountFromCmisUrl(HttpServletRequest request) {
		String account;
		try {
			EcmContext context = EcmConfigForMongoDbMaster
					.getContextWithMasterCounter(request);
			account = context.getAccount();
		} catch (CmisInvalidArgumentException e) {
			LOG.warn("Request to CMIS URL without account detected "
					+ request.getRequestURI());
			account = null;
		}
		return account;
	}

	private String getAccountFromAccountOperatorUrl(HttpServletRequest request) {
		String account = null;

		// The leading slash yields an empty first element: "/acc1/repos" splits to ["", "acc1",
		// "repos"], so index 1 holds the account.
		String[] segments = parseUrlSegments(request.getPathInfo());
		if (segments != null && segments.length > 0) {
			account = segments[1];
		} else {
			LOG.info("AccountOperator url doesn't contain the account segment, path-info was '" + request.getPathInfo() + "'");
		}
		return account;
	}

	private String getRedirectUrl(HttpServletRequest request, String account,
			String uniqueRepoName) {

		// getRequestURL returns a new buffer without the query string, so the query is appended to
		// keep the parameters in the redirect target.
		StringBuffer origUrl = request.getRequestURL();
		String queryString = request.getQueryString();
		if (queryString != null) {
			origUrl.append("?");
			origUrl.append(queryString);
		}

		// A null result means no redirect is needed for this account and unique name.
		String redirectUrl = ClusterGroupRepoRedirectionManager.getRedirectUrlForNameWithOriginalUrl(account,
				uniqueRepoName, origUrl.toString());
		return redirectUrl;
	}
	
	private static String[] parseUrlSegments(String pathInfo) {
		// A null path info becomes an empty array instead of a NullPointerException.
		if (pathInfo == null) {
			return new String[] {};
		} 
		return pathInfo.split("/"); 
	}

	private String getUniqueRepoName(HttpServletRequest request) 
			throws UnsupportedEncodingException {
		
		// try first with the encoded header, only when this fails try the unencoded
		String uniqueRepName = request.getHeader(ECM_REP_UNIQUE_NAME);
		// Example: a header value "my%20repo" is decoded to "my repo"; an empty encoded header
		// falls back to the unencoded names.
		if (uniqueRepName!=null && uniqueRepName.length()>0) {
			// only the encoded could be not null, therefore we may only decode it
			uniqueRepName = decodeUTF8(uniqueRepName);
		} else {
			// both could be null, no decoding then either
			uniqueRepName = request.getHeader("X-EcmRepUniqueName");
			// "X-EcmRepUniqueName" takes precedence over "EcmRepUniqueName"; neither is decoded.
			if (uniqueRepName==null) {
				uniqueRepName = request.getHeader("EcmRepUniqueName");
			}
		}
		return uniqueRepName;
	}

	private static String decodeUTF8(String message) throws UnsupportedEncodingException {
		try {
			// URLDecoder also turns "+" into a space, so a literal plus must arrive as "%2B".
			return URLDecoder.decode(message, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// The input is logged and the exception rethrown, so doFilter ends the request with
			// 500.
			LOG.error("Could not decode input" +message, e);
			throw e;
		}
	}
}
