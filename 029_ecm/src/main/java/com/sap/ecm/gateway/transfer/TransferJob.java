/*
 * Mutable record of one transfer job. The fields are the source account, repository, tenant and
 * content DB, the source and target URLs, and the target account and tenant. The job also holds
 * the replication progress, a model-replicated flag, details of the last error, a change token and
 * its creation time. The identity fields are set only through the constructor, while progress, the
 * flag, the error fields and the change token have setters. Equality and hashing cover identity,
 * progress, the flag, the change token and the creation time, but not the four error fields. Both
 * text renderings show timestamps as Date values.
 */
package com.sap.ecm.gateway.transfer;

import java.util.Date;
import java.util.Objects;

public class TransferJob {
    // ---------------------------------------------------------------------------------------------
    // Members
    // ---------------------------------------------------------------------------------------------

    private String account;
    private String repositoryId;
    private String tenantId;
    private String contentDbName;

    /**
     * Source and target endpoints plus target account and tenant; TransferJobManager fills the
     * target tenant from the request's mapping of the source tenant.
     */
    private String sourceUrl;
    private String targetUrl;
    private String targetAccount;
    private String targetTenant;

    private long replicationProgress = 0L; // modification date
    /**
     * False until set otherwise; new jobs created by TransferJobManager start with false.
     */
    private boolean modelReplicated;

    private long errorDate = 0L; // date of last error
    private String errorMessage; // message in last error
    private String errorObjectId; // object id in last error
    private String errorVersionSeriesId; // version series id in last error

    private String changeToken = null; // change token; not set by default

    private long jobCreationDate = 0L; // timestamp when job was created

    // ---------------------------------------------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------------------------------------------
    public TransferJob(String account, String repositoryId, String tenantId, String contentDbName, String sourceUrl,
            String targetUrl, String targetAccount, String targetTenant, long replicationProgress,
            boolean modelReplicated, long errorDate, String errorMessage, String errorObjectId,
            String errorVersionSeriesId, String changeToken, long jobCreationDate) {
        // Parameters follow field declaration order; TransferJobManager creates fresh jobs with
        // progress 0L, false, errorDate 0L, null error fields and change token, and the current
        // time as creation date.
        super();
        this.account = account;
        this.repositoryId = repositoryId;
        this.tenantId = tenantId;
        this.contentDbName = contentDbName;
        this.sourceUrl = sourceUrl;
        this.targetUrl = targetUrl;
        this.targetAccount = targetAccount;
        this.targetTenant = targetTenant;
        this.replicationProgress = replicationProgress;
        this.modelReplicated = modelReplicated;
        this.errorDate = errorDate;
        this.errorMessage = errorMessage;
        this.errorObjectId = errorObjectId;
        this.errorVersionSeriesId = errorVersionSeriesId;
        this.changeToken = changeToken;
        this.jobCreationDate = jobCreationDate;
    }

    /**
     * Rebuilds the job through the full constructor from every getter, so the result equals the
     * argument and later setter calls on one do not change the other. The Strings are shared
     * references, and a null argument throws NullPointerException on the first getter.
     */
    public static TransferJob copy(TransferJob job) {
        return new TransferJob(job.getAccount(), job.getRepositoryId(), job.getTenantId(), job.getContentDbName(),
                job.getSourceUrl(), job.getTargetUrl(), job.getTargetAccount(), job.getTargetTenant(),
                job.getReplicationProgress(), job.isModelReplicated(), job.getErrorDate(), job.getErrorMessage(),
                job.getErrorObjectId(), job.getErrorVersionSeriesId(), job.getChangeToken(), job.getJobCreationDate());
    }

    // ---------------------------------------------------------------------------------------------
    // Getters / setters
    // ---------------------------------------------------------------------------------------------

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

    public String getTargetTenant() {
        return targetTenant;
    }

    public long getReplicationProgress() {
        return replicationProgress;
    }

    /**
     * replicationProgress takes part in hashCode and equals, so changing it on a job held in a
     * hash-based collection makes that job unfindable under its old hash.
     */
    public void setReplicationProgress(long replicationProgress) {
        this.replicationProgress = replicationProgress;
    }

    public boolean isModelReplicated() {
        return modelReplicated;
    }

    /**
     * Also part of hashCode and equals, with the same effect on jobs held in hash-based
     * collections.
     */
    public void setModelReplicated(boolean modelReplicated) {
        this.modelReplicated = modelReplicated;
    }

    public long getErrorDate() {
        return errorDate;
    }

