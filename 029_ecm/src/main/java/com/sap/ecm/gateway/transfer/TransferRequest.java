package com.sap.ecm.gateway.transfer;

import java.util.Objects;

/**
 * Information for transferring a repository (or part of it) from one site to another.
 */
public class TransferRequest {

    /**
     * Repository ID for a request that covers every repository of the account.
     * TransferRequestCache falls back to it when no exact request exists.
     */
    static final String ALL_REPOSITORIES = "*";

    private String account;
    private String repositoryId;
    private String sourceUrl;
    private String targetUrl;
    private String targetAccount;
    private TransferTenantMapping tenantMapping;
    private boolean interrupted;

    /**
     * Create POJO describing data to be transferred.
     *
     * @param account         originating account
     * @param repositoryId    originating repository ID
     * @param sourceUrl       URL of source site (where data is taken from)
     * @param targetUrl       URL of target site (where data is put to)
     * @param targetAccount   account that owns the target repository
     * @param tenantMapping   mapping of tenants
     * @param interrupted     flag to indicate whether this transfer is suspended (or the repository is not to be transferred at all)
     */
    public TransferRequest(String account, String repositoryId, String sourceUrl, String targetUrl, String targetAccount,
            TransferTenantMapping tenantMapping, boolean interrupted) {
        this.account = account;
        this.repositoryId = repositoryId;
        this.sourceUrl = sourceUrl;
        this.targetUrl = targetUrl;
        this.targetAccount = targetAccount;
        this.tenantMapping = tenantMapping;
        this.interrupted = interrupted;
    }

    /**
     * Obtain originating account
     *
     * @return originating account
     */
    public String getAccount() {
        return account;
    }

    /**
     * Obtain originating repository ID
     *
     * @return originating repository ID
     */
    public String getRepositoryId() {
        return repositoryId;
    }

    /**
     * Is the data of all repositories to be transferred (value "*").
     *
     * @return <code>true</code> if all are to be transferred; <code>false</code> if only a specific repository is to be transferred
     */
    public boolean isForAllRepositories() {
        // Calling equals on the constant keeps this check from failing on a null repositoryId.
        return ALL_REPOSITORIES.equals(repositoryId);
    }

    /**
     * The URL where the data is to be put to.
     *
     * @return target URL
     */
    public String getTargetUrl() {
        return targetUrl;
    }

    /**
     * The URL where the data is taken from.
     *
     * @return source URL
     */
    public String getSourceUrl() {
        return sourceUrl;
    }

    /**
     * The name of the account owning the target repository.
     *
     * @return target account
     */
    public String getTargetAccount() {
        return targetAccount;
    }

    /**
     * The mapping table for tenants.
     *
     * @return tenant mapping
     */
    public TransferTenantMapping getTenantMapping() {
        return tenantMapping;
    }

    /**
     * Helper method to obtain the target tenant for a specific source tenant.
     *
     * @param sourceTenant source tenant
     * @return target tenant
     */
    public String getTargetTenant(String sourceTenant) {
        // Without a mapping, the source tenant is used unchanged as the target tenant.
        return tenantMapping == null ? sourceTenant : tenantMapping.getTargetTenant(sourceTenant);
    }

    /**
     * Is the transfer interrupted, i.e. not to be transferred (now or at all).
     *
     * @return <code>true</code> if interrupted; <code>false</code> if the data of this request is to be transferred.
     */
    public boolean isInterrupted() {
        return interrupted;
    }

    /**
     * Change whether this transfer is interrupted.
     *
     * @param interrupted flag to indicate whether the transfer is interrupted
     */
    public void setInterrupted(boolean interrupted) {
        this.interrupted = interrupted;
    }

    @Override
    public String toString() {
        // The tenant mapping is shown as JSON; a missing mapping prints as "null".
        String tenantMappingJson = tenantMapping == null ? null : tenantMapping.toJson();
        return new StringBuilder("TransportRepositoryConfig [account=")
                .append(account).append(", repositoryId=")
                .append(repositoryId).append(", sourceUrl=").append(sourceUrl).append(", targetUrl=")
                .append(targetUrl).append(", targetAccount=")
                .append(targetAccount).append(", tenantMapping=")
                .append(tenantMappingJson)
                .append(", interrupted=")
                .append(interrupted)
                .append("]")
                .toString();
    }

    /**
     * Only account, repository ID, both URLs and the target account are compared. The tenant
     * mapping and the interrupted flag are ignored, so a request changed through setInterrupted
     * stays equal and keeps its hash code in sets and maps.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TransferRequest)) {
            return false;
        }
        TransferRequest other = (TransferRequest) obj;
        if (Objects.equals(account, other.account) && Objects.equals(repositoryId, other.repositoryId) && Objects.equals(sourceUrl,
                other.sourceUrl) && Objects.equals(targetUrl, other.targetUrl) && Objects.equals(targetAccount, other.targetAccount)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(account, repositoryId, sourceUrl, targetUrl, targetAccount);
    }

}
