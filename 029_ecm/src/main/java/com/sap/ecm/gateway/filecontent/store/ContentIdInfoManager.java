/*
 * Static variant of the same listing. getContentIdInfos picks the starting interval, either the
 * space's first write or the given item's, and returns a flattened iterator of per-interval inner
 * iterators that stops before the quarter containing untilDate. Each inner iterator loads and
 * sorts its ids when it is created and asks the Mediator for a ContentIdInfo per id.
 * getTimestampFromContentId separately turns the prefix of a content id into epoch milliseconds.
 */
package com.sap.ecm.gateway.filecontent.store;

import com.sap.ecm.gateway.commons.util.EcmIterators;

import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TimeZone;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

public class ContentIdInfoManager {

  private static final int QUATERS_PER_INTERVAL = 1;

  public static final long MILLIS_PER_QUARTER = 15 * 60 * 1000;

  /**
   * With one quarter per interval, this is 900,000 ms, and getEndTimestamp returns the start
   * itself.
   */
  private static final long MILLIS_PER_INTERVAL = QUATERS_PER_INTERVAL * MILLIS_PER_QUARTER;

  private static class InnerIterator implements Iterator<ContentIdInfo> {

    private Mediator mediator;
    private String space;
    private Iterator<String> contentIds;
    private long timestamp;

    private InnerIterator(Mediator mediator, String space, long timestamp, String startContentId) {
      this.mediator = mediator;
      this.space = space;
      // The ids are loaded eagerly in the constructor, so a Mediator failure surfaces when
      // OuterIterator.next is called.
      this.contentIds = getContentIdsForInterval(mediator, space, timestamp, startContentId);
      this.timestamp = timestamp;
    }

    public boolean hasNext() {
      return contentIds.hasNext();
    }

