/*
 * Mutable marker of the last write to a repository for a tenant; the time defaults to creation
 * time and, like repository and tenant, can be replaced through its setter.
 */
package com.sap.ecm.gateway.commons.mongo;

public class LastWriteMarkerMongo {

	private String repositoryId;
	private String tenant;
	private long timestamp;
	
	public LastWriteMarkerMongo() {
		super();
		// Set here so a marker is usable without calling setTimestamp; repositoryId and tenant
		// stay null until set.
		this.timestamp = System.currentTimeMillis();
	}

	public String getRepositoryId() {
		return repositoryId;
	}
	
	public void setRepositoryId(String repositoryId) {
		this.repositoryId = repositoryId;
	}

	public String getTenant() {
		return tenant;
	}
	
	public void setTenant(String tenant) {
		this.tenant = tenant;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp){
		this.timestamp = timestamp;
	}

}
