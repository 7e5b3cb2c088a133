/*
 * A servlet filter that admits simple DR requests only after checking the account, token and
 * verification URL headers. The URL must equal a stored source entry. The token is then confirmed
 * either from an in-memory cache or by a GET to that URL's checktoken endpoint, and a 200 answer
 * is cached per account and URL. Accepted requests get the simpleDrTokenValidated attribute and go
 * down the chain; all others end with 400 or 403, plus an audit-log entry for token failures.
 */
package com.sap.ecm.gateway.simpledr;

import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.server.internal.AuditLogForwarder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class SimpleDrTokenFilter implements Filter {
    private static final Logger LOG = Logger.getLogger(SimpleDrTokenFilter.class);

    /**
     * Static and shared by all filter instances, while timeLastRead and the lock taken by
     * checkTokenWithCache belong to each instance.
     */
    private static Map<String, String> tokenCache = new HashMap<String, String>();

    private long timeLastRead;
    /**
     * 300,000 ms. After it passes, the whole cache is emptied at once; single entries do not
     * expire on their own.
     */
    private static final long CACHE_TIMEOUT = 5 * 60 * 1000;
    /**
     * Connect and read timeouts of the remote token check in milliseconds, as for the other peer
     * calls, so that a source that does not answer cannot hold the lock for ever.
     */
    private static final int CONNECT_TIMEOUT = 30000;
    private static final int READ_TIMEOUT = 30000;

    public void init(FilterConfig cfg) throws ServletException {
        this.timeLastRead = 0;
    }

    public void destroy() {
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {

        final HttpServletRequest httpRequest = (HttpServletRequest) request;
        final HttpServletResponse httpResponse = (HttpServletResponse) response;

        // get token from header and verify
        String account = httpRequest.getHeader("X-EcmSdrAccount");
        // A missing account yields 400 without an audit entry, unlike the token checks below,
        // which yield 403.
        if (account == null || account.isEmpty()) {
            final String msg = "No account found in simple DR request, request rejected";
            LOG.warn(msg);
            httpResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        // Header values are decoded before use, so the cache and the remote check work with
        // decoded values.
        account = EcmContext.decodeUTF8(account);
        LOG.debug("Account found in simple DR request: " + account);

        String authToken = httpRequest.getHeader("X-EcmSdrToken");
        if (authToken == null || authToken.isEmpty()) {
            final String msg = "No token found in simple DR request, request rejected";
            LOG.warn(msg);
            AuditLogForwarder.forbiddenAccessAttempt(httpRequest, "SimpleDrTokenFilter: No token in request");
            httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        authToken = EcmContext.decodeUTF8(authToken);

        final EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();

        String url = httpRequest.getHeader("X-EcmSdrTokenVerify");
        url = url == null ? null : EcmContext.decodeUTF8(url);
        // A missing URL only logs a warning; the request still fails below, because no source
        // entry equals null.
        if (url == null || url.isEmpty()) {
            final String msg = "No source-url found in simple DR request, request rejected";
            LOG.warn(msg);
        } else {
            if (LOG.isDebugEnabled()) {
                final String msg = "source-url found in simple DR request: " + url;
                LOG.debug(msg);
            }
        }

        // read trusted urls
        boolean isValid = false;
        final List<SimpleDrTrustedSource> trustedUrls = MongoDbSimpleDrTrustedSourceHelper.getEntries(null, context);
        for (SimpleDrTrustedSource simpleDrTrustedSource : trustedUrls) {
            // Only an exact string match counts, so a URL differing in case or by a trailing slash
            // matches no entry.
            if (simpleDrTrustedSource.getTrustedSourceUrl().equals(url)) {
                isValid = true;
                break;
            }
        }

        // The cached or remote token check runs only for a listed URL, so unlisted URLs are never
        // contacted.
        isValid = isValid && checkTokenWithCache(url, account, authToken);
        if (isValid) {
            if (LOG.isDebugEnabled()) {
                final String msg = "Accepting simple DR request: " + httpRequest.getRequestURI();
                LOG.debug(msg);
            }
            // Set before passing the request on, so later handlers can see that this filter
            // validated it.
            request.setAttribute("simpleDrTokenValidated", true);
            chain.doFilter(request, response);
        } else {
            final String msg = "Invalid token found in simple DR request, recjected";
            LOG.warn(msg);
            AuditLogForwarder.forbiddenAccessAttempt(httpRequest, "SimpleDrTokenFilter: Invalid token in request");
            httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
        }
    }

    /**
     * Synchronized on the filter instance so concurrent requests see a consistent cache. The first
     * call after init always clears the cache, because timeLastRead starts at 0.
     */
    private synchronized boolean checkTokenWithCache(String url, String account, String authToken) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - timeLastRead > CACHE_TIMEOUT) {
            tokenCache.clear();
            timeLastRead = currentTime;
        }
        final String cacheKey = cacheKey(url, account);
        String token = tokenCache.get(cacheKey);
        boolean ok;
        if (token == null) {
            ok = checkValidToken(url, account, authToken);
            // Only successful checks are cached, so a rejected token is checked remotely again on
            // every request.
            if (ok) {
                tokenCache.put(cacheKey, authToken);
            }
        } else {
            // On a hit the presented token must equal the stored one, so a different token for the
            // same account and URL is rejected without a remote call until the cache is next
            // cleared.
            ok = token.equals(authToken);
            if (LOG.isDebugEnabled()) {
                final String msg = "Token check result from cache was: " + ok;
                LOG.debug(msg);
            }
        }
        return ok;
    }

    private static String cacheKey(String url, String account) {
        // The account length prefix keeps keys distinct when the account contains @: account a@b
        // with URL c gives 3:a@b@c, while account a with URL b@c gives 1:a@b@c.
        return account.length() + ":" + account + "@" + url;
    }

    private boolean checkValidToken(String urlStr, String account, String authToken) {
        HttpURLConnection connection = null;
        int httpStatusCode = 0;
        try {
            // The token is URL-encoded into the query, and the account travels in the
            // X-EcmSdrAccount header of the outgoing request.
            final URL url = new URL(urlStr + "/simpledr/checktoken?token=" + URLEncoder.encode(authToken, "UTF-8"));
            if (LOG.isDebugEnabled()) {
                final String msg = "Checking token for simple DR request at: " + urlStr;
                LOG.debug(msg);
            }

            // checking token
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("X-EcmSdrAccount", account);
            connection.connect();

            httpStatusCode = connection.getResponseCode();

            if (LOG.isDebugEnabled()) {
                final String msg = "Token check result from remote side was: " + httpStatusCode;
                LOG.debug(msg);
            }

            // Only status 200 counts as a valid token; any other status fails the check.
            return (httpStatusCode == HttpServletResponse.SC_OK);
        } catch (IOException ex) {
            LOG.error("Token check from remote side failed", ex);
            // Connection failures, timeouts and malformed URLs (MalformedURLException is an
            // IOException) all count as an invalid token.
            return false;
        }
    }
}
