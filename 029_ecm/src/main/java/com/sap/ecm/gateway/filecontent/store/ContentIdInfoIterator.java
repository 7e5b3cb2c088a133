/*
 * Lists a space's written content ids one 15-minute interval at a time, starting from a given
 * ContentIdInfo or from the space's first write. An outer iterator yields one inner iterator per
 * interval while that interval lies fully before untilDate. The chain is built lazily and
 * flattened through EcmIterators' sequence and not-null filter iterators. The protected hooks at
 * the bottom are the only places that call the Mediator.
 */
package com.sap.ecm.gateway.filecontent.store;

import com.sap.ecm.gateway.commons.util.EcmIterators;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

public class ContentIdInfoIterator implements Iterator<ContentIdInfo> {

  private static final long MILLIS_PER_INTERVAL = ContentIdInfoManager.MILLIS_PER_QUARTER;

  private Mediator mediator;
  private String space;
  private ContentIdInfo startItem;
  private long untilDate;
  /**
   * Built on the first call to hasNext or next and reused afterwards, so the first Mediator query
   * waits until the caller starts iterating.
   */
  private Iterator<ContentIdInfo> flatIterator = null;

  public ContentIdInfoIterator(Mediator mediator, String space, ContentIdInfo startItem, long untilDate) {
    this.mediator = mediator;
    this.space = space;
    this.startItem = startItem;
    this.untilDate = untilDate;
  }
  
  private Iterator<ContentIdInfo> iterator() {
    if(flatIterator == null) {
      flatIterator = getOuterIterator(startItem).flatten();
    }
    return flatIterator;
  }

  @Override
  public boolean hasNext() {
    return iterator().hasNext();
  }

  public ContentIdInfo next() {
    return iterator().next();
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }

  /**
   * Marks where a later run should continue: the interval that untilDate falls in, with no id and
   * writing finished. For example, untilDate 2,000,000 gives 1,800,000.
   */
  public ContentIdInfo getResumptionInfo() {
    long resumptionTime = normalizeStartTime(untilDate);
    return new ContentIdInfo(null, resumptionTime, true);
  }  
  
  private OuterIterator getOuterIterator(ContentIdInfo startItem) {
    // With no start item, the scan begins at the space's first write. A timestamp of zero or less
    // counts as an empty space, so hasNext is false at once.
    if (startItem == null) {
      long startTime = getFirstWriteTimeStamp(space);
      boolean isSpaceEmpty = (startTime <= 0);
      return new  OuterIterator(startTime, null, isSpaceEmpty);
    } else {
      long startTime = startItem.getStartTimeOfInterval();
      String startContentId = startItem.getContentId();
      // Only the first interval is cut at startContentId; next clears it, so every later interval
      // is listed in full.
      return new OuterIterator(startTime, startContentId, false);
    }
  }
  
  private class OuterIterator implements Iterator<Iterator<ContentIdInfo>> {

    private boolean isSpaceEmpty;
    private long startTime;
    private String startContentId;

    
    private OuterIterator(long startTime, String startContentId, boolean isSpaceEmpty) {
      // The start is floored to an interval boundary, so each later step from getNextStartTime
      // stays aligned.
      this.startTime = normalizeStartTime(startTime);
      this.startContentId = startContentId;
      this.isSpaceEmpty = isSpaceEmpty;
    }

    public boolean hasNext() {
      if (isStartTimestampLongEnoughInThePast() && !isSpaceEmpty) {
        return true;
      } else {
        return false;
      }
    }

