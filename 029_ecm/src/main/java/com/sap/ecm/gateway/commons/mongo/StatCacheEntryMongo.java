/*
 * Mutable holder for one repository and tenant's cached statistics: metadata size, content size,
 * number of metadata objects and a timestamp. The sizes and timestamp start at 0, while the object
 * count starts at MINUS_ONE.
 */
package com.sap.ecm.gateway.commons.mongo;

public class StatCacheEntryMongo {

	public static final long MINUS_ONE = -1L;
	private String repositoryId;
	private String tenant;
	private long metaDataSize = 0;
	private long contentSize = 0;
	/**
	 * Starts at -1 instead of 0, so an entry whose count was never set can be told apart from one
	 * that counted zero objects.
	 */
	private long numOfMetaObjects = MINUS_ONE ;
	private long timestamp = 0;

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

	public long getMetaDataSize() {
		return metaDataSize;
	}

	public void setMetaDataSize(long metaDataSize) {
		this.metaDataSize = metaDataSize;
	}

	public long getContentSize() {
		return contentSize;
	}

	public void setContentSize(long contentSize) {
		this.contentSize = contentSize;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getNumOfMetaObjects() {
		return numOfMetaObjects;
	}

	public void setNumOfMetaObjects(long numOfObjects) {
		this.numOfMetaObjects = numOfObjects;
	}

}
