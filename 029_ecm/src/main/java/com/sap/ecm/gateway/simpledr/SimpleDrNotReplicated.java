/*
 * Carries the account, repository, tenant and object ids that locate an object, plus its creation
 * date. All fields are set once in the constructor and only read back.
 */
package com.sap.ecm.gateway.simpledr;

/**
 * An object that could not be replicated.
 */
public class SimpleDrNotReplicated {

	private final String account;
	private final String repositoryId;
	private final String tenantId;
	private final String objectId;
	private final long creationDate;

	public SimpleDrNotReplicated(String account, String repositoryId, String tenantId, String objectId, long creationDate) {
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
