/*
 * Static access to the local entry in the internal config store, each time converting it through
 * toInternalConfigEntry or its reading constructor. getLocalEntry accepts at most one stored entry
 * in namespace "n_cluster_group_repo" and fails when it finds more.
 */
package com.sap.ecm.gateway.clustergrouprepo;

import com.sap.ecm.gateway.commons.mongo.InternalConfigEntry;
import com.sap.ecm.gateway.commons.mongo.MongoDbInternalConfigHelper;
import com.sap.ecm.gateway.commons.util.EcmContext;

import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

/**
 * Helper methods to access the local entry of the cluster group. 
 * Only one is allowed.
 * 
 *
 */
public class ClusterGroupRepoLocalEntryHelper {

	/**
	 * Returns null when nothing is stored and throwExceptionIfNull is false; throws
	 * CmisRuntimeException when nothing is stored and the flag is true, or when several entries
	 * exist.
	 */
	public static ClusterGroupRepoLocalEntry getLocalEntry(boolean throwExceptionIfNull, EcmContext context) {				
		
		List<InternalConfigEntry> entries = MongoDbInternalConfigHelper.getEntries("n_cluster_group_repo", null, null, context);
		
		ClusterGroupRepoLocalEntry localEntry = null;
		if ((entries != null) && !entries.isEmpty()) {
			
			// Two or more stored entries throw regardless of the flag, since no single local entry
			// can be chosen.
			if (entries.size() != 1) { 
				throw new CmisRuntimeException("ClusterGroupRepoLocalEntryHelper: more than one local config entry");
			}
			
			// one entry found: create local entry
			localEntry = new ClusterGroupRepoLocalEntry(entries.get(0));	
				
		} else {
			// no entry found 
			if (throwExceptionIfNull) {
				throw new CmisRuntimeException("ClusterGroupRepoLocalEntryHelper: not attached to a cluster group");
			}	
		}
	    return localEntry;
	}

	public static void insertLocalEntry(ClusterGroupRepoLocalEntry localEntry, EcmContext context) {
		// The record is built from the current fields, so any tokens refreshed beforehand are
		// included.
		InternalConfigEntry configEntry = localEntry.toInternalConfigEntry();	

		MongoDbInternalConfigHelper.insert(configEntry, context);
	}
	
	public static void update(ClusterGroupRepoLocalEntry localEntry, EcmContext context) {
		// Serializes the current field values, so refreshed tokens and times reach the store only
		// through this call.
		InternalConfigEntry configEntry = localEntry.toInternalConfigEntry();
		MongoDbInternalConfigHelper.update(configEntry, context);
	}
	
	public static void remove(ClusterGroupRepoLocalEntry localEntry, EcmContext context) {
		MongoDbInternalConfigHelper.remove(localEntry.toInternalConfigEntry(), context);
	}
}
