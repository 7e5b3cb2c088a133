/*
 * Carries out the remote operations with a new DisasterRecoveryClientAuthenticationWrapper for
 * each call. Each call passes the cluster id taken from the cached general system info.
 * IOExceptions are wrapped in CmisRuntimeException, with the space and content id in the message
 * where known. The two local reads delegate to ContentStoreHelper.
 */
package com.sap.ecm.gateway.dr;

import com.sap.ecm.gateway.filecontent.store.ContentIdInfo;
import com.sap.ecm.gateway.commons.exceptions.PasswordException;
import com.sap.ecm.gateway.commons.mongo.TaskBlock;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.content.ContentDispatcher;
import com.sap.ecm.gateway.filecontent.ContentStoreHelper;
import com.sap.ecm.gateway.filecontent.store.ContentIdInfoIterator;
import com.sap.ecm.gateway.filecontent.store.SpaceMetadata;
import com.sap.ecm.gateway.filecontent.store.Store;
import com.sap.ecm.server.internal.EcmConfigApi;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

public class DisasterRecoveryRemoteCallsImpl implements DisasterRecoveryRemoteCalls{

	/**
	 * Shared instance that the handler uses by default.
	 */
	private static DisasterRecoveryRemoteCallsImpl instance = new DisasterRecoveryRemoteCallsImpl();
	
	public static DisasterRecoveryRemoteCallsImpl getInstance() {
		return instance;
	}
	
	/**
	 * Reads the partitions of the local store and sorts them into a list, so that {p2, p1} is sent
	 * as [p1, p2]. The store is activated with the current master password before its partitions
	 * are activated. Transcryption and password problems surface from getMasterPassword as
	 * CmisRuntimeException.
	 */
	public void startDisasterRecovery(String targetSystemUrl, String proxyHost, String proxyPort,
			boolean force, String sourceLandscapeMongoUser) {
    	try {
    		Store store = ContentStoreHelper.getContentStore();
    		DisasterRecoveryInfo disasterRecoveryInfo = 
    				new DisasterRecoveryInfo(targetSystemUrl, proxyHost, proxyPort, sourceLandscapeMongoUser);
    		
    		Set<String> partitionSet = store.getPartitions();
    		List<String> partitionList = new LinkedList<String>(partitionSet);
    	    Collections.sort(partitionList);
    		
    		DisasterRecoveryClientAuthenticationWrapper client = new DisasterRecoveryClientAuthenticationWrapper();
    		client.activateStore(disasterRecoveryInfo, 
    				getClusterId(), 
    				getMasterPassword(store), 
    				force);
    		
    		client.activatePartitions(disasterRecoveryInfo, partitionList, getClusterId());
		} catch (IOException e) {
			throw new CmisRuntimeException("Failed starting disaster recovery.", e);
		}
    }
    
    private String getClusterId() {
		return EcmConfigApi.getGeneralSystemInfoFromCache().getContentStoreIdentifier();
	}
    
    /**
     * Refuses to go on while the store is transcrypting. A PasswordException while reading the
     * current password is rethrown as CmisRuntimeException.
     */
    private String getMasterPassword(Store store) {
    	try {
    		if (store.isTranscryptionActive()) {
            	throw new CmisRuntimeException("No disaster recovery possible during transcryption of content store.");
            }
            return store.getCurrentPassword();
    	} catch (PasswordException e) {
    		throw new CmisRuntimeException("Failed accessing current content store password. ", e);
    	}
    }
    
    /**
     * Deletes the space on the target that is named after the entry's content database.
     */
    public void stopReplication(DisasterRecoveryInfo disasterRecoveryInfo, DisasterRecoveryTenantRepoInfo entry) {
        String contentDbName = entry.getContentDbName();
		try {
		    DisasterRecoveryClientAuthenticationWrapper client = new DisasterRecoveryClientAuthenticationWrapper();
			client.deleteSpace(disasterRecoveryInfo, contentDbName, getClusterId());
		} catch (IOException e) {
			throw new CmisRuntimeException(String.format("Failed removing remote content for space: %s", contentDbName), e);
		}
	}
	
