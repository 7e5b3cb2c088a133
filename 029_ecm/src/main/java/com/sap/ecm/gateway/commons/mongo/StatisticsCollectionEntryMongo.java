/*
 * Records one content change for statistics: the content id, its size, whether it was an insert,
 * and when it happened. The constructor sets all four fields, and setters exist for each of them.
 */
package com.sap.ecm.gateway.commons.mongo;

public class StatisticsCollectionEntryMongo {

	private long timestamp;
	private String contentId;
	private long contentSize;
	private boolean insert;

	public StatisticsCollectionEntryMongo(String contentId, long contentSize,
			boolean insert, long timestamp) {
		super();
		this.contentId = contentId;
		this.contentSize = contentSize;
		this.insert = insert;
		this.timestamp = timestamp;
	}

	public String getContentId() {
		return contentId;
	}

	public long getContentSize() {
		return contentSize;
	}

	public void setContentSize(long contentSize) {
		this.contentSize = contentSize;
	}

	public boolean isInsert() {
		return insert;
	}

	public void setInsert(boolean insert) {
		this.insert = insert;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

}