    public ContentIdInfo next() {
      String contentId = contentIds.next();
      try {
        return mediator.getContentIdInfo(space, contentId, timestamp);
      } catch (Exception e) {
        String message = String.format("Failed creating ContentIdInfo for space %s, contentId %s, time %s", space,
            contentId, timestamp);
        throw new CmisRuntimeException(message, e);
      }
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  private static class OuterIterator implements Iterator<InnerIterator> {

    private Mediator mediator;
    private String space;
    private boolean isSpaceEmpty;
    private long startTimestamp;
    private String startContentId;
    private long untilDate;

    private OuterIterator(Mediator mediator, String space, long startTimestamp, String startContentId,
        boolean isSpaceEmpty, long untilDate) {
      this.mediator = mediator;
      this.space = space;
      // Unlike ContentIdInfoIterator, the start is not floored here; intervals step by 900,000
      // from the raw value, and only the check in hasNext floors it.
      this.startTimestamp = startTimestamp;
      this.startContentId = startContentId;
      this.isSpaceEmpty = isSpaceEmpty;
      this.untilDate = untilDate;
    }

    public boolean hasNext() {
      if (isStartTimestampLongEnoughInThePast() && !isSpaceEmpty) {
        return true;
      } else {
        return false;
      }
    }

    public InnerIterator next() {
      if (this.hasNext()) {
        InnerIterator innerIterator = new InnerIterator(mediator, space, startTimestamp, startContentId);
        startTimestamp = getNextStartTimestamp(startTimestamp);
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
      // Floors to the quarter and requires that quarter to end strictly before untilDate. For
      // example, start 1,000,000 floors to 900,000, so untilDate 1,800,001 passes but 1,800,000
      // does not.
      long start = startTimestamp - startTimestamp % MILLIS_PER_QUARTER;
      if (start + MILLIS_PER_QUARTER < untilDate) {
        return true;
      } else {
        return false;
      }
    }

    public Iterator<ContentIdInfo> flatten() {
      return new EcmIterators.NotNullFilterIterator<ContentIdInfo>(new EcmIterators.SequenceIterator<ContentIdInfo>(this));
    }
  }

  public static Iterator<ContentIdInfo> getContentIdInfos(Mediator mediator, String space, ContentIdInfo startItem,
      long untilDate) {
    if (startItem == null) {
      return createFromBeginning(mediator, space, untilDate);
    } else {
      return createFromTimestamp(mediator, space, startItem, untilDate);
    }
  }

  private static Iterator<ContentIdInfo> createFromBeginning(Mediator mediator, String space, long untilDate) {
    long startTimestamp = getFirstStartTimestamp(mediator, space);
    // Only -1 marks an empty space here. Any other value, including 0, starts the scan.
    boolean isSpaceEmpty = (startTimestamp == -1);
    return new OuterIterator(mediator, space, startTimestamp, null, isSpaceEmpty, untilDate).flatten();
  }

  private static Iterator<ContentIdInfo> createFromTimestamp(Mediator mediator, String space, ContentIdInfo startItem,
      long untilDate) {
    long startTimestamp = startItem.getStartTimeOfInterval();
    String startContentId = startItem.getContentId();
    // A resumed scan is never treated as empty, so hasNext depends only on untilDate.
    return new OuterIterator(mediator, space, startTimestamp, startContentId, false, untilDate).flatten();
  }

  private static Iterator<String> getContentIdsForInterval(Mediator mediator, String space, long startTimestamp,
      String startContentId) {
    long endTimestamp = getEndTimestamp(startTimestamp);
    // Both bounds are equal while QUATERS_PER_INTERVAL is 1.
    Set<String> contentIdSet = mediator.getWriteIds(space, startTimestamp, endTimestamp);
    List<String> contentIdList = getListOfContentIdsGreaterThanTheStartContentId(contentIdSet, startContentId);
    Collections.sort(contentIdList);
    return contentIdList.listIterator();
  }

  private static List<String> getListOfContentIdsGreaterThanTheStartContentId(Set<String> contentIdSet,
      String startContentId) {
    List<String> contentIdList = new LinkedList<String>();
    if (startContentId != null) {
      for (String contentId : contentIdSet) {
        if (isGreaterThanStartContentId(contentId, startContentId)) {
          contentIdList.add(contentId);
        }
      }
      return contentIdList;
    } else {
      contentIdList.addAll(contentIdSet);
      return contentIdList;
    }
  }

  private static boolean isGreaterThanStartContentId(String contentId, String startContentId) {
    // True when contentId comes strictly after startContentId ignoring case, so the start id
    // itself is excluded.
    if (startContentId.compareToIgnoreCase(contentId) < 0) {
      return true;
    } else {
      return false;
    }
  }

  private static long getFirstStartTimestamp(Mediator mediator, String space) {
    return mediator.getFirstWriteTimeStamp(space);
  }

  private static long getNextStartTimestamp(long startTimestamp) {
    return startTimestamp + QUATERS_PER_INTERVAL * MILLIS_PER_QUARTER;
  }

  private static long getEndTimestamp(long startTimestamp) {
    return startTimestamp + (QUATERS_PER_INTERVAL - 1) * MILLIS_PER_QUARTER;
  }

  protected static long getTimestampFromContentId(String contentId) {
    // Length 8 is the minimum because the quarter digits end at index 7.
    if (contentId == null || contentId.length() < 8) {
      throw new CmisInvalidArgumentException("Invalid content id: " + contentId);
    }

    String yearString = contentId.substring(0, 3);
    // The first three characters are decimal, and the character at index 3 is skipped. A
    // non-numeric part makes parseInt throw NumberFormatException, which is not converted.
    int year = Integer.parseInt(yearString) + 1900;

    String quarterString = contentId.substring(4, 8);
    // For example, "0010" parses to 16 quarters, which is 14,400,000 ms, or four hours.
    int quarter = Integer.parseInt(quarterString, 16);

    // the content id holds the year (offset from 1900) and the hex number of quarter hours since the year's start
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    // clear resets every field, including hour and milliseconds, so set yields midnight UTC on
    // January 1.
    calendar.clear();
    calendar.set(year, 0, 1);

    long millis = calendar.getTimeInMillis();
    // The int is widened to long by the multiplication, so large hex values do not overflow.
    long add = quarter * MILLIS_PER_QUARTER;

    millis += add;

    return millis;
  }
}
