package com.sap.ecm.gateway.mongo.fulltext;

import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;

/**
 * Records the indexing outcome for one object. The duration stays -1 until setStoreInfo is called.
 */
public class ElasticSearchStoreInfo {
	
	// ObjectDataMongo that is used for this information
	private ObjectDataMongo objectDataMongo = null;
	// True if object is searchable
	private boolean isFullTextSearchable = false;
	// same for content
	private boolean isContentIndexed = false;
	// Stored change token of the object
	private String storedChangeToken = null;
	// Time needed to perform update
	private long duration = -1;
	
	public ElasticSearchStoreInfo(ObjectDataMongo objectDataMongo) {
		this.objectDataMongo = objectDataMongo;
	}

	public void setIsFullTextSearchable(boolean isFullTextSearchable) {
		this.isFullTextSearchable = isFullTextSearchable;
	}

	public void setIsContentIndexed(boolean isContentIndexed) {
		this.isContentIndexed = isContentIndexed;
	}

	/**
	 * The change token and duration are set together once the store has been performed.
	 */
	public void setStoreInfo(String storedChangeToken, long duration) {
		this.storedChangeToken = storedChangeToken;
		this.duration =  duration;
	}

	public ObjectDataMongo getObjectDataMongo() {
		return objectDataMongo;
	}

	public boolean isFullTextSearchable() {
		return isFullTextSearchable;
	}

	public boolean isContentIndexed() {
		return isContentIndexed;
	}

	public String getStoredChangeToken() {
		return storedChangeToken;
	}

	public long getDuration() {
		return duration;
	}
}
