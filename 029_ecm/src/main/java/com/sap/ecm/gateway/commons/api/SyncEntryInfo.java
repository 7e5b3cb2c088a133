/*
 * States that a synchronisation entry reports through RepositorySyncEntry.getInfo.
 */
package com.sap.ecm.gateway.commons.api;

public enum SyncEntryInfo {
	RUNNING, SUCCESS, FAILURE, OLD_INVALID_ENTRY, VERY_OLD_INVALID_ENTRY
}
