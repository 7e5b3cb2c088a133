package com.sap.ecm.gateway.transfer;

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

public class TransferFilter implements Filter {

    private static final Logger LOG = Logger.getLogger(TransferFilter.class);
    /**
     * Cache entries are dropped in bulk once this many milliseconds (300000, five minutes) have
     * passed since timeLastRead; entries are never expired one by one.
     */
    private static final long CACHE_TIMEOUT = 300000L; // 5 minutes
    /**
     * Connect and read timeouts of the remote token check in milliseconds, as for the other peer
     * calls, so that a source that does not answer cannot hold the lock for ever.
     */
    private static final int CONNECT_TIMEOUT = 30000;
    private static final int READ_TIMEOUT = 30000;
    /**
     * Static, so every filter instance shares it; keyed by verification URL and account, holding one
     * accepted token per URL and account.
     */
    private static Map<String, String> tokenCache = new HashMap<String, String>();

    private long timeLastRead;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        timeLastRead = 0;
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException,
            ServletException {

        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;

        String account = request.getHeader("X-EcmTrAccount");
        // Headers are checked in order account, token, verification URL; a missing account or URL
        // gives 400, a missing token gives 403 with an audit entry.
        if (account == null || account.isEmpty()) {
            LOG.warn("No account found in transfer request; request rejected");
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        account = EcmContext.decodeUTF8(account);
        LOG.debug("Account found in transfer request: " + account);

        String authToken = request.getHeader("X-EcmTrToken");
        if (authToken == null || authToken.isEmpty()) {
            LOG.warn("No token found in transfer request; request rejected");
            AuditLogForwarder.forbiddenAccessAttempt(request, "TransferFilter: No token in request");
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        authToken = EcmContext.decodeUTF8(authToken);

        String url = request.getHeader("X-EcmTrTokenVerify");
        if (url == null || url.isEmpty()) {
            LOG.warn("No source-url found in transfer request; request rejected");
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        url = EcmContext.decodeUTF8(url);
        LOG.debug("source-url found in transfer request: " + url);

        // The URL must match a trusted source before any token is sent to it; the short-circuit
        // keeps the remote call from reaching an unlisted URL.
        boolean ok = checkVerificationUrlIsTrusted(url);
        ok = ok && checkTokenWithCache(url, account, authToken);
        if (ok) {
            LOG.debug("Accepting transfer request: " + request.getRequestURI());
            // set attribute for the later servlet processing
            request.setAttribute("transferTokenValidated", true);
            // forward to rest service
            chain.doFilter(req, res);
        } else {
            LOG.warn("Invalid token found in transfer request, recjected");
            AuditLogForwarder.forbiddenAccessAttempt(request, "TransferFilter: Invalid token in request");
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        }
    }

    /**
     * Exact, case-sensitive string match against every trusted source read fresh on each request;
     * no normalization of scheme, host or trailing slash.
     */
    private boolean checkVerificationUrlIsTrusted(String verificationUrl) {
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        List<TransferTrustedSource> trustedSources = MongoDbTransferTrustedSourceHelper
                .getEntries(null, context);
        for (TransferTrustedSource trustedSource : trustedSources) {
            if (trustedSource.getTrustedSourceUrl().equals(verificationUrl))
                return true; // found
        }
        return false; // not found
    }

    /**
     * Synchronized so the clear, lookup and put act as one step on the shared map; the remote
     * check runs inside the lock too, so concurrent requests wait on it, up to its timeouts.
     */
    private synchronized boolean checkTokenWithCache(String url, String account, String authToken) {

        // check for the cache timeout
        long currentTime = System.currentTimeMillis();
        // timeLastRead is only set to 0 in init, so after the first five minutes this test is true
        // on every call and the cache is cleared before each lookup.
        if (currentTime - timeLastRead > CACHE_TIMEOUT) {
            tokenCache.clear();
        }

        // A cached token for this URL and account accepts a matching token without asking the
        // remote side; a different token is checked with the remote side.
        String cacheKey = url.length() + ":" + url + account;
        String verificationToken = tokenCache.get(cacheKey);
        boolean ok;
        if (verificationToken == null) {
            // not in cache; check with remote
            ok = checkValidToken(url, account, authToken);
            // store in the cache
            if (ok) {
                // Only accepted tokens are stored, so a rejected or failed remote check is retried
                // on the next request.
                tokenCache.put(cacheKey, authToken);
            }
        } else {
            // check if found token and transferred token are the same
            ok = verificationToken.equals(authToken) || checkValidToken(url, account, authToken); // same
            LOG.debug("Token check result from cache was: " + ok);
        }
        return ok;
    }

    private boolean checkValidToken(String urlStr, String account, String authToken) {

        boolean ok = false;
        HttpURLConnection connection = null;
        int httpStatusCode = 0;
        try {
            // check at remote site
            URL url = new URL(urlStr + "/transfer/checktoken?token=" + URLEncoder.encode(authToken, "UTF-8"));
            LOG.debug("Checking token for transfer request at: " + urlStr);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("X-EcmTrAccount", account);

            connection.connect();
            httpStatusCode = connection.getResponseCode();
            LOG.debug("Token check result from remote side was: " + httpStatusCode);
            // Only an exact 200 counts as valid; redirects and other 2xx codes are rejected.
            ok = httpStatusCode == HttpServletResponse.SC_OK;
        } catch (IOException e) {
            LOG.error("Token check from remote side failed", e);
        }
        return ok;
    }

}
