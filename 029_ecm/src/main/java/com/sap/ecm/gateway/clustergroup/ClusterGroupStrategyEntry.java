/*
 * Value object for the cluster group's single strategy document. ClusterGroupStrategyHelper builds
 * it from Mongo and writes it back, and ClusterGroupRedirectionManager caches it to pick a target
 * url for accounts that have no account entry. The type field never changes after construction,
 * because no constructor or setter assigns it. equals and hashCode compare all four fields, and
 * two null fields count as equal.
 */
package com.sap.ecm.gateway.clustergroup;

import java.util.List;

/**
 * represents the strategies to be applied in the cluster group
 */
public class ClusterGroupStrategyEntry {
    
    /**
     * Stored in every entry's type field and used by the helper as the query value. With the
     * unique index on type that the helper creates, the collection holds at most one strategy
     * document.
     */
    public static final String TYPE_VALUE_STRATEGY = "strategyOwnerEntry";

    /**
     * Always TYPE_VALUE_STRATEGY in instances built here, including those read back from Mongo,
     * since fromDBObject never passes a type.
     */
    private String type = TYPE_VALUE_STRATEGY; 

    /**
     * The helper stores this field and reads it back; it is not used in redirection.
     */
    private String strategyOwnerClusterUrl;
    private String clusterUrlForNewAccounts;
    /**
     * Null means no restriction, so the redirection manager hands clusterUrlForNewAccounts to any
     * account. A non-null list limits it to listed accounts. An empty list, for example, gives the
     * url to no account at all.
     */
    private List<String> restrictedAccounts;
    
    public List<String> getRestrictedAccounts() {
        return restrictedAccounts;
    }  

    /**
     * The list is stored as passed, so later changes to the caller's list show up in this entry.
     */
    public ClusterGroupStrategyEntry(String strategyOwnerClusterUrl, String clusterUrlForNewAccounts, List<String> restrictedAcccounts) {
        this.strategyOwnerClusterUrl = strategyOwnerClusterUrl;
        this.clusterUrlForNewAccounts = clusterUrlForNewAccounts;
        this.restrictedAccounts = restrictedAcccounts;
    }

    public String getType() {
        return type;
    }

    public String getStrategyOwnerClusterUrl() {
        return strategyOwnerClusterUrl;
    }

    public String getClusterUrlForNewAccounts() {
        return clusterUrlForNewAccounts;
    }

    @Override
    public String toString() {
        return "ClusterGroupStrategyEntry [type=" + type + ", strategyOwnerClusterUrl=" + strategyOwnerClusterUrl + ", clusterUrlForNewAccounts=" + clusterUrlForNewAccounts
            + ", restrictedAccounts=" + restrictedAccounts + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((clusterUrlForNewAccounts == null) ? 0 : clusterUrlForNewAccounts.hashCode());
        result = prime * result + ((restrictedAccounts == null) ? 0 : restrictedAccounts.hashCode());
        result = prime * result + ((strategyOwnerClusterUrl == null) ? 0 : strategyOwnerClusterUrl.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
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
        ClusterGroupStrategyEntry other = (ClusterGroupStrategyEntry) obj;
        if (clusterUrlForNewAccounts == null) {
            if (other.clusterUrlForNewAccounts != null) {
                return false;
            }
        } else if (!clusterUrlForNewAccounts.equals(other.clusterUrlForNewAccounts)) {
            return false;
        }
        if (restrictedAccounts == null) {
            if (other.restrictedAccounts != null) {
                return false;
            }
        } else if (!restrictedAccounts.equals(other.restrictedAccounts)) {
            return false;
        }
        if (strategyOwnerClusterUrl == null) {
            if (other.strategyOwnerClusterUrl != null) {
                return false;
            }
        } else if (!strategyOwnerClusterUrl.equals(other.strategyOwnerClusterUrl)) {
            return false;
        }
        if (type == null) {
            if (other.type != null) {
                return false;
            }
        } else if (!type.equals(other.type)) {
            return false;
        }
        return true;
    }

    
}
