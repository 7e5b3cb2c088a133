package com.sap.ecm.gateway.simpledr;

import com.sap.ecm.gateway.clustergrouprepo.ClusterGroupRepoLocalEntry;
import com.sap.ecm.gateway.clustergrouprepo.ClusterGroupRepoLocalEntryHelper;
import com.sap.ecm.gateway.clustergrouprepo.mongo.ClusterGroupRepoGlobalContext;
import com.sap.ecm.gateway.clustergrouprepo.mongo.ClusterGroupRepoMongoDb;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;

import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

import org.apache.chemistry.opencmis.commons.impl.Base64;

/**
 * Creates, looks up and removes simple DR tokens, storing them in the landscape repository when a
 * local entry exists and in the system MongoDB otherwise.
 */
public class SimpleDrTokenManager {
    
    public static SimpleDrToken createNewToken() {
        return createNewToken(EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter());
    }

    /**
     * The creation time is taken after the token is built and kept with it; the token is stored
     * before it is returned, so a caller never gets an unsaved token.
     */
    public static SimpleDrToken createNewToken(EcmContext context) {

        String token = createToken();

        SimpleDrToken newToken = new SimpleDrToken(token, System.currentTimeMillis());
        insertToken(newToken, context);
        return newToken;
    }

    private static void insertToken(SimpleDrToken token, EcmContext context) {

        // The backend choice is made again on every call, so insert, lookup and remove always use
        // the same store for the same context.
        if (useLandscapeDb(context)) {
            ClusterGroupRepoLocalEntry localEntry = ClusterGroupRepoLocalEntryHelper.getLocalEntry(true, context);
            ClusterGroupRepoGlobalContext clusterContext = ClusterGroupRepoMongoDb.initAndGetGlobalClusterContext(localEntry);
            ClusterGroupRepoSimpleDrTokenHelper.insert(localEntry, token, clusterContext);
        } else {
            MongoDbSimpleDrTokenHelper.insert(token, context);
        }
    }

    public static List<SimpleDrToken> getToken(String token) {
        return getToken(token, EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter());
    }

    /**
     * A null token is passed through to the store helper; for the landscape store that means no
     * token filter.
     */
    public static List<SimpleDrToken> getToken(String token, EcmContext context) {

        if (useLandscapeDb(context)) {
            ClusterGroupRepoLocalEntry localEntry = ClusterGroupRepoLocalEntryHelper.getLocalEntry(true, context);
            ClusterGroupRepoGlobalContext clusterContext = ClusterGroupRepoMongoDb.initAndGetGlobalClusterContext(localEntry);
            return ClusterGroupRepoSimpleDrTokenHelper.getEntries(localEntry, token, clusterContext);
        } else {
            return MongoDbSimpleDrTokenHelper.getEntries(token, context);
        }
    }

    public static void remove(String token) {
        remove(token, EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter());
    }

    public static void remove(String token, EcmContext context) {

        if (useLandscapeDb(context)) {
            ClusterGroupRepoLocalEntry localEntry = ClusterGroupRepoLocalEntryHelper.getLocalEntry(true, context);
            ClusterGroupRepoGlobalContext clusterContext = ClusterGroupRepoMongoDb.initAndGetGlobalClusterContext(localEntry);
            ClusterGroupRepoSimpleDrTokenHelper.remove(localEntry, token, clusterContext);
        } else {
            MongoDbSimpleDrTokenHelper.remove(token, context);
        }
    }

    /**
     * A local entry is looked up without the flag set here, so a missing entry yields null and
     * selects the plain MongoDB store.
     */
    private static boolean useLandscapeDb(EcmContext context) {

        // check if the sources are configured as landscape db objects
        ClusterGroupRepoLocalEntry localEntry = ClusterGroupRepoLocalEntryHelper.getLocalEntry(false, context);
        if (localEntry != null)
            return true;
        else return false;
    }

    /**
     * Creates a new token; a token has the length 64 bytes (but is stored as
     * string). To make it usable in a URL the token is encoded using Base64
     * 
     * @see org.apache.chemistry.opencmis.commons.impl.Base64
     * @return the token
     */
    private static String createToken() {

        // create a cryptographically strong random number
        Random ranGen = new SecureRandom();
        // 64 random bytes become 88 Base64 characters including two padding characters, which
        // leaves 86 after the padding is stripped.
        byte[] secureKey = new byte[64];
        ranGen.nextBytes(secureKey);

        // encode the bytes to Base64
        String id = Base64.encodeBytes(secureKey);

        // remove the == for easier use in an URL
        id = id.replaceAll("=", "");
        // replace characters that are ambiguous when used as a parameter in an URL with unambiguous ones
        id = id.replaceAll("\\+", "-");
        // After these replacements the token uses only letters, digits, '-' and '_', so it can go
        // into a URL unescaped.
        id = id.replaceAll("/", "_");

        return id;
    }

}
