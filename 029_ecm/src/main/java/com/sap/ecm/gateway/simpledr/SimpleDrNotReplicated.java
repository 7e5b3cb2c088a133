package com.sap.ecm.gateway.simpledr;

/**
 * An object that simple disaster recovery could not replicate.
 */
public class SimpleDrNotReplicated {

    private String account;
    private String repositoryId;
    private String tenantId;
    private String objectId;
    private long creationDate;

    public SimpleDrNotReplicated(String account, String repositoryId, String tenantId, String objectId,
            long creationDate) {
        this.account = account;
        this.repositoryId = repositoryId;
        this.tenantId = tenantId;
        this.objectId = objectId;
        this.creationDate = creationDate;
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

    public String getObjectId() {
        return objectId;
    }

    public long getCreationDate() {
        return creationDate;
    }
}
