/*
 * Groups what is cached for one repository: its id, its tenant and repository info objects, and
 * two long timestamps for last use and last change-log cleanup. The id is fixed when the object is
 * built, and the other fields can be replaced through the setters.
 */
package com.sap.ecm.gateway.data.repositorydata;

import com.sap.ecm.gateway.commons.api.TenantInfo;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;

public class CacheInfo {
	private String repositoryId;
	private TenantInfoMongo tenantInfo;
	private RepositoryInfoMongo repInfo;
	private long lastUsedTime = 0;
	private long lastChangeLogCleanup = 0;

	public CacheInfo(String repositoryIdIn, TenantInfoMongo tenantInfoIn, RepositoryInfoMongo repInfoIn, long lastUsedTimeIn, long lastChangeLogCleanupIn) {
		this.repositoryId = repositoryIdIn;
		this.tenantInfo = tenantInfoIn;
		this.repInfo = repInfoIn;
		this.lastUsedTime = lastUsedTimeIn;
		this.lastChangeLogCleanup = lastChangeLogCleanupIn;
	}

	public String getRepositoryId() {
		return repositoryId;
	}

	public TenantInfoMongo getTenantInfo() {
		return tenantInfo;
	}

	public RepositoryInfoMongo getRepInfo() {
		return repInfo;
	}

	public void setRepInfo(RepositoryInfoMongo repInfo) {
		this.repInfo = repInfo;
	}

	public long getLastUsedTime() {
		return lastUsedTime;
	}

	public void setLastUsedTime(long lastUsedTime) {
		this.lastUsedTime = lastUsedTime;
	}

	public long getLastChangeLogCleanup() {
		return lastChangeLogCleanup;
	}

	public void setLastChangeLogCleanup(long lastChangeLogCleanup) {
		this.lastChangeLogCleanup = lastChangeLogCleanup;
	}

	/**
	 * Takes the general TenantInfo type but stores it as TenantInfoMongo, so an argument of any
	 * other implementation fails here with a ClassCastException, while null passes through the
	 * cast.
	 */
	public void setTenantInfo(TenantInfo tenantInfo) {
		this.tenantInfo=(TenantInfoMongo)tenantInfo;
	}

	
}
