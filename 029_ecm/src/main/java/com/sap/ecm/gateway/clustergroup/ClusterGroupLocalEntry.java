/*
 * Holds this node's cluster-group membership: Mongo landscape connection settings, the cluster
 * URL, an initialized flag, a change token, and an account-settings identifier with the
 * millisecond time it was set. It persists as an InternalConfigEntry whose values are a positional
 * list of eight strings. toInternalConfigEntry writes them and the InternalConfigEntry constructor
 * reads them in the same order, so both must change together. Nulls are written as the literal
 * string "null" and read back as null, and the time is kept as a decimal string that
 * getAccountSettingsIdentifierTime parses.
 */
package com.sap.ecm.gateway.clustergroup;

import com.sap.ecm.gateway.commons.mongo.InternalConfigEntry;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class ClusterGroupLocalEntry {

	/**
	 * Marker for a null field in the string list; a real value equal to "null" would also read
	 * back as null.
	 */
	private static final String NULL = "null";
	
	private String mongoLandscapeAddresses;
	private String mongoLandscapeUser;
	private String mongoLandscapePassword;
	private String clusterUrl;
	/**
	 * Boxed, so the setter can store null; both constructors overwrite the default false.
	 */
	private Boolean initialized = false;
	
	private String changeTokenForClusterGroup;
	private String accountSettingsIdentifier;
	private String accountSettingsIdentifierTime;

	/**
	 * Used for a new membership: the change token and the account-settings identifier start as
	 * fresh random UUIDs and the time as the current clock, so two new entries differ even when
	 * built from equal arguments.
	 */
	public ClusterGroupLocalEntry(String mongoLandscapeAddresses, String mongoLandscapeUser,
			String mongoLandscapePassword, String clusterUrl, boolean initialized) {
		this.mongoLandscapeAddresses = mongoLandscapeAddresses;
		this.mongoLandscapeUser = mongoLandscapeUser;
		this.mongoLandscapePassword = mongoLandscapePassword;
		this.clusterUrl = clusterUrl;
		this.initialized = initialized;
		
		// Initial token is just a new UUID
		this.changeTokenForClusterGroup = UUID.randomUUID().toString();
		this.accountSettingsIdentifier = UUID.randomUUID().toString();
		this.accountSettingsIdentifierTime = new Long(System.currentTimeMillis()).toString();
	}

	/**
	 * Indices 0 to 7 follow the order of the addValue calls in toInternalConfigEntry; a list with
	 * fewer than eight values throws IndexOutOfBoundsException.
	 */
	public ClusterGroupLocalEntry(InternalConfigEntry internalConfigEntry) {
		List<String> values = internalConfigEntry.getValues();
		
		this.mongoLandscapeAddresses = valueOrNull(values.get(0));
		this.mongoLandscapeUser = valueOrNull(values.get(1));
		this.mongoLandscapePassword = valueOrNull(values.get(2));
		this.clusterUrl = valueOrNull(values.get(3));
		// parseBoolean returns true only for "true" in any letter case, so a stored "null" or any
		// other text becomes false.
		this.initialized = Boolean.parseBoolean(values.get(4));
		
		this.changeTokenForClusterGroup = valueOrNull(values.get(5));
		this.accountSettingsIdentifier = valueOrNull(values.get(6));	
		this.accountSettingsIdentifierTime = valueOrNull(values.get(7));	
	}

	public InternalConfigEntry toInternalConfigEntry() {
		List<String> values = new ArrayList<String>();
		
		addValue(values, this.mongoLandscapeAddresses);
		addValue(values, this.mongoLandscapeUser);
		addValue(values, this.mongoLandscapePassword);
		addValue(values, this.clusterUrl);
		addValue(values, this.initialized.toString());
		
		addValue(values, this.changeTokenForClusterGroup);
		addValue(values, this.accountSettingsIdentifier);
		addValue(values, this.accountSettingsIdentifierTime);

		// This first string must equal the one ClusterGroupLocalEntryHelper.getLocalEntry queries,
		// or the saved entry would not be found again.
		InternalConfigEntry configEntry = new InternalConfigEntry(
				"n_cluster_group",
				"k_cluster_group_entry", values);
		
		return configEntry;
	}

	/**
	 * Inverse of addValue; together they map null to "null" and back, so a null user is stored as
	 * "null" and restored as null.
	 */
	private String valueOrNull(String value) {
		if (NULL.equals(value)) {
			return null;
		} else {
			return value;
		}
	}
	
	private void addValue(List<String> values, String value) {
		if (value == null) {
			values.add(NULL);
		} else {
			values.add(value);
		}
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
	
	public String getChangeTokenForClusterGroup() {
		return changeTokenForClusterGroup;
	}

	public String getAccountSettingsIdentifier() {
		return accountSettingsIdentifier;
	}
	
	public void setInitialized(Boolean initialized) {
		this.initialized = initialized;
	}

	/**
	 * Parses the stored decimal string, so "1500" gives 1500 milliseconds.
	 */
	public long getAccountSettingsIdentifierTime() {
		return Long.parseLong(accountSettingsIdentifierTime);
	}
	
	/**
	 * Sets the time to now without changing the identifier; refreshAccountSettingsIdentifier does
	 * the reverse, so renewing both takes both calls.
	 */
	public void refreshAccountSettingsIdentifierTime() {
		this.accountSettingsIdentifierTime = new Long(System.currentTimeMillis()).toString();
	}
	
	public void refreshAccountSettingsIdentifier() {
		this.accountSettingsIdentifier = UUID.randomUUID().toString();
	}
	
	
	/**
	 * All eight fields take part, including the password and the random token and identifier,
	 * matching equals; two entries loaded from the same config values are equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((accountSettingsIdentifier == null) ? 0 : accountSettingsIdentifier.hashCode());
		result = prime * result
				+ ((accountSettingsIdentifierTime == null) ? 0 : accountSettingsIdentifierTime.hashCode());
		result = prime * result
				+ ((changeTokenForClusterGroup == null) ? 0 : changeTokenForClusterGroup.hashCode()); 
		result = prime * result + ((clusterUrl == null) ? 0 : clusterUrl.hashCode());
		result = prime * result + ((initialized == null) ? 0 : initialized.hashCode());
		result = prime * result + ((mongoLandscapeAddresses == null) ? 0 : mongoLandscapeAddresses.hashCode());
		result = prime * result + ((mongoLandscapePassword == null) ? 0 : mongoLandscapePassword.hashCode());
		result = prime * result + ((mongoLandscapeUser == null) ? 0 : mongoLandscapeUser.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ClusterGroupLocalEntry other = (ClusterGroupLocalEntry) obj;
		if (accountSettingsIdentifier == null) {
			if (other.accountSettingsIdentifier != null) {
				return false;
			}
		} else if (!accountSettingsIdentifier.equals(other.accountSettingsIdentifier)) {
			return false;
		}
		if (accountSettingsIdentifierTime == null) {
			if (other.accountSettingsIdentifierTime != null) {
				return false;
			}
		} else if (!accountSettingsIdentifierTime.equals(other.accountSettingsIdentifierTime)) {
			return false;
		} 
		if (changeTokenForClusterGroup == null) {
			if (other.changeTokenForClusterGroup != null) {
				return false;
			}
		} else if (!changeTokenForClusterGroup.equals(other.changeTokenForClusterGroup)) {
			return false;
		}
		if (clusterUrl == null) {
			if (other.clusterUrl != null) {
				return false;
			}
		} else if (!clusterUrl.equals(other.clusterUrl)) {
			return false;
		}		

		if (initialized == null) {
			if (other.initialized != null) {
				return false;
			}
		} else if (!initialized.equals(other.initialized)) {
			return false;
		}

		if (mongoLandscapeAddresses == null) {
			if (other.mongoLandscapeAddresses != null) {
				return false;
			}
		} else if (!mongoLandscapeAddresses.equals(other.mongoLandscapeAddresses)) {
			return false;
		}
		if (mongoLandscapePassword == null) {
			if (other.mongoLandscapePassword != null) {
				return false;
			}
		} else if (!mongoLandscapePassword.equals(other.mongoLandscapePassword)) {
			return false;
		}
		if (mongoLandscapeUser == null) {
			if (other.mongoLandscapeUser != null) {
				return false;
			}
		} else if (!mongoLandscapeUser.equals(other.mongoLandscapeUser)) {
			return false;
		}
		return true;
	}

	/**
	 * Kept as a string like the other fields so toInternalConfigEntry can copy it unchanged; 1500
	 * becomes "1500".
	 */
	public void setAccountSettingsIdentifierTime(long accountSettingsIdentifierTime) {
		this.accountSettingsIdentifierTime = new Long(accountSettingsIdentifierTime).toString();
	}

	/**
	 * Shows the password only as asterisks, or null when none is set, and converts the millisecond
	 * time to a Date for reading.
	 */
	@Override
	public String toString() {
		Date date = null;
		if (accountSettingsIdentifierTime != null) {
			date = new Date(Long.parseLong(accountSettingsIdentifierTime));
		}
		
		return "ClusterGroupLocalEntry [\nmongoLandscapeAddresses=" + mongoLandscapeAddresses + ", \nmongoLandscapeUser="
				+ mongoLandscapeUser + ", mongoLandscapePassword=" + (mongoLandscapePassword == null ? null : "******") + ", \nclusterUrl=" + clusterUrl
				+ ", \ninitialized=" + initialized + ", \nchangeTokenForClusterGroup=" + changeTokenForClusterGroup
				+ ", \naccountSettingsIdentifier=" + accountSettingsIdentifier + ", \naccountSettingsIdentifierTime="
				+ date + "]";
	}
	
}
