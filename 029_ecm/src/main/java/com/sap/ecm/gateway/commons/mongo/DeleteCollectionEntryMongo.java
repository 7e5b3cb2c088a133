package com.sap.ecm.gateway.commons.mongo;

/**
 * A content id queued for removal and the time it was queued.
 */
public class DeleteCollectionEntryMongo {

	private final String contentId;
	private Long timestamp;

	public DeleteCollectionEntryMongo(String contentId, Long timestamp) {
		this.contentId = contentId;
		this.timestamp = timestamp;
	}

	public String getContentId() {
		return contentId;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	/**
	 * Only the time stamp can change after construction; the content id is fixed.
	 */
	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}
}
