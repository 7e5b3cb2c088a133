/*
 * Contract for the operations that talk to the recovery target or read local content for
 * replication. The handler calls it, DisasterRecoveryRemoteCallsImpl is its default, and tests can
 * swap in another implementation. Store activation, space creation and deletion, document
 * replication and removal, and partition activation act on the target. checkUnfinished and
 * getDocumentsIterator read the local content store.
 */
package com.sap.ecm.gateway.dr;

import com.sap.ecm.gateway.filecontent.store.ContentIdInfo;
import com.sap.ecm.gateway.commons.mongo.TaskBlock;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.filecontent.store.ContentIdInfoIterator;

import java.util.List;

public interface DisasterRecoveryRemoteCalls {

	void startDisasterRecovery(String targetSystemUrl, String proxyHost, String proxyPort,
			boolean force, String sourceLandscapeMongoUser);

	void stopReplication(DisasterRecoveryInfo disasterRecoveryInfo, DisasterRecoveryTenantRepoInfo entry);

	void startReplication(DisasterRecoveryInfo disasterRecoveryInfo, DisasterRecoveryTenantRepoInfo entry,
			String contentStoreKey);

	void replicate(DisasterRecoveryInfo disasterRecoveryInfo, DisasterRecoveryTenantRepoInfo entry,
			ContentIdInfo toReplicate, TaskBlock block, String contentStoreKey, EcmContext context);

	ContentIdInfo checkUnfinished(String contentDbName, ContentIdInfo contentIdInfo, EcmContext context);

	ContentIdInfoIterator getDocumentsIterator(String space, ContentIdInfo lastReplicated, long untilDate,
			EcmContext context);

	void removeRemoteContent(DisasterRecoveryInfo disasterRecoveryInfo, String contentDbName, String contentId);
	
	void activatePartitions(DisasterRecoveryInfo disasterRecoveryInfo, List<String> partitionList);

}
