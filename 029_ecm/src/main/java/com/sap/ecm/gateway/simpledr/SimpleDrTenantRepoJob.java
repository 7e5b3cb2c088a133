/*
 * Holds the state of one simple DR job. It records the tenant repository (account, repository,
 * tenant, content database) and the source, target and target account it is replicated between,
 * plus timestamps tracking how far replication and control have progressed. SimpleDrSynchronizer
 * reads replicationProgress and controlProgress as interval starts and activeCreationDate as the
 * control end, and compares contentDbName to detect a recreated tenant repository. Equality and
 * hashing cover the seven identifying strings, the change token and replicationProgress, but not
 * controlProgress, the active and last dates or jobCreationDate.
 */
package com.sap.ecm.gateway.simpledr;

import java.util.Date;

/**
 * The identifying fields have no setters and are fixed after construction, while the progress,
 * date and token fields can be changed.
 */
public class SimpleDrTenantRepoJob {
    private String account;
    private String repositoryId;
    private String tenantId;
    /**
     * Name of the tenant's content database when the job was made; a different current name marks
     * the job invalid.
     */
    private String contentDbName;
    private String sourceUrl;
    private String targetUrl;
    /**
     * Start of the next replication interval, in milliseconds since the epoch; 0 means the
     * interval starts at the beginning.
     */
    private long replicationProgress = 0;
    private String targetAccount;
    /**
     * Start of the next control interval, in milliseconds since the epoch.
     */
    private long controlProgress = 0;
    private long activeReplicationDate = 0;
    /**
     * End of the control interval used by SimpleDrSynchronizer.
     */
    private long activeCreationDate = 0;
    private long lastReplicationDate = 0;
    private long lastCreationDate = 0;
    /**
     * Starts null and changes only through setChangeToken; its value takes part in equals and
     * hashCode.
     */
    private String changeToken = null;
    /**
     * Set from the current time when SimpleDrSynchronizer creates the job.
     */
    private long jobCreationDate = 0;

    /**
     * Parameter order differs from the field order: activeCreationDate comes before
     * activeReplicationDate and lastCreationDate before lastReplicationDate, so positional calls
     * must follow this signature.
     */
    @SuppressWarnings("PMD.ExcessiveParameterList")
    public SimpleDrTenantRepoJob(String account, String repositoryId, String tenantId, String contentDbName,
            String sourceUrl, String targetUrl, long replicationProgress, String targetAccount, long controlProgress,
            long activeCreationDate, long activeReplicationDate, long lastCreationDate, long lastReplicationDate,
            String changeToken, long jobCreationDate) {

        this.account = account;
        this.repositoryId = repositoryId;
        this.tenantId = tenantId;
        this.contentDbName = contentDbName;
        this.sourceUrl = sourceUrl;
        this.targetUrl = targetUrl;
        this.replicationProgress = replicationProgress;
        this.targetAccount = targetAccount;
        this.controlProgress = controlProgress;
        this.activeCreationDate = activeCreationDate;
        this.activeReplicationDate = activeReplicationDate;
        this.lastCreationDate = lastCreationDate;
        this.lastReplicationDate = lastReplicationDate;
        this.changeToken = changeToken;
        this.jobCreationDate = jobCreationDate;
    }

    /**
     * Leaves controlProgress, all active and last dates and jobCreationDate at 0, and the change
     * token null.
     */
    public SimpleDrTenantRepoJob(String account, String repositoryId, String tenantId, String contentDbName,
            String sourceUrl, String targetUrl, long replicationProgress, String targetAccount) {
        this(account, repositoryId, tenantId, contentDbName, sourceUrl, targetUrl, replicationProgress, targetAccount,
                0, 0, 0, 0, 0, null, 0);
    }

    /**
     * Copies all fifteen values through the getters. The strings are shared, but the long progress
     * fields are separate, so setting them on one job leaves the other unchanged.
     */
    public SimpleDrTenantRepoJob(SimpleDrTenantRepoJob job) {
        this(job.getAccount(), job.getRepositoryId(), job.getTenantId(), job.getContentDbName(), job.getSourceUrl(),
                job.getTargetUrl(), job.getReplicationProgress(), job.getTargetAccount(), job.getControlProgress(),
                job.getActiveCreationDate(), job.getActiveReplicationDate(), job.getLastCreationDate(),
                job.getLastReplicationDate(), job.getChangeToken(), job.getJobCreationDate());
    }

    public String getAccount() {
        return account;
    }

