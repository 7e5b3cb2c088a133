/*
 * Pairs a cluster URL with the account-settings identifier stored for that cluster in the
 * cluster-group collection. The URL is fixed at construction while the identifier can be replaced,
 * and equality and hashing use both fields with null-aware checks.
 */
package com.sap.ecm.gateway.clustergroup;

public class ClusterGroupClusterEntry {
	private String clusterUrl;
	private String accountSettingsId;

	public ClusterGroupClusterEntry(String clusterUrl, String accountSettingsId) {
		this.clusterUrl = clusterUrl;
		this.accountSettingsId = accountSettingsId;
	}

	public String getClusterUrl() {
		return clusterUrl;
	}

	public String getAccountSettingsId() {
		return accountSettingsId;
	}

	/**
	 * Changing the identifier changes hashCode, so an instance used as a key in a hash-based set
	 * or map must not be updated in place.
	 */
	public void setAccountSettingsId(String accountSettingsId) {
		this.accountSettingsId = accountSettingsId;
	}

	@Override
	public String toString() {
		return "ClusterGroupClusterEntry [clusterUrl=" + clusterUrl + ", accountSettingsId=" + accountSettingsId + "]";
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((accountSettingsId == null) ? 0 : accountSettingsId.hashCode());
		result = prime * result + ((clusterUrl == null) ? 0 : clusterUrl.hashCode());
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
		ClusterGroupClusterEntry other = (ClusterGroupClusterEntry) obj;
		if (accountSettingsId == null) {
			if (other.accountSettingsId != null) {
				return false;
			}
		} else if (!accountSettingsId.equals(other.accountSettingsId)) {
			return false;
		}
		if (clusterUrl == null) {
			if (other.clusterUrl != null) {
				return false;
			}
		} else if (!clusterUrl.equals(other.clusterUrl)) {
			return false;
		}
		return true;
	}
}
