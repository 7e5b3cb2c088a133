/*
 * Static helpers that load, insert, update and remove the node's single ClusterGroupLocalEntry
 * through MongoDbInternalConfigHelper, converting it with toInternalConfigEntry on every write.
 */
package com.sap.ecm.gateway.clustergroup;

import com.sap.ecm.gateway.commons.mongo.InternalConfigEntry;
import com.sap.ecm.gateway.commons.mongo.MongoDbInternalConfigHelper;
import com.sap.ecm.gateway.commons.util.EcmContext;

import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

public class ClusterGroupLocalEntryHelper {

	/**
	 * With no stored entry it returns null or throws, depending on throwExceptionIfNull. More than
	 * one entry always throws, and exactly one is parsed into a ClusterGroupLocalEntry.
	 */
	public static ClusterGroupLocalEntry getLocalEntry(boolean throwExceptionIfNull, EcmContext context) {
		// Looks up the same "n_cluster_group" string that toInternalConfigEntry writes as its
		// first argument, passing null for the two other filter arguments.
		List<InternalConfigEntry> entries = MongoDbInternalConfigHelper.getEntries("n_cluster_group", null, null, context);
		if (entries == null || entries.isEmpty()) {
			if (throwExceptionIfNull) {
				throw new CmisRuntimeException("EcmClusterGroupManager: not attached to a cluster group");
			} else {
				return null;
			}
		} else if (entries.size() != 1) {
			throw new CmisRuntimeException("EcmClusterGroupManager: more than one local config entry");
		} else {
			ClusterGroupLocalEntry localEntry = new ClusterGroupLocalEntry(entries.get(0));
			return localEntry;
		}
	}

	public static void insertLocalEntry(ClusterGroupLocalEntry localEntry, EcmContext context) {
		InternalConfigEntry configEntry = localEntry.toInternalConfigEntry();
		MongoDbInternalConfigHelper.insert(configEntry, context);
	}


	public static void update(ClusterGroupLocalEntry localEntry, EcmContext context) {
		InternalConfigEntry configEntry = localEntry.toInternalConfigEntry();
		MongoDbInternalConfigHelper.update(configEntry, context);
	}
	
	/**
	 * Rebuilds the config entry from the local entry, so the removal uses the same strings as
	 * insert and update.
	 */
	public static void remove(ClusterGroupLocalEntry localEntry, EcmContext context) {
		MongoDbInternalConfigHelper.remove(localEntry.toInternalConfigEntry(), context);
	}
}
