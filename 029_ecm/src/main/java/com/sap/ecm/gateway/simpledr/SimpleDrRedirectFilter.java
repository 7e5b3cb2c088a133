/*
 * Servlet filter that routes a request by account and repository, read from the X-EcmSdrAccount
 * and X-EcmSdrUniqueRepoName headers and UTF-8 decoded. It asks ClusterGroupRepoRedirectionManager
 * whether another cluster group serves that repository. If it does, the client is redirected to
 * the URL returned; otherwise the request continues down the filter chain.
 */
package com.sap.ecm.gateway.simpledr;

import com.sap.ecm.gateway.clustergrouprepo.ClusterGroupRepoRedirectionManager;
import com.sap.ecm.gateway.commons.util.EcmContext;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleDrRedirectFilter implements Filter {
	private final static Logger LOG = LoggerFactory.getLogger(SimpleDrRedirectFilter.class);

	@Override
	public void destroy() {
	}

	@Override
	public void init(FilterConfig cfg) throws ServletException {
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp,
			FilterChain chain) throws IOException, ServletException {
		// Non-HTTP requests or responses are only logged; the chain is not called and nothing is
		// written back.
		if (!(req instanceof HttpServletRequest)) {
			LOG.error("Invalid request, request is not a HttpServletRequest!");
			return;
		}
		if (!(resp instanceof HttpServletResponse)) {
			LOG.error("Invalid request, response is not a HttpServletResponse!");
			return;
		}

		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) resp;

		String account = request.getHeader("X-EcmSdrAccount");
		// A missing header yields 400 before any decoding or lookup.
		if (account == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No account provided");
			return;
		}
		account = EcmContext.decodeUTF8(account);
		String uniqueRepoName = request.getHeader("X-EcmSdrUniqueRepoName");
		if (uniqueRepoName == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No repository name provided");
			return;
		}
		uniqueRepoName = EcmContext.decodeUTF8(uniqueRepoName);

		// The try also covers chain.doFilter, so an IOException from later filters or the servlet
		// is turned into a 500 here; ServletException still propagates.
		try {
			String redirectUrl = getRedirectUrl(request, account, uniqueRepoName);
			if (redirectUrl != null) {
				// request is not in this cluster -> redirect
				if (LOG.isDebugEnabled()) {
					LOG.debug("Account " + account + " and repository " + uniqueRepoName + " found in on other cluster group, redirect to: " + redirectUrl);
				}
				response.sendRedirect(redirectUrl);
			}
			else {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Account " + account + " and repository " + uniqueRepoName + " found in this cluster group, do not redirect.");
				}
				chain.doFilter(request, response);
			}
		}
		catch (IOException e) {
			LOG.warn("IOException occurred in RedirectFilter", e);

			// Once the response is committed its status can no longer change, so the error is then
			// only logged.
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}

		}
	}

	/**
	 * @param request
	 *            HTTP request
	 * @param account
	 *            account name
	 * @param uniqueRepoName
	 *            unique repository name
	 * @return Returns URL to redirect to if cluster other than this cluster is
	 *         responsible for repository, null otherwise
	 */
	private String getRedirectUrl(HttpServletRequest request, String account, String uniqueRepoName) {
		// The full incoming URL, with "?" and the query string appended when present, is handed to
		// the manager, which builds the redirect target from it.
		StringBuffer origUrl = request.getRequestURL();
		String queryString = request.getQueryString();
		if (queryString != null) {
			origUrl.append("?");
			origUrl.append(queryString);
		}
		String redirectUrl = ClusterGroupRepoRedirectionManager.getRedirectUrlForNameWithOriginalUrl(account, uniqueRepoName, origUrl.toString());
		return redirectUrl;
	}

}
