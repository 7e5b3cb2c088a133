/*
 * Static facade that forwards each recovery operation to one replaceable implementation. It
 * defaults to the singleton impl, and tests swap it through setForTestRemoteCaller. The only logic
 * of its own is in removeContent, which sends remote deletes only while the content database still
 * has a recovery tenant repo entry.
 */
package com.sap.ecm.gateway.dr;

import com.sap.ecm.gateway.filecontent.store.ContentIdInfo;
import com.sap.ecm.gateway.commons.mongo.TaskBlock;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.filecontent.store.ContentIdInfoIterator;

import java.util.List;

public class DisasterRecoveryRemoteCallsHandler {

    /**
     * Not final, so the setter can replace it. A single instance is shared by every caller of this
     * class.
     */
    private static DisasterRecoveryRemoteCalls remoteCaller = DisasterRecoveryRemoteCallsImpl.getInstance();

    public static void startDisasterRecovery(String targetSystemUrl, String proxyHost, String proxyPort,
            boolean force, String sourceLandscapeMongoUser) {
        remoteCaller.startDisasterRecovery(targetSystemUrl, proxyHost, proxyPort, force, sourceLandscapeMongoUser);
    }

    public static void stopReplication(DisasterRecoveryInfo disasterRecoveryInfo, DisasterRecoveryTenantRepoInfo entry) {
        remoteCaller.stopReplication(disasterRecoveryInfo, entry);
    }

    public static void startReplication(DisasterRecoveryInfo disasterRecoveryInfo,
            DisasterRecoveryTenantRepoInfo entry, String contentStoreKey) {
        remoteCaller.startReplication(disasterRecoveryInfo, entry, contentStoreKey);
    }

    public static void replicate(DisasterRecoveryInfo disasterRecoveryInfo, DisasterRecoveryTenantRepoInfo entry,
            ContentIdInfo toReplicate, TaskBlock block, String keyForContentStore, EcmContext context) {
        remoteCaller.replicate(disasterRecoveryInfo, entry, toReplicate, block, keyForContentStore, context);
    }

    public static ContentIdInfo checkUnfinished(String contentDbName, ContentIdInfo contentIdInfo, EcmContext context) {
        return remoteCaller.checkUnfinished(contentDbName, contentIdInfo, context);
    }

    public static ContentIdInfoIterator getDocumentsIterator(String space, ContentIdInfo lastReplicated, long untilDate,
            EcmContext context) {
        return remoteCaller.getDocumentsIterator(space, lastReplicated, untilDate, context);
    }

    public static void removeContent(String contentDbName, String contentId, EcmContext context) {
		// Sends the delete only when the content database is registered for replication.
		if (DisasterRecoveryTenantRepoInfoHelper.containsEntry(contentDbName, context)) {
			DisasterRecoveryInfo disasterRecoveryInfo = DisasterRecoveryInfoHelper.getDisasterRecoveryInfo();
			remoteCaller.removeRemoteContent(disasterRecoveryInfo, contentDbName, contentId);
		}
	}
	
	/**
	 * Checks the entry once before starting and reads the recovery info only once. Setting
	 * containsEntry to null after every 50 deletes forces a fresh check at the top of the next
	 * iteration. Example: 120 ids are checked before ids 1, 51 and 101. If the entry has
	 * disappeared, the remaining ids are skipped. An empty list does only the first check.
	 */
	public static void removeContent(String contentDbName, List<String> idsRemoveContent, EcmContext context) {
	    Boolean containsEntry = DisasterRecoveryTenantRepoInfoHelper.containsEntry(contentDbName, context);
		if (!containsEntry) {
			return;
		}
		DisasterRecoveryInfo disasterRecoveryInfo = DisasterRecoveryInfoHelper.getDisasterRecoveryInfo();
		int counter = 0;
		for (String contentId : idsRemoveContent) {
	        if (containsEntry == null) {
	            containsEntry = DisasterRecoveryTenantRepoInfoHelper.containsEntry(contentDbName, context);
	            if (!containsEntry) {
	                return;
	            }
	        }
	        remoteCaller.removeRemoteContent(disasterRecoveryInfo, contentDbName, contentId);
	        counter++;
	        // every 50 checks if entry still exists 
	        if (counter >= 50) {
	            containsEntry = null;
	            counter = 0;
	        }
        }
	}

	public static void activatePartitions(DisasterRecoveryInfo disasterRecoveryInfo, List<String> partitionList) {
		remoteCaller.activatePartitions(disasterRecoveryInfo, partitionList);
	}
	
	public static void setForTestRemoteCaller(DisasterRecoveryRemoteCalls remoteCaller) {
		DisasterRecoveryRemoteCallsHandler.remoteCaller = remoteCaller;
	}
	
	public static DisasterRecoveryRemoteCalls getForTestRemoteCaller() {
		return remoteCaller;
	}

}
