/*
 * Value object pairing a content id with the start time of its interval, a writing-finished flag
 * and an optional compression flag. Fields are assigned only in the constructors and have getters
 * but no setters. equals and hashCode compare all four fields, so instances can serve as hash
 * keys.
 */
package com.sap.ecm.gateway.dr;

import java.util.Date;

public class ContentIdInfo {
	
	private String contentId;
	private long startTimeOfInterval;
	private boolean isWritingFinished;
	private Boolean compression; // null if not set

	public ContentIdInfo(String contentId, long startTimeOfInterval, boolean isWritingFinished) {
	    // Leaves compression null, and such an instance equals only others whose compression is
	    // also null.
	    this(contentId, startTimeOfInterval, isWritingFinished, null);
	}
	
	public ContentIdInfo(String contentId, long startTimeOfInterval, boolean isWritingFinished, Boolean compression) {
		this.contentId = contentId;
		this.startTimeOfInterval = startTimeOfInterval;
		this.isWritingFinished = isWritingFinished;
		this.compression = compression;
	}
	public String getContentId() {
		return contentId;
	}

	public long getStartTimeOfInterval() {
		return startTimeOfInterval;
	}

	public boolean isWritingFinished() {
		return isWritingFinished;
	}

	public Boolean getCompression() {
	    return compression;
	}
	
	@Override
	public String toString() {
		return "ContentIdInfo [contentId=" + contentId + ", startTimeOfInterval=" + startTimeOfInterval
				+ ", isWritingFinished=" + isWritingFinished + ", compression=" + compression + "]";
	}
	
	@Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null compression or contentId contributes 0. The boolean uses the same 1231/1237
        // values as Boolean.hashCode.
        result = prime * result + ((compression == null) ? 0 : compression.hashCode());
        result = prime * result + ((contentId == null) ? 0 : contentId.hashCode());
        result = prime * result + (isWritingFinished ? 1231 : 1237);
        // The long is folded by XORing its high and low 32 bits, so 2^32+5 becomes (2^32+5)^1 =
        // 2^32+4, which casts to 4.
        result = prime * result + (int) (startTimeOfInterval ^ (startTimeOfInterval >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // getClass is compared rather than instanceof, so an instance of a subclass never equals a
        // ContentIdInfo.
        if (getClass() != obj.getClass())
            return false;
        ContentIdInfo other = (ContentIdInfo) obj;
        if (compression == null) {
            if (other.compression != null)
                return false;
        } else if (!compression.equals(other.compression))
            return false;
        if (contentId == null) {
            if (other.contentId != null)
                return false;
        } else if (!contentId.equals(other.contentId))
            return false;
        if (isWritingFinished != other.isWritingFinished)
            return false;
        if (startTimeOfInterval != other.startTimeOfInterval)
            return false;
        return true;
    }

    /**
     * Unlike toString, it omits the writing state and compression, and it renders the start time
     * as a Date in milliseconds since the epoch.
     */
    public String toReadableString() {
		return "ContentIdInfo [contentId=" + contentId + ", startTimeOfInterval=" + new Date(startTimeOfInterval) + "]";
	}
}
