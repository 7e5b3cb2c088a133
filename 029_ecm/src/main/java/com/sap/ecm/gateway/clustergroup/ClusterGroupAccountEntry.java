/*
 * Immutable record of one account's assignment to a cluster URL, with an optional time in epoch
 * milliseconds at which the account was marked for deletion; a null time means no mark. Equality
 * and hashing combine all three fields with null-aware checks, so two entries are equal only when
 * account, URL and mark time all agree. toString renders the mark time as a Date.
 */
package com.sap.ecm.gateway.clustergroup;

import java.util.Date;

public class ClusterGroupAccountEntry {
	private String account;
	private String clusterUrl;
	/**
	 * Boxed so that null can mean not marked; the helper leaves the stored field out in that case.
	 */
	private Long markedForDeletionTime;

	public ClusterGroupAccountEntry(String account, String clusterUrl, Long markedForDeletionTime) {
		this.account = account;
		this.clusterUrl = clusterUrl;
		this.markedForDeletionTime = markedForDeletionTime;
	}

	public String getAccount() {
		return account;
	}

	public String getClusterUrl() {
		return clusterUrl;
	}
	
	public Long getMarkedForDeletionTime() {
		return markedForDeletionTime;
	}
		
	@Override
	public String toString() {
		// Stays null when there is no mark, so the output shows markedForDeletionTime=null instead
		// of failing while unboxing a null Long.
		Date date = null;
		if (markedForDeletionTime != null) {
			date = new Date(markedForDeletionTime);
		}
		
		return "ClusterGroupAccountEntry [account=" + account + ", clusterUrl=" + clusterUrl + ", markedForDeletionTime=" + date + "]";
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((account == null) ? 0 : account.hashCode());
		result = prime * result + ((clusterUrl == null) ? 0 : clusterUrl.hashCode());
		result = prime * result + ((markedForDeletionTime == null) ? 0 : markedForDeletionTime.hashCode());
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
		ClusterGroupAccountEntry other = (ClusterGroupAccountEntry) obj;
		if (account == null) {
			if (other.account != null) {
				return false;
			}
		} else if (!account.equals(other.account)) {
			return false;
		}
		if (clusterUrl == null) {
			if (other.clusterUrl != null) {
				return false;
			}
		} else if (!clusterUrl.equals(other.clusterUrl)) {
			return false;
		}
		if (markedForDeletionTime == null) {
			if (other.markedForDeletionTime != null) {
				return false;
			}
		} else if (!markedForDeletionTime.equals(other.markedForDeletionTime)) {
			return false;
		}
		return true;
	}
}
