/*
 * Keeps multi-DC credentials in static caches, one for each role. serverCache validates incoming
 * Basic headers and is reloaded from the metastore whenever a header does not match. clientCache
 * supplies this side's outgoing credentials and is reloaded, or regenerated with a one-hour
 * lifetime, once it is missing or expired. Rotation copies the previous token1 into token2, and
 * validation accepts a header built from either token. Holders of the token just replaced are
 * therefore still accepted while the new one spreads.
 */
package com.sap.ecm.gateway.multidc;

import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Tracer;

import org.apache.log4j.Logger;

/**
 * Multi DC Authentication.
 */
public class MultiDcAuthenticator {

    private static Logger logger = Logger.getLogger(MultiDcAuthenticator.class);

    private static final String MULTI_DC_USER = "EcmMultiDcUser";
    private static final long TOKEN_LIFETIME = 60*60*1000L;     // 1 hour in milliseconds

    private static MultiDcAuthenticationHelper helper = new MultiDcAuthenticationHelper(
            "n_multi_dc", "k_multi_dc_auth");

    private static MultiDcAuthentication clientCache = null;
    private static MultiDcAuthentication serverCache = null;

    /**
     * Each mismatch costs one metastore read, so a header from a token rotated by another node is
     * accepted after reload without a restart.
     */
    public static boolean isAuthenticated(String basicAuthHeader) {
        if (!isBasicAuthHeaderValid(basicAuthHeader)) {
            // server cache update requested
            serverCache = helper.readAuthentication();
        }
        // call again to verify with updated cache
        return isBasicAuthHeaderValid(basicAuthHeader);
    }

    private static boolean isBasicAuthHeaderValid(String basicAuthHeader) {
        if (basicAuthHeader == null || serverCache == null) {
            return false;
        }
        // Either header matches, so a header from the current token1 or from the previous one, now
        // token2, passes.
        if (basicAuthHeader.equals(serverCache.getBasicAuthHeader1()) ||
            basicAuthHeader.equals(serverCache.getBasicAuthHeader2())) {
            return true;
        }
        return false;
    }

    /**
     * Can return null when generation fails and the re-read finds nothing. It can also return an
     * expired authentication when the re-read finds only an expired one.
     */
    public static MultiDcAuthentication getAuthentication() {
        if (hasClientCacheExpired()) {
            updateCache();
        }
        return clientCache;
    }

    private static boolean hasClientCacheExpired() {
        // A missing cache counts as expired, so the first call always goes to the metastore.
        if (clientCache == null || clientCache.getExpirationTime() < System.currentTimeMillis()) {
            return true;
        }
        return false;
    }

    private static void updateCache() {
        // The stored value is read first, so a fresh token written by another node is reused and a
        // new one is generated only when the stored one is missing or expired.
        clientCache = helper.readAuthentication();
        if (hasClientCacheExpired()) {
            generateAndSetAuthentication();
        }
    }

    private static void generateAndSetAuthentication() {
        MultiDcAuthentication newAuthentication = generateAuthentication(clientCache);

        try {
            // With nothing stored the token is inserted; otherwise the stored one, held in
            // clientCache, is replaced by an update.
            if (clientCache == null) {
                helper.insertAuthentication(newAuthentication);
            } else {
                helper.updateAuthentication(clientCache, newAuthentication);
            }
            // The cache is switched only after the store write succeeds, so it never holds a token
            // that was not persisted.
            clientCache = newAuthentication;
            Tracer.logInfo(logger, "Multi DC token generated");

        } catch (RuntimeException e) {
            // This may happen on simultaneous generation,
            // so read the value in the metastore again
            Tracer.logInfo(logger, "Generation of multi DC token failed. "
                    + "This can happen in case of simultaneous token generation. " + "Reading token again... ", e, null,
                    false, null);
            clientCache = helper.readAuthentication();
            if (hasClientCacheExpired()) {
                // token still expired after this second chance
                Tracer.logWarning(logger, "Generation of multi DC token: after a renewed reading, "
                        + "the token is still expired. ", e, null);
            } else {
                // token successfully refreshed through the second chance
                Tracer.logInfo(logger, "Generation of multi DC token: new token after renewed reading. ");
            }
        }
    }

    /**
     * Generate a new authentication instance with a new random token1 and
     * a token2 comprising the previous token1 or a random value in case
     * no previous authentication exists.
     */
    private static MultiDcAuthentication generateAuthentication(MultiDcAuthentication previous) {
        String token1 = EcmUtils.createReverseObjectId(false);
        String token2 = previous != null
                ? previous.getToken1()
                : EcmUtils.createReverseObjectId(false);
        // Expires one hour after generation (3600000 ms); hasClientCacheExpired compares this
        // against the current time.
        long expirationTime = System.currentTimeMillis() + TOKEN_LIFETIME;
        return new MultiDcAuthentication(MULTI_DC_USER, token1, token2, expirationTime);
    }

    public static void setClientCache(MultiDcAuthentication authentication) {
        clientCache = authentication;
    }

    public static void setServerCache(MultiDcAuthentication authentication) {
        serverCache = authentication;
    }

    /**
     * After clearing, the next getAuthentication reads or regenerates from the metastore and the
     * next isAuthenticated reloads the server cache.
     */
    public static void clearCaches() {
        setClientCache(null);
        setServerCache(null);
    }
}
