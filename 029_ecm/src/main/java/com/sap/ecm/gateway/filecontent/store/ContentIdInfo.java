/*
 * Value object with no setters, holding a content id, the start in epoch milliseconds of the
 * interval the id was written in, a writing-finished flag and an optional compression flag. The
 * iterators in this package return it for each listed id, and ContentIdInfoIterator also builds
 * one with a null id as a resumption marker.
 */
package com.sap.ecm.gateway.filecontent.store;

import java.util.Date;

public class ContentIdInfo {

  private String contentId;
  private long startTimeOfInterval;
  private boolean isWritingFinished;
  /**
   * Boxed so it can be null when compression is unknown; the three-argument constructor always
   * leaves it null.
   */
  private Boolean compression;

  public ContentIdInfo(String contentId, long startTimeOfInterval, boolean isWritingFinished) {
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
    // Uses the same four fields that equals compares, so equal instances hash alike. The boolean
    // contributes 1231 or 1237, and the long is folded by XORing its high and low 32 bits.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((compression == null) ? 0 : compression.hashCode());
    result = prime * result + ((contentId == null) ? 0 : contentId.hashCode());
    result = prime * result + (isWritingFinished ? 1231 : 1237);
    result = prime * result + (int) (startTimeOfInterval ^ (startTimeOfInterval >>> 32));
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Requires the exact same class, so an instance of a subclass never equals a plain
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
   * Shorter than toString. It shows only the id and the start time, and prints the time through
   * java.util.Date, which uses the JVM's default time zone.
   */
  public String toReadableString() {

    StringBuilder sb = new StringBuilder();
    sb.append("ContentIdInfo [contentId=").append(contentId);
    sb.append(", startTimeOfInterval=").append(new Date(startTimeOfInterval));
    sb.append("]");
    return sb.toString();
  }
}
