package com.sap.ecm.gateway.commons.api;

/**
 * A synchronisation (block or job) entry of a repository and tenant.
 */
public interface RepositorySyncEntry {

	String getRepositoryId();

	String getTenant();

	String getType();

	String getSubType();

	String getIdentifier();

	String getChangeToken();

	Long getTimestamp();

	/**
	 * In RepositorySyncEntryMongo, a new entry gets a start time equal to its time stamp, in epoch
	 * milliseconds.
	 */
	Long getStartTime();

	SyncEntryInfo getInfo();
}
