package com.sap.ecm.gateway.clustergrouprepo;

import com.sap.ecm.gateway.data.api.RepositoryConfigEntry;

import java.util.Date;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

/**
 * POJO class for an entry in the repository config including cluster url
 *
 */
public class ClusterGroupRepoAccountEntry {
    /**
     * The account id
     */
    private String account;
    
    /**
     * Unique repository name
     */
    private String uniqueName;
    
    /**
     * Repository map key
     */
    private String repositoryId;
    
    /**
     * URL of the cluster where this repository id resides 
     */
    private String clusterUrl;

    /**
     * Mark for deletion timestamp
     */
    private Long markedForDeletionTime;
    
    /**
     * Constructor (account, uniqueName, repositoryId and clusterUrl are required)
     * 
     * @param account the account id
     * @param uniqueName Unique repository name
     * @param repositoryId Repository map key
     * @param clusterUrl URL of the cluster where this repository id resides
     * @param markedForDeletionTime Mark for deletion timestamp (may be null)
     */
    public ClusterGroupRepoAccountEntry(String account, String uniqueName, String repositoryId, String clusterUrl, Long markedForDeletionTime) {
        // The four-argument check also rejects blank strings, so a whitespace-only account, name,
        // id or URL fails here just like null; the mark for deletion time is the only optional
        // value.
        if( !allFilled(account, uniqueName, repositoryId, clusterUrl) ) {
            throwException(account, uniqueName, repositoryId, clusterUrl);
        }
        this.account = account;
        this.uniqueName = uniqueName;
        this.repositoryId = repositoryId;
        this.clusterUrl = clusterUrl;
        this.markedForDeletionTime = markedForDeletionTime;
    }

    private void throwException(String account, String uniqueName, String repositoryId, String clusterUrl) {
        // The message reports every value, including the ones that passed, so the offending one
        // can be picked out; it says "null" even when the cause was a blank string.
        throw new CmisRuntimeException( new StringBuilder("Parameter null - account: ")
            .append(account).append("- uniqueName: ").append(uniqueName).append(" - repositoryId: ")
            .append(repositoryId).append(" - clusterUrl: ").append(clusterUrl).toString() );
    }

    /**
     * @return the account id
     */
    public String getAccount() {
        return account;
    }

    /**
     * @return Unique repository name
     */
    public String getUniqueName() {
        return uniqueName;
    }

    /**
     * @return Repository map key
     */
    public String getRepositoryId() {
        return repositoryId;
    }
    
    /**
     * Sets the repositoryId for the entry
     * 
     * @param newRepoId the repositoryId
     */
    public void setRepositoryId(String newRepoId) {
        // No check runs here, so unlike the constructor this can leave the id null or blank; the
        // helper would then store and query with that value.
        this.repositoryId = newRepoId;
    }

    /**
     * @return URL of the cluster where this repository id resides
     */
    public String getClusterUrl() {
        return clusterUrl;
    }
    
    /**
     * @return Mark for deletion timestamp as Long (millis) or null if not marked
     */
    public Long getMarkedForDeletionTime() {
        return markedForDeletionTime;
    }
    
    /**
     * Sets the time when the data was marked for deletion
     * @param timeStamp the time as Long
     */
    public void setMarkedForDeletionTime(long timeStamp) {
        // Takes a primitive, so once marked an entry can never be set back to null through this
        // method.
        this.markedForDeletionTime = timeStamp;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Null stays null so the text shows "null" when the entry is not marked, instead of a date
        // at the epoch.
        Date date = null;
        if (markedForDeletionTime != null) {
            date = new Date(markedForDeletionTime);
        }
        return new StringBuilder( "ClusterGroupRepoAccountEntry [account=" )
            .append(account).append(", uniqueName=").append(uniqueName)
            .append(", repositoryId=").append(repositoryId).append(", clusterUrl=")
            .append(clusterUrl).append(", markedForDeletionTime=").append(date).append("]")
            .toString();
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Uses the same five fields as equals, including the mark for deletion time, so marking an
        // entry changes its hash; do not keep a mutable entry as a key in a hash set or map.
        final int prime = 31;
        int result = 1;
        result = prime * result
            + ((account == null) ? 0 : account.hashCode());
        result = prime * result
            + ((clusterUrl == null) ? 0 : clusterUrl.hashCode());
        result = prime * result + ((markedForDeletionTime == null) ? 0
            : markedForDeletionTime.hashCode());
        result = prime * result + ((repositoryId == null) ? 0
            : repositoryId.hashCode());
        result = prime * result
            + ((uniqueName == null) ? 0 : uniqueName.hashCode());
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
        ClusterGroupRepoAccountEntry other = (ClusterGroupRepoAccountEntry) obj;
        if (account == null) {
            if (other.account != null)
                return false;
        } else if (!account.equals(other.account))
            return false;
        if (clusterUrl == null) {
            if (other.clusterUrl != null)
                return false;
        } else if (!clusterUrl.equals(other.clusterUrl))
            return false;
        // Two entries that differ only in the deletion mark are not equal.
        if (markedForDeletionTime == null) {
            if (other.markedForDeletionTime != null)
                return false;
        } else if (!markedForDeletionTime.equals(other.markedForDeletionTime))
            return false;
        if (repositoryId == null) {
            if (other.repositoryId != null)
                return false;
        } else if (!repositoryId.equals(other.repositoryId))
            return false;
        if (uniqueName == null) {
            if (other.uniqueName != null)
                return false;
        } else if (!uniqueName.equals(other.uniqueName))
            return false;
        return true;
    }

    /**
     * Checks if all required fields are not empty
     * 
     * @param account
     * @param uniqueName
     * @param repositoryId
     * @return true if all required parameters are filled 
     */
    public static boolean allFilled(String account, String uniqueName, String repositoryId) {
        // Three-key form used for config entries, which carry no cluster URL yet; trim means "  "
        // counts as empty.
        if (account == null || account.trim().isEmpty() || uniqueName == null || uniqueName.trim().isEmpty() || repositoryId == null || repositoryId.trim().isEmpty() ) {
            return false;
        }
        return true;
    }
    
    /**
     * Checks if all required fields to save a repository config entry in the database are not empty
     * 
     * @param account
     * @param uniqueName
     * @param repositoryId
     * @param clusterUrl
     * @return true if all required parameters are filled
     */
    public static boolean allFilled(String account, String uniqueName, String repositoryId, String clusterUrl) {
        if ( !allFilled(account, uniqueName, repositoryId) || clusterUrl == null || clusterUrl.trim().isEmpty() ) {
            return false;
        }
        return true;
    }

    /**
     * Checks if all required fields to save a repository config entry are not empty in a repository config entry
     * 
     * @param repositoryConfigEntry the entry to be saved
     * @return true if all required parameters are filled
     */
    public static boolean allFilled(RepositoryConfigEntry repositoryConfigEntry) {
        String account = repositoryConfigEntry.getAccount();
        String uniqueName = repositoryConfigEntry.getRepositoryUniqueName();
        String repositoryId = repositoryConfigEntry.getRepositoryId();
        // Throws a NullPointerException if the config entry itself is null.
        return allFilled(account, uniqueName, repositoryId);
    }
}