    public Iterator<ContentIdInfo> next() {
      if (this.hasNext()) {
        Iterator<ContentIdInfo> innerIterator = getInnerIteratorForInterval(startTime, startContentId);
        // The inner iterator is created before the step, so it keeps the old start time while this
        // object moves on by one interval.
        startTime = getNextStartTime(startTime);
        startContentId = null;
        return innerIterator;
      } else {
        throw new NoSuchElementException();
      }
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

    private boolean isStartTimestampLongEnoughInThePast() {
      // Requires the whole interval to have ended by untilDate. For example, a start of 900,000
      // passes with untilDate 1,800,000 but fails with 1,799,999.
      if (startTime + MILLIS_PER_INTERVAL <= untilDate) {
        return true;
      } else {
        return false;
      }
    }
    public Iterator<ContentIdInfo> flatten() {
      return new EcmIterators.NotNullFilterIterator<ContentIdInfo>(new EcmIterators.SequenceIterator<ContentIdInfo>(this));
    }
    
  }
  
  protected Iterator<ContentIdInfo> getInnerIteratorForInterval(long startTimestamp, String startContentId) {
    // The ids are fetched here, as soon as the outer iterator hands out this interval, not when
    // the inner iterator is first read.
    Iterator<String> iteratorOverTheContentIdsOfAnInterval = getContentIdsForInterval(startTimestamp, startContentId);
    return new InnerIterator(startTimestamp, iteratorOverTheContentIdsOfAnInterval);
  }

  private class InnerIterator extends EcmIterators.TransformedIterator<String, ContentIdInfo> {

    private long timestamp;

    public InnerIterator(long timestamp, Iterator<String> iteratorOverTheContentIdsOfAnInterval) {
      super(iteratorOverTheContentIdsOfAnInterval);
      this.timestamp = timestamp;
    }

    @Override
    public ContentIdInfo transform(String contentId) {
      // Any failure is rethrown as CmisRuntimeException, with the space, id and timestamp in the
      // message, so it escapes from next.
      try {
        return getContentIdInfo(space, contentId, timestamp);
      } catch (Exception e) {
        String message = String.format("Failed creating ContentIdInfo for space %s, contentId %s, time %s", space,
            contentId, timestamp);
        throw new CmisRuntimeException(message, e);
      }
    }
  }

  private Iterator<String> getContentIdsForInterval(long startTimestamp, String startContentId) {
    Set<String> contentIdSet = getWriteIds(space, startTimestamp);
    List<String> contentIdList = getListOfContentIdsGreaterThanTheStartContentId(contentIdSet, startContentId);
    return contentIdList.listIterator();
  }

  /**
   * Keeps only ids after startContentId, comparing case-insensitively, then sorts the kept ids by
   * String's natural order. A null startContentId keeps the whole set.
   */
  protected List<String> getListOfContentIdsGreaterThanTheStartContentId(Set<String> contentIdSet,
      String startContentId) {
    List<String> contentIdList = new LinkedList<String>();
    if (startContentId != null) {
      for (String contentId : contentIdSet) {
        if (isGreaterThanStartContentId(contentId, startContentId)){
          contentIdList.add(contentId);
        }
      }  
    } else {
      contentIdList.addAll(contentIdSet);
    }
    Collections.sort(contentIdList);
    return contentIdList;
  }

  protected boolean isGreaterThanStartContentId(String contentId, String startContentId) {
    if (startContentId.compareToIgnoreCase(contentId) < 0) {
      return true;
    } else {
      return false;
    }
  }
  
  protected long getNextStartTime(long startTimestamp) {
    return startTimestamp + MILLIS_PER_INTERVAL;
  }
  
  protected long normalizeStartTime(long time) {
    // Floors to a multiple of 900,000 ms. For example, 1,000,000 becomes 900,000, and any value of
    // zero or less becomes 0.
    return time > 0 ? time - (time % MILLIS_PER_INTERVAL) : 0;
  }
  
  protected long getFirstWriteTimeStamp(String space) {
    return mediator.getFirstContentIdTimestamp(space);
  }

  protected Set<String> getWriteIds(String space, long startTime) {
    // Passes the interval start as both bounds of the query.
    return mediator.getWriteIds(space, startTime, startTime);
  }

  protected ContentIdInfo getContentIdInfo(String space, String contentId, long startTime) {
    return mediator.getContentIdInfo(space, contentId, startTime);  
  }
}
