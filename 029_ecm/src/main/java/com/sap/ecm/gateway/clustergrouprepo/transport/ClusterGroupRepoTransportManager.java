/*
 * Validates a request to move a repository from one cluster of the cluster group to another, then
 * records it as the active transport entry in the group's shared store. It checks the arguments
 * and resolves the local cluster entry and the global cluster context. It then confirms that both
 * cluster URLs are registered and refuses to start while another active transport exists. The
 * inserted entry is what the transport synchronizer later reads and advances step by step.
 */
package com.sap.ecm.gateway.clustergrouprepo.transport;

import com.sap.ecm.gateway.clustergrouprepo.ClusterGroupRepoClusterEntry;
import com.sap.ecm.gateway.clustergrouprepo.ClusterGroupRepoClusterEntryHelper;
import com.sap.ecm.gateway.clustergrouprepo.ClusterGroupRepoLocalEntry;
import com.sap.ecm.gateway.clustergrouprepo.ClusterGroupRepoLocalEntryHelper;
import com.sap.ecm.gateway.clustergrouprepo.mongo.ClusterGroupRepoGlobalContext;
import com.sap.ecm.gateway.clustergrouprepo.mongo.ClusterGroupRepoMongoDb;
import com.sap.ecm.gateway.clustergrouprepo.transport.ClusterGroupRepoTransportEntryHelper.ClusterGroupRepoTransportEntry;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.mongo.repository.SystemDao;

import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;

public class ClusterGroupRepoTransportManager {

	public static void transport(
			final String sourceClusterUrl,
			final String targetClusterUrl,
			final String sourceRepositoryId,
			final String targetRepositoryId)
	{
		SystemDao.getInstance();

		// All four values are required, and the exception message lists each one so a caller can
		// see which was null.
		if (   sourceClusterUrl == null || targetClusterUrl == null
			|| sourceRepositoryId == null || targetRepositoryId == null) {
			
			throw new CmisInvalidArgumentException("Argument null"
					+" - sourceClusterUrl: " + sourceClusterUrl
					+" - targetClusterUrl: " + targetClusterUrl
					+" - sourceRepositoryId: " + sourceRepositoryId
					+" - targetRepositoryId: " + targetRepositoryId);
		}
		
		EcmContext ecmContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();

		boolean throwExceptionIfNull = true;
		ClusterGroupRepoLocalEntry localEntry = 
				ClusterGroupRepoLocalEntryHelper.getLocalEntry(throwExceptionIfNull, ecmContext);

		ClusterGroupRepoGlobalContext clusterContext = ClusterGroupRepoMongoDb.initAndGetGlobalClusterContext(localEntry);

		boolean sourceExists = false;
		boolean targetExists = false;
		List<ClusterGroupRepoClusterEntry> clusterGroupEntries = 
				ClusterGroupRepoClusterEntryHelper.getEntries(localEntry, clusterContext);
		// Scans the registered clusters once, and a URL that matches the source is never also
		// tested against the target. So when the source and target URLs are equal, only
		// sourceExists becomes true and the target check below rejects the request.
		for (ClusterGroupRepoClusterEntry entry : clusterGroupEntries)
		{
			if (sourceClusterUrl.equals(entry.getClusterUrl()))
			{
				sourceExists = true;
			}
			else if (targetClusterUrl.equals(entry.getClusterUrl()))
			{
				targetExists = true;
			}
		}
		if (!(sourceExists))
		{
			throw new CmisInvalidArgumentException("source cluster does not exist");
		}
		if (!(targetExists))
		{
			throw new CmisInvalidArgumentException("target cluster does not exist");
		}

		// Only one active transport is allowed at a time, so a second request fails here for as
		// long as the existing entry is still returned as active.
		ClusterGroupRepoTransportEntry oldTransportEntry =
				ClusterGroupRepoTransportEntryHelper.getActiveTransportEntry(localEntry, clusterContext);
		if (oldTransportEntry != null)
		{
			throw new CmisInvalidArgumentException("A transport entry already exists");
		}

		ClusterGroupRepoTransportEntryHelper.insertActiveTransport(
				localEntry,
				sourceClusterUrl,
				targetClusterUrl,
				sourceRepositoryId,
				targetRepositoryId,
				clusterContext);
	}
}
