/*
 * Issues, looks up and removes transfer tokens, each a random string stamped with its creation
 * time in milliseconds. Every public operation has an overload that takes an EcmContext and one
 * that fetches an admin context and delegates to it. Each operation first asks useLandscapeDb
 * whether a cluster group local entry exists. If one does, it works on the cluster group store
 * through that entry and its global cluster context; otherwise it uses the plain MongoDB helper.
 */
package com.sap.ecm.gateway.transfer;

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

public class TransferTokenManager {

    public static TransferToken createNewToken() {
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        return createNewToken(context);
    }
    
    /**
     * Stores the token before returning it, so the caller gets the same string and timestamp that
     * were written.
     */
    public static TransferToken createNewToken(EcmContext context) {
        String token = createToken();
        TransferToken newToken = new TransferToken(token, System.currentTimeMillis());
        insertToken(newToken, context);
        return newToken;
    }
    
    private static void insertToken(TransferToken token, EcmContext context) {
        boolean useLandscapeDb = useLandscapeDb(context);
        if (useLandscapeDb) {
            // Fetched again here with true, after useLandscapeDb fetched it with false, so each
            // call does two lookups.
            ClusterGroupRepoLocalEntry localEntry = ClusterGroupRepoLocalEntryHelper.getLocalEntry(true, context);
            ClusterGroupRepoGlobalContext clusterContext = ClusterGroupRepoMongoDb.initAndGetGlobalClusterContext(localEntry);
            ClusterGroupRepoTransferTokenHelper.insert(localEntry, token, clusterContext);
        } else {
            MongoDbTransferTokenHelper.insert(token, context);
        }
    }

    public static List<TransferToken> getToken(String token) {
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        return getToken(token, context);
    }
    
    /**
     * Returns whatever list the chosen store's getEntries yields; nothing here filters the list or
     * checks that the token is unique.
     */
    public static List<TransferToken> getToken(String token, EcmContext context) {
        boolean useLandscapeDb = useLandscapeDb(context);
        if (useLandscapeDb) {
            ClusterGroupRepoLocalEntry localEntry = ClusterGroupRepoLocalEntryHelper.getLocalEntry(true, context);
            ClusterGroupRepoGlobalContext clusterContext = ClusterGroupRepoMongoDb.initAndGetGlobalClusterContext(localEntry);
            return ClusterGroupRepoTransferTokenHelper.getEntries(localEntry, token, clusterContext);
        } else {
            return MongoDbTransferTokenHelper.getEntries(token, context);
        }
    }

    public static void remove(String token) {
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        remove(token, context);
    }
    
    public static void remove(String token, EcmContext context) {
        boolean useLandscapeDb = useLandscapeDb(context);
        if (useLandscapeDb) {
            ClusterGroupRepoLocalEntry localEntry = ClusterGroupRepoLocalEntryHelper.getLocalEntry(true, context);
            ClusterGroupRepoGlobalContext clusterContext = ClusterGroupRepoMongoDb.initAndGetGlobalClusterContext(localEntry);
            ClusterGroupRepoTransferTokenHelper.remove(localEntry, token, clusterContext);
        } else {
            MongoDbTransferTokenHelper.remove(token, context);
        }
    }
    
    /**
     * The choice depends only on whether getLocalEntry with false returns non-null for this
     * context.
     */
    private static boolean useLandscapeDb(EcmContext context) {
        ClusterGroupRepoLocalEntry localEntry = ClusterGroupRepoLocalEntryHelper.getLocalEntry(false, context);
        if (localEntry != null) {
            return true;
        } else {
            return false;
        }        
    }

    /**
     * Draws 64 bytes from SecureRandom. Base64 turns them into 88 characters, the last two '='
     * padding; stripping '=' leaves 86. Mapping '+' to '-' and '/' to '_' gives the URL-safe
     * alphabet; "\\+" escapes the plus because replaceAll takes a regex.
     */
    private static String createToken() {
        Random ranGen = new SecureRandom();
        byte[] secureKey = new byte[64];
        ranGen.nextBytes(secureKey);
        String id = Base64.encodeBytes(secureKey).replaceAll("=", "");
        id = id.replaceAll("\\+", "-");
        id = id.replaceAll("/", "_");
        return id;
    }
    
}
