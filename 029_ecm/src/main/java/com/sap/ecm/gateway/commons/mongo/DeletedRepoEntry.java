/*
 * Record of a deleted repository: its account, ids, tenant, the database and collection names it
 * used, and when it was deleted. All values are stored as given; only the deletion time is
 * converted from epoch milliseconds into a Date.
 */
package com.sap.ecm.gateway.commons.mongo;

import java.util.Date;

public class DeletedRepoEntry {
	
	private String account;
	private String repositoryId;
	private String uniqueName;
	private String tenant;
	private Date deletionDate;
	private String metaDataDbName;
	private String collectionUuid;
	private String contentDbName;
	
	public DeletedRepoEntry(String account, String repositoryId,
			String uniqueName, String tenant, long deletionDateLong,
			String metaDataDbName, String collectionUuid,
			String contentDbName) {
		super();
		this.account = account;
		this.repositoryId = repositoryId;
		this.uniqueName = uniqueName;
		this.tenant = tenant;
		// The long is read as milliseconds since the epoch, so 0 gives the start of 1970 UTC.
		this.deletionDate = new Date(deletionDateLong);
		this.metaDataDbName = metaDataDbName;
		this.collectionUuid = collectionUuid;
		this.contentDbName = contentDbName;
	}
	public String getAccount() {
		return account;
	}
	public String getRepositoryId() {
		return repositoryId;
	}
	public String getUniqueName() {
		return uniqueName;
	}
	public String getTenant() {
		return tenant;
	}
	/**
	 * Returns the stored Date itself, so a caller calling setTime on it changes this entry.
	 */
	public Date getDeletionDate() {
		return deletionDate;
	}
	public String getMetaDataDbName() {
		return metaDataDbName;
	}
	public String getCollectionUuid() {
		return collectionUuid;
	}
	public String getContentDbName() {
		return contentDbName;
	}
	
	@Override
	public String toString() {
		// Puts each field on its own line, so log output spans several lines.
		return "DeletedRepoEntry [" + "\naccount=" + account + "\nrepositoryId=" + repositoryId + "\nuniqueName="
				+ uniqueName + "\ntenant=" + tenant + "\ndeletionDate=" + deletionDate + "\nmetaDataDbName=" + metaDataDbName
				+ "\ncollectionUuid=" + collectionUuid + "\ncontentDbName=" + contentDbName + "\n" + "]";
	}
	
}
