/*
 * Holds this installation's single local configuration for the cluster group repo: MongoDB
 * landscape connection data, this cluster's URL, an initialized flag, a cluster group change
 * token, and an account settings token with its refresh time in milliseconds. It is stored as an
 * InternalConfigEntry whose values form a positional list of eight strings under namespace
 * "n_cluster_group_repo" and key "k_cluster_group_repo_entry". The reading constructor and
 * toInternalConfigEntry must keep the same index order. Refreshing a token changes only this
 * object until ClusterGroupRepoLocalEntryHelper writes it back.
 */
package com.sap.ecm.gateway.clustergrouprepo;

import com.sap.ecm.gateway.clustergrouprepo.mongo.ClusterGroupRepoMongoData;
import com.sap.ecm.gateway.commons.mongo.InternalConfigEntry;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * The local configuration of the Cluster Group Repo App.
 * 
 *
 */
public class ClusterGroupRepoLocalEntry {
	
	private String mongoLandscapeAddresses; 
	private String mongoLandscapeUser;
	private String mongoLandscapePassword;
	private String clusterUrl;
	/**
	 * Boxed so equals and hashCode can treat null, but toInternalConfigEntry calls toString on it,
	 * so it must be non-null whenever the entry is stored.
	 */
	private Boolean initialized = Boolean.valueOf(false);
	private String changeTokenForClusterGroup;
	private String accountSettingsIdentifier; // random token identifying the current account settings
	/**
	 * Kept as a decimal string of epoch milliseconds; the getter parses it to long and toString
	 * turns it into a Date.
	 */
	private String accountSettingsIdentifierTime;  // refresh time 
	
	// Constructors ====================================================
	
	public ClusterGroupRepoLocalEntry(String mongoLandscapeAddresses, String mongoLandscapeUser, String mongoLandscapePassword, String clusterUrl, boolean initialized) {
		this.mongoLandscapeAddresses = mongoLandscapeAddresses;
		this.mongoLandscapeUser = mongoLandscapeUser;
		this.mongoLandscapePassword = mongoLandscapePassword;
		this.clusterUrl = clusterUrl;
		this.initialized = (initialized);
		
		// create random token to identify this cluster group
		changeTokenForClusterGroup = UUID.randomUUID().toString();	
				
		// create random token to identify changes of account names
		accountSettingsIdentifier = UUID.randomUUID().toString();
		// The current time is stored as its decimal text, e.g. 1700000000000 becomes
		// "1700000000000", the same form the getter parses back.
		accountSettingsIdentifierTime = (new Long(System.currentTimeMillis())).toString();
	}
	
	/**
	 * Reads the values by position 0 to 7 in the order toInternalConfigEntry writes them; a list
	 * with fewer than eight values throws IndexOutOfBoundsException.
	 */
	public ClusterGroupRepoLocalEntry(InternalConfigEntry internalConfigEntry) {
		List<String> values = internalConfigEntry.getValues();
		
		// retrieve values
		mongoLandscapeAddresses = InternalConfigEntry.valueOrNull(values.get(0));
		mongoLandscapeUser = InternalConfigEntry.valueOrNull(values.get(1));
		mongoLandscapePassword = InternalConfigEntry.valueOrNull(values.get(2));
		clusterUrl = InternalConfigEntry.valueOrNull(values.get(3));
		// Unlike the other indexes this value is not passed through valueOrNull; parseBoolean
		// gives true only for "true" in any case, and false for anything else, including null.
		initialized = Boolean.parseBoolean(values.get(4));
		changeTokenForClusterGroup = InternalConfigEntry.valueOrNull(values.get(5));
		accountSettingsIdentifier = InternalConfigEntry.valueOrNull(values.get(6));
		accountSettingsIdentifierTime = InternalConfigEntry.valueOrNull(values.get(7));
	}
	
	// Public methods ====================================================
	
	public InternalConfigEntry toInternalConfigEntry() {
		// The order of these addValue calls fixes the indexes that the InternalConfigEntry
		// constructor reads, so reordering or inserting a value breaks stored entries.
		List<String> values = new ArrayList<String>();
		InternalConfigEntry.addValue(values, mongoLandscapeAddresses);
		InternalConfigEntry.addValue(values, mongoLandscapeUser);
		InternalConfigEntry.addValue(values, mongoLandscapePassword);
		InternalConfigEntry.addValue(values, clusterUrl);
		// Writes "true" or "false", which the reading constructor turns back with
		// Boolean.parseBoolean.
		InternalConfigEntry.addValue(values, initialized.toString());
		InternalConfigEntry.addValue(values, changeTokenForClusterGroup);
		InternalConfigEntry.addValue(values, accountSettingsIdentifier);
		InternalConfigEntry.addValue(values, accountSettingsIdentifierTime);
		
		// Namespace and key match what ClusterGroupRepoLocalEntryHelper.getLocalEntry queries, so
		// a stored entry is found again on the next lookup.
		InternalConfigEntry configEntry = new InternalConfigEntry("n_cluster_group_repo", "k_cluster_group_repo_entry", values);		
		return configEntry;
	}

	public String getMongoLandscapeAddresses() {
		return mongoLandscapeAddresses;
	}

	public String getMongoLandscapeUser() {
		return mongoLandscapeUser;
	}