    public String getRepositoryId() {
        return repositoryId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getContentDbName() {
        return contentDbName;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public String getTargetAccount() {
        return targetAccount;
    }

    public long getReplicationProgress() {
        return replicationProgress;
    }

    public void setReplicationProgress(long replicationProgress) {
        this.replicationProgress = replicationProgress;
    }

    public long getActiveReplicationDate() {
        return this.activeReplicationDate;
    }

    public void setActiveReplicationDate(long activeReplicationDate) {
        this.activeReplicationDate = activeReplicationDate;
    }

    public long getActiveCreationDate() {
        return this.activeCreationDate;
    }

    public void setActiveCreationDate(long activeCreationDate) {
        this.activeCreationDate = activeCreationDate;
    }

    public long getLastReplicationDate() {
        return this.lastReplicationDate;
    }

    public void setLastReplicationDate(long lastReplicationDate) {
        this.lastReplicationDate = lastReplicationDate;
    }

    public long getLastCreationDate() {
        return this.lastCreationDate;
    }

    public void setLastCreationDate(long lastCreationDate) {
        this.lastCreationDate = lastCreationDate;
    }

    public long getControlProgress() {
        return controlProgress;
    }

    public void setControlProgress(long controlProgress) {
        this.controlProgress = controlProgress;
    }

    public String getChangeToken() {
        return this.changeToken;
    }

    public void setChangeToken(String changeToken) {
        this.changeToken = changeToken;
    }

    public long getJobCreationDate() {
        return jobCreationDate;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((account == null) ? 0 : account.hashCode());
        result = prime * result + ((changeToken == null) ? 0 : changeToken.hashCode());
        result = prime * result + ((contentDbName == null) ? 0 : contentDbName.hashCode());
        // Folds the 64-bit progress into 32 bits by XOR-ing its high and low halves.
        result = prime * result + (int) (replicationProgress ^ (replicationProgress >>> 32));
        result = prime * result + ((repositoryId == null) ? 0 : repositoryId.hashCode());
        result = prime * result + ((sourceUrl == null) ? 0 : sourceUrl.hashCode());
        result = prime * result + ((targetAccount == null) ? 0 : targetAccount.hashCode());
        result = prime * result + ((targetUrl == null) ? 0 : targetUrl.hashCode());
        result = prime * result + ((tenantId == null) ? 0 : tenantId.hashCode());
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
        // Compares exact classes, so an instance of a subclass never equals a plain job.
        if (getClass() != obj.getClass()) {
            return false;
        }
        SimpleDrTenantRepoJob other = (SimpleDrTenantRepoJob) obj;
        if (account == null) {
            if (other.account != null) {
                return false;
            }
        } else if (!account.equals(other.account)) {
            return false;
        }
        if (changeToken == null) {
            if (other.changeToken != null) {
                return false;
            }
        } else if (!changeToken.equals(other.changeToken)) {
            return false;
        }
        if (contentDbName == null) {
            if (other.contentDbName != null) {
                return false;
            }
        } else if (!contentDbName.equals(other.contentDbName)) {
            return false;
        }
        // Jobs that differ only in controlProgress, active or last dates or jobCreationDate
        // compare equal, matching hashCode, which uses the same nine fields.
        if (replicationProgress != other.replicationProgress) {
            return false;
        }
        if (repositoryId == null) {
            if (other.repositoryId != null) {
                return false;
            }
        } else if (!repositoryId.equals(other.repositoryId)) {
            return false;
        }
        if (sourceUrl == null) {
            if (other.sourceUrl != null) {
                return false;
            }
        } else if (!sourceUrl.equals(other.sourceUrl)) {
            return false;
        }
        if (targetAccount == null) {
            if (other.targetAccount != null) {
                return false;
            }
        } else if (!targetAccount.equals(other.targetAccount)) {
            return false;
        }
        if (targetUrl == null) {
            if (other.targetUrl != null) {
                return false;
            }
        } else if (!targetUrl.equals(other.targetUrl)) {
            return false;
        }
        if (tenantId == null) {
            if (other.tenantId != null) {
                return false;
            }
        } else if (!tenantId.equals(other.tenantId)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Timestamps are shown as Date values rather than raw milliseconds; a value of 0 shows as
        // the epoch start.
        return new StringBuilder("SimpleDrTenantRepoJob [account=").append(account).append(", repositoryId=")
                .append(repositoryId).append(", tenantId=").append(tenantId).append(", contentDbName=")
                .append(contentDbName).append(", sourceUrl=").append(sourceUrl).append(", targetUrl=")
                .append(targetUrl).append(", targetAccount=").append(targetAccount).append(", replicationProgress=")
                .append(getDate(replicationProgress)).append(", controlProgress=").append(getDate(controlProgress))
                .append(", activeReplicationDdate=").append(getDate(activeReplicationDate))
                .append(", activeCreationDate=").append(getDate(activeCreationDate)).append(", lastReplicationDate=")
                .append(getDate(lastReplicationDate)).append(", lastCreationDate=").append(getDate(lastCreationDate))
                .append(", changeToken=").append(changeToken).append(", jobCreationDate=")
                .append(getDate(jobCreationDate)).append("]").toString();
    }

    /**
     * Each long argument is boxed on the call and becomes a Date that many milliseconds after the
     * epoch.
     */
    private Date getDate(Long timestamp) {
        if (timestamp == null) {
            return null;
        }
        return new Date(timestamp);
    }
}
