/*
 * Holds the distribution strategy of a cluster group: the owner cluster URL, the URL where new
 * repositories go, and two rule lists. Each rule pairs a list of account ids with an optional
 * regex for repository names. ClusterGroupRepoRedirectionManager uses the restricted rules when
 * that list is non-empty, the excluded rules otherwise, and sends everything to
 * clusterUrlForNewRepos when both are empty. There are no setters; toString prints each rule on
 * its own line as comma-joined accounts, "#", then the pattern.
 */
package com.sap.ecm.gateway.clustergrouprepo;

import com.sap.ecm.gateway.commons.util.EcmPair;

import java.util.List;

/**
 * The representation of the distribution strategy for the cluster repo.
 * 
 * 
 */
public class ClusterGroupRepoStrategyEntry {

	/**
	 * The type field starts with this value and has no setter, so every instance reports it.
	 */
	public static final String TYPE_VALUE_STRATEGY = "strategyOwnerEntry";
	/**
	 * Separates the account list from the name pattern in the text form of a rule.
	 */
	public static final String ACC_NAME_DELIMITER = "#";
	
	private String type = TYPE_VALUE_STRATEGY;
	private String strategyOwnerClusterUrl;
	private String clusterUrlForNewRepos;
	
	/**
	 * The first element of each pair is a list of account ids, the second an optional name pattern for the repositories.
	 * If both lists are empty, all accounts go to the cluster URL for new repos.
	 */
	
	private List<EcmPair<List<String>, String>> restrictedAccountsNamePatternList;
	/**
	 * A rule matches when its account list contains the account and, if a pattern is set, the
	 * unique repository name matches it.
	 */
	private List<EcmPair<List<String>, String>> excludedAccountsNamePatternList;
	
	// Constructors ====================================================
	
	public ClusterGroupRepoStrategyEntry(String strategyOwnerClusterUrl, String clusterUrlForNewRepos,
			List<EcmPair<List<String>, String>> restrictedAccountsNamePatternList, List<EcmPair<List<String>, String>> excludedAccountsNamePatternList) {

		// The lists are assigned as given, not copied, so later changes by the caller show here;
		// either list may be null.
		this.strategyOwnerClusterUrl = strategyOwnerClusterUrl;
		this.clusterUrlForNewRepos = clusterUrlForNewRepos;
		this.restrictedAccountsNamePatternList = restrictedAccountsNamePatternList;
		this.excludedAccountsNamePatternList = excludedAccountsNamePatternList;
	}

	// Public methods ====================================================
	
	
	public String getType() {
		return type;
	}

	public String getStrategyOwnerClusterUrl() {
		return strategyOwnerClusterUrl;
	}

	public String getClusterUrlForNewRepos() {
		return clusterUrlForNewRepos;
	}
	
	public List<EcmPair<List<String>, String>> getRestrictedAccountsNamePatternList() {
		return restrictedAccountsNamePatternList;
	}

	public List<EcmPair<List<String>, String>> getExcludedAccountsNamePatternList() {
		return excludedAccountsNamePatternList;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("ClusterGroupRepoStrategyEntry [type=");
		buffer.append(type);
		buffer.append(", strategyOwnerClusterUrl=");
		buffer.append(strategyOwnerClusterUrl);
		buffer.append(", clusterUrlForNewRepos=");
		buffer.append(clusterUrlForNewRepos);
		
		// A null list prints no header, while an empty list prints its header with no rules below
		// it.
		if (restrictedAccountsNamePatternList != null) {
			buffer.append("\n\nRestricted Account Rules:");
			for (EcmPair<List<String>, String> next : restrictedAccountsNamePatternList) {
				appendNext(buffer, next);
			}
		}
		
		if (excludedAccountsNamePatternList != null) {
			buffer.append("\n\nExcluded Account Rules:");
			for (EcmPair<List<String>, String> next : excludedAccountsNamePatternList) {
				appendNext(buffer, next);
			}
		}
		
		buffer.append("\n\n]");
		return buffer.toString();
	}

	/**
	 * Example: accounts ["a1","a2"] with pattern "docs.*" append "\na1,a2#docs.*", and with a null
	 * pattern "\na1,a2#"; the account list itself must be non-null.
	 */
	private void appendNext(StringBuffer buffer, EcmPair<List<String>, String> next) {
		buffer.append("\n");
		List<String> accounts = next.getFirst();
		for (int i = 0; i < accounts.size(); i++) {
			if (i > 0) {
				buffer.append(",");
			}
			buffer.append(accounts.get(i));
		}
		buffer.append(ACC_NAME_DELIMITER);
		if (next.getSecond() != null) {
			buffer.append(next.getSecond());
		}
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((clusterUrlForNewRepos == null) ? 0 : clusterUrlForNewRepos.hashCode());
		result = prime
				* result
				+ ((excludedAccountsNamePatternList == null) ? 0
						: excludedAccountsNamePatternList.hashCode());
		result = prime
				* result
				+ ((restrictedAccountsNamePatternList == null) ? 0
						: restrictedAccountsNamePatternList.hashCode());
		result = prime
				* result
				+ ((strategyOwnerClusterUrl == null) ? 0
						: strategyOwnerClusterUrl.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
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
		ClusterGroupRepoStrategyEntry other = (ClusterGroupRepoStrategyEntry) obj;
		if (clusterUrlForNewRepos == null) {
			if (other.clusterUrlForNewRepos != null)
				return false;
		} else if (!clusterUrlForNewRepos.equals(other.clusterUrlForNewRepos))
			return false;
		if (excludedAccountsNamePatternList == null) {
			if (other.excludedAccountsNamePatternList != null)
				return false;
		} else if (!excludedAccountsNamePatternList.equals(other.excludedAccountsNamePatternList))
			return false;
		if (restrictedAccountsNamePatternList == null) {
			if (other.restrictedAccountsNamePatternList != null)
				return false;
		} else if (!restrictedAccountsNamePatternList
				.equals(other.restrictedAccountsNamePatternList))
			return false;
		if (strategyOwnerClusterUrl == null) {
			if (other.strategyOwnerClusterUrl != null)
				return false;
		} else if (!strategyOwnerClusterUrl.equals(other.strategyOwnerClusterUrl))
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		return true;
	}
	
}