    /**
     * The error setters do not affect equals or hashCode, so recording an error leaves a job equal
     * to its copy from before the error.
     */
    public void setErrorDate(long errorDate) {
        this.errorDate = errorDate;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorObjectId() {
        return errorObjectId;
    }

    public void setErrorObjectId(String errorObjectId) {
        this.errorObjectId = errorObjectId;
    }

    public String getErrorVersionSeriesId() {
        return errorVersionSeriesId;
    }

    public void setErrorVersionSeriesId(String errorVersionSeriesId) {
        this.errorVersionSeriesId = errorVersionSeriesId;
    }

    public String getChangeToken() {
        return changeToken;
    }

    /**
     * The change token is part of equals and hashCode, unlike the error fields.
     */
    public void setChangeToken(String changeToken) {
        this.changeToken = changeToken;
    }

    public long getJobCreationDate() {
        return jobCreationDate;
    }

    // ---------------------------------------------------------------------------------------------
    // Equals & Co
    // ---------------------------------------------------------------------------------------------

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, with primitives boxed, so equal jobs
        // always get equal hashes.
        return Objects.hash(account, repositoryId, tenantId, contentDbName, sourceUrl, targetUrl, targetAccount,
                targetTenant, replicationProgress, modelReplicated, changeToken, jobCreationDate);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TransferJob)) {
            return false;
        }
        TransferJob other = (TransferJob) obj;
        // Jobs that differ only in errorDate, errorMessage, errorObjectId or errorVersionSeriesId
        // count as equal.
        if (Objects.equals(account, other.account) && Objects.equals(repositoryId, other.repositoryId)
                && Objects.equals(tenantId, other.tenantId) && Objects.equals(contentDbName, other.contentDbName)
                && Objects.equals(sourceUrl, other.sourceUrl) && Objects.equals(targetUrl, other.targetUrl)
                && Objects.equals(targetAccount, other.targetAccount)
                && Objects.equals(targetTenant, other.targetTenant)
                && Objects.equals(replicationProgress, other.replicationProgress)
                && Objects.equals(modelReplicated, other.modelReplicated)
                && Objects.equals(changeToken, other.changeToken)
                && Objects.equals(jobCreationDate, other.jobCreationDate)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // Omits the error fields and shows progress and creation time as Date values, so an unset
        // 0L prints as the epoch start.
        return "TransportTenantRepoJob [account=" + account + ", repositoryId=" + repositoryId + ", tenantId="
                + tenantId + ", contentDbName=" + contentDbName + ", sourceUrl=" + sourceUrl + ", targetUrl="
                + targetUrl + ", targetAccount=" + targetAccount + ", targetTenant=" + targetTenant
                + ", replicationProgress=" + getDate(replicationProgress) + ", modelReplicated=" + modelReplicated
                + ", changeToken=" + changeToken + ", jobCreationDate=" + getDate(jobCreationDate) + "]";
    }

    // ---------------------------------------------------------------------------------------------
    // Specific functions
    // ---------------------------------------------------------------------------------------------

    public String toProgressString(boolean showLastError) {
        // Builds two lines, for example account "a", repository "r", tenant "t" with progress 0
        // and no model replicated gives "account: a, repositoryId: r, tenantId: t" then
        // "replication progress: <epoch Date>, 0, model replicated: false". Two error lines follow
        // only when requested and an error message exists.
        StringBuffer buffer = new StringBuffer();
        buffer.append("account: ").append(account);
        buffer.append(", repositoryId: ").append(repositoryId);
        buffer.append(", tenantId: ").append(tenantId).append("\n");
        // Progress is shown twice, once as a Date and once as raw milliseconds, so the exact
        // stored value stays visible.
        buffer.append("replication progress: ").append(getDate(replicationProgress)).append(", ")
                .append(replicationProgress);
        buffer.append(", model replicated: ").append(modelReplicated).append("\n");
        // The error block depends on errorMessage alone; a set errorDate with a null message
        // prints nothing.
        if (showLastError && errorMessage != null) {
            buffer.append("latest error at:      ").append(getDate(errorDate));
            // Object id and version series id are optional parts of the error line and appear only
            // when non-null.
            if (errorObjectId != null) {
                buffer.append(", objectId: ").append(errorObjectId);
            }
            if (errorVersionSeriesId != null) {
                buffer.append(", versionSeriesId: ").append(errorVersionSeriesId);
            }
            buffer.append("\n");
            buffer.append("error message: ").append(errorMessage).append("\n");
        }

        return buffer.toString();
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------------

    private Date getDate(Long timeStamp) {
        return timeStamp == null ? null : new Date(timeStamp);
    }
}