	public String getMongoLandscapePassword() {
		return mongoLandscapePassword;
	}

	public String getClusterUrl() {
		return clusterUrl;
	}

	public Boolean getInitialized() {
		return initialized;
	}

	public String getAccountSettingsIdentifier() {
		return accountSettingsIdentifier;
	}

	public void setInitialized(Boolean initialized) {
		this.initialized = initialized;
	}

	/**
	 * Parses the stored string on each call; a null or non-numeric value throws
	 * NumberFormatException.
	 */
	public long getAccountSettingsIdentifierTime() {
		return Long.parseLong(accountSettingsIdentifierTime);
	}

	/**
	 * Resets the time to now in memory only; it is persisted only when the entry is stored again.
	 */
	public void refreshAccountSettingsIdentifierTime() {
		accountSettingsIdentifierTime = (new Long(System.currentTimeMillis())).toString();
	}

	/**
	 * A fresh random UUID makes the new identifier differ from the previous one.
	 */
	public void refreshAccountSettingsIdentifier() {
		accountSettingsIdentifier = UUID.randomUUID().toString();		
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((accountSettingsIdentifier == null) ? 0
						: accountSettingsIdentifier.hashCode());
		result = prime
				* result
				+ ((accountSettingsIdentifierTime == null) ? 0
						: accountSettingsIdentifierTime.hashCode());
		result = prime
				* result
				+ ((changeTokenForClusterGroup == null) ? 0
						: changeTokenForClusterGroup.hashCode());
		result = prime * result
				+ ((clusterUrl == null) ? 0 : clusterUrl.hashCode());
		result = prime * result
				+ ((initialized == null) ? 0 : initialized.hashCode());
		result = prime
				* result
				+ ((mongoLandscapeAddresses == null) ? 0
						: mongoLandscapeAddresses.hashCode());
		result = prime
				* result
				+ ((mongoLandscapePassword == null) ? 0
						: mongoLandscapePassword.hashCode());
		result = prime
				* result
				+ ((mongoLandscapeUser == null) ? 0 : mongoLandscapeUser
						.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ClusterGroupRepoLocalEntry other = (ClusterGroupRepoLocalEntry) obj;
		if (accountSettingsIdentifier == null) {
			if (other.accountSettingsIdentifier != null)
				return false;
		} else if (!accountSettingsIdentifier
				.equals(other.accountSettingsIdentifier))
			return false;
		if (accountSettingsIdentifierTime == null) {
			if (other.accountSettingsIdentifierTime != null)
				return false;
		} else if (!accountSettingsIdentifierTime
				.equals(other.accountSettingsIdentifierTime))
			return false;
		if (changeTokenForClusterGroup == null) {
			if (other.changeTokenForClusterGroup != null)
				return false;
		} else if (!changeTokenForClusterGroup
				.equals(other.changeTokenForClusterGroup))
			return false;
		if (clusterUrl == null) {
			if (other.clusterUrl != null)
				return false;
		} else if (!clusterUrl.equals(other.clusterUrl))
			return false;
		if (initialized == null) {
			if (other.initialized != null)
				return false;
		} else if (!initialized.equals(other.initialized))
			return false;
		if (mongoLandscapeAddresses == null) {
			if (other.mongoLandscapeAddresses != null)
				return false;
		} else if (!mongoLandscapeAddresses
				.equals(other.mongoLandscapeAddresses))
			return false;
		if (mongoLandscapePassword == null) {
			if (other.mongoLandscapePassword != null)
				return false;
		} else if (!mongoLandscapePassword.equals(other.mongoLandscapePassword))
			return false;
		if (mongoLandscapeUser == null) {
			if (other.mongoLandscapeUser != null)
				return false;
		} else if (!mongoLandscapeUser.equals(other.mongoLandscapeUser))
			return false;
		return true;
	}

	public void setAccountSettingsIdentifierTime(long accountSettingsIdentifierTime) {
		// Stored as decimal text so that toInternalConfigEntry and the getter handle it the same
		// way as a refreshed time.
		this.accountSettingsIdentifierTime = (new Long(accountSettingsIdentifierTime)).toString();
		
	}

	@Override
	public String toString() {
		// Stays null when no time is set, and then prints as "null".
		Date date = null;
		if (this.accountSettingsIdentifierTime != null) {
			date = new Date(Long.parseLong(accountSettingsIdentifierTime));
		}
		// The output masks the password.
		return "ClusterGroupRepoLocalEntry [\n" + 
				"mongoLandscapeAddresses=" + mongoLandscapeAddresses
				+ ", \nmongoLandscapeUser=" + mongoLandscapeUser
				+ ", mongoLandscapePassword=" + (mongoLandscapePassword == null ? null : "****")
				+ ", \nclusterUrl=" + clusterUrl + ", \ninitialized="
				+ initialized + ", \nchangeTokenForClusterGroup="
				+ changeTokenForClusterGroup + ", \naccountSettingsIdentifier="
				+ accountSettingsIdentifier
				+ ", \naccountSettingsIdentifierTime=" + date + "]";
	}
	
	public ClusterGroupRepoMongoData getMongoData() {
		// Builds a new ClusterGroupRepoMongoData on every call from the three connection fields.
		return new ClusterGroupRepoMongoData(mongoLandscapeAddresses, mongoLandscapeUser, mongoLandscapePassword);
	}
}
