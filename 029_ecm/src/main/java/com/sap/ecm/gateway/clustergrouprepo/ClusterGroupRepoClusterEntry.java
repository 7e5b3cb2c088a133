package com.sap.ecm.gateway.clustergrouprepo;

/**
 * Class to keep a information about clusters in a cluster group
 */
public class ClusterGroupRepoClusterEntry {
    /**
     * URL of the cluster
     */
    private String clusterUrl;
    
    /**
     * Id of the cluster setting document
     */
    private String accountSettingsId;

    /**
     * Constructor
     * 
     * @param clusterUrl the url of the cluster
     * @param accountSettingsId the id of the cluster setting account doc
     */
    public ClusterGroupRepoClusterEntry(String clusterUrl, String accountSettingsId) {
        // No validation, unlike the account entry, so null values pass through to storage.
        super();
        this.clusterUrl = clusterUrl;
        this.accountSettingsId = accountSettingsId;
    }

    /**
     * @return clusterUrl of this cluster
     */
    public String getClusterUrl() {
        return clusterUrl;
    }

    /**
     * @return the id of the cluster setting document
     */
    public String getAccountSettingsId() {
        return accountSettingsId;
    }

    /**
     * Updates the cluster settings id for the cluster
     * 
     * @param accountSettingsId the cluster setting id to set
     */
    public void setAccountSettingsId(String accountSettingsId) {
        this.accountSettingsId = accountSettingsId;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return new StringBuilder("ClusterGroupRepoClusterEntry [clusterUrl=")
            .append(clusterUrl).append(", accountSettingsId=")
            .append(accountSettingsId).append("]").toString();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Both fields take part, so changing the settings id through the setter changes the hash
        // and breaks lookups in hash-based collections.
        final int prime = 31;
        int result = 1;
        result = prime
            * result
            + ((accountSettingsId == null) ? 0 : accountSettingsId.hashCode());
        result = prime * result
            + ((clusterUrl == null) ? 0 : clusterUrl.hashCode());
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ClusterGroupRepoClusterEntry other = (ClusterGroupRepoClusterEntry) obj;
        if (accountSettingsId == null) {
            if (other.accountSettingsId != null)
                return false;
        } else if (!accountSettingsId.equals(other.accountSettingsId))
            return false;
        if (clusterUrl == null) {
            if (other.clusterUrl != null)
                return false;
        } else if (!clusterUrl.equals(other.clusterUrl))
            return false;
        return true;
    }
    
}