    public void startReplication(DisasterRecoveryInfo disasterRecoveryInfo, DisasterRecoveryTenantRepoInfo entry,
                                 String keyForContent) {
        String space = entry.getContentDbName();
        // Stays null until the metadata is read, so a failure before that shows partition null in
        // the message.
        String partition = null;
        try {
            // The key is used to read the space metadata, and an unusable key surfaces as
            // InvalidKeyException.
            SpaceMetadata spaceMetadata = ContentStoreHelper.getContentStore().getSpaceMetadata(space, keyForContent);
            partition = spaceMetadata.getPartition();
            DisasterRecoveryClientAuthenticationWrapper client = new DisasterRecoveryClientAuthenticationWrapper();
			String verificationHash = spaceMetadata.getVerificationHashString();
			client.createSpace(disasterRecoveryInfo, verificationHash, partition, space, getClusterId());
		} catch (IOException e) {
			throw new CmisRuntimeException(String.format("Failed starting replication for space: %s, partition: %s",
                    space, partition),
                    e
            );
        } catch (InvalidKeyException e) {
            throw new CmisRuntimeException(String.format("Failed starting replication for space: %s, partition: %s",
                    space, partition),
                    e
            );
		}
	}
	
	public void replicate(DisasterRecoveryInfo disasterRecoveryInfo, DisasterRecoveryTenantRepoInfo entry, 
			ContentIdInfo toReplicate, TaskBlock block, String contentStoreKey, EcmContext context) {
	    String contentDbName = entry.getContentDbName();
        try {
	    	DisasterRecoveryClientAuthenticationWrapper client = new DisasterRecoveryClientAuthenticationWrapper();
	    	// Hands over the content as a lambda, so ContentDispatcher.findContent runs only when
	    	// the client calls it, with this space, content id, key and context.
	    	client.replicateDocument(disasterRecoveryInfo, contentDbName, toReplicate, () -> ContentDispatcher.findContent(contentDbName, 
        		toReplicate.getContentId(), null, null, null, true, contentStoreKey, context), contentStoreKey, block, context, getClusterId());
	    	
	    } catch (IOException e) {
	    	throw new CmisRuntimeException(String.format("Content replication failed for space: %s, content id: %s",
                    contentDbName, toReplicate.getContentId()), e);
        }
	}
	
	public ContentIdInfo checkUnfinished(String contentDbName, ContentIdInfo contentIdInfo, EcmContext context) {
		// Looks up the current local info for the same content id. No other field of the given
		// info is used.
		return ContentStoreHelper.getContentIdInfo(contentDbName, contentIdInfo.getContentId(), context);
	}
	
	public ContentIdInfoIterator getDocumentsIterator(String space, ContentIdInfo lastReplicated, long untilDate,
			EcmContext context) {
		return ContentStoreHelper.getDocumentsIterator(space, lastReplicated, untilDate, context);
	}
	
    /**
     * Deletes one document in the named space on the target.
     */
    public void removeRemoteContent(DisasterRecoveryInfo disasterRecoveryInfo, String contentDbName, String contentId) {
        try {
		    DisasterRecoveryClientAuthenticationWrapper client = new DisasterRecoveryClientAuthenticationWrapper();
            client.deleteDocument(disasterRecoveryInfo, contentDbName, contentId, getClusterId());
        } catch (IOException e) {
            throw new CmisRuntimeException(String.format(
                    "Failed removing remote content for space: %s, content id: %s",
                    contentDbName, contentId
            ), e);
        }
    }

	public void activatePartitions(DisasterRecoveryInfo disasterRecoveryInfo,
			List<String> partitionList) {
		try {
		    DisasterRecoveryClientAuthenticationWrapper client = new DisasterRecoveryClientAuthenticationWrapper();
			// Sends the given partitions to the target. DisasterRecoveryManager uses this to
			// activate one partition after recovery has started.
			client.activatePartitions(disasterRecoveryInfo, partitionList, getClusterId());
		} catch (IOException e) {
			throw new CmisRuntimeException("Failed activating partitions for disaster recovery.", e);
		}
	}
	
}
