package com.sap.ecm.gateway.filecontent.store;

import com.sap.ecm.gateway.commons.util.EcmIterators.SequenceIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.TimeZone;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

/**
 * Returns content ids, organized in an virtual "file system".
 * 
 * the Content Ids are split in (virtual) folders
 * 
 * c27/0001/1/730b23d17091451f.cmisresource - space - (virtual) folder - content
 * Id
 * 
 * The iterator iterates virtual foleders. The hasNext() methods return true, if
 * the folder is not "in the future”. The next() method returns a
 * ListIterator<String> (that is a sorted list of ids in that folder). calling
 * next() again, will return a new ListIterator<String> of the next (virtual)
 * folder
 * 
 */
public class ContentIdIterator implements Iterator<Iterator<String>> {

  /* virtual folder size */
  private static final int QUATERS_PER_INTERVAL = 1;
  /**
   * One quarter hour is 900000 ms; a content id encodes its time at this resolution.
   */
  private static final long MILLIS_PER_QUARTER = 15l * 60l * 1000l;
  private static final long MILLIS_PER_INTERVAL = MILLIS_PER_QUARTER * QUATERS_PER_INTERVAL;

  private Store store;
  private String space;
  private long startTimestamp;

  /*
   * this content id is processed in .next() call is used in 1st call (returning
   * iterator of ids), that are after this id in the store the startContentId is
   * set to null afterwards (immediately after the .next() call)
   */
  private String startContentId;

  /**
   * Creates a ContentIdIterator
   * 
   * @param store
   *          The store of the content. The Store is asked to return a list of
   *          ids for the specified interval
   * @param space
   *          The space of the content in the store
   * @param startContentId
   *          The contentId of the 1st blob that should be returned from next()
   *          Only ids belonging the store-interval AFTER this id are returned.
   * @return A ContentIdIterator
   */
  public static ContentIdIterator create(Store store, String space, String startContentId) {
    // A null start id means iteration begins at the first write timestamp of the space; otherwise
    // it begins at the folder the id belongs to.
    if (startContentId == null) {
      return createFromBeginning(store, space);
    }
    else {
      return createFromTimestamp(store, space, startContentId);
    }
  }

  private static ContentIdIterator createFromBeginning(final Store store, final String space) {
    final long startTimestamp = getFirstStartTimestamp(store, space);
    return new ContentIdIterator(store, space, startTimestamp, null);
  }

  private static ContentIdIterator createFromTimestamp(final Store store, final String space,
      final String startContentId) {
    final long startTimestamp = getTimestampFromContentId(startContentId);
    return new ContentIdIterator(store, space, startTimestamp, startContentId);
  }

  private ContentIdIterator(final Store store, final String space, final long startTimestamp,
      final String startContentId) {
    this.store = store;
    this.space = space;
    this.startTimestamp = startTimestamp;
    this.startContentId = startContentId;
  }

  public boolean hasNext() {
    // A folder is handed out only once its whole interval lies in the past, so a folder that may
    // still receive writes is never listed.
    if (startTimestamp + MILLIS_PER_INTERVAL < System.currentTimeMillis()) {
      // returning true only if we don't go into the future
      return true;
    }
    return false;
  }

  public Iterator<String> next() {
    // The folder is read before the timestamp advances; startContentId applies only to this first
    // folder and is cleared below.
    final Iterator<String> contentIdIterator = getNextContentIdIterator(store, space, startTimestamp, startContentId);
    startTimestamp = getNextStartTimestamp(startTimestamp);
    // startContentId is processed only one starting point
    // after startContentId is processed, it is invalidated
    startContentId = null;
    return contentIdIterator;
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }

  /**
   * returns a iterator over all files of the store. The orders of this iterator
   * is the alphabetical order of the content ids However, the content ids are
   * on the other hand ordered by time This means: the older the blob is, the
   * earlier it appears in this iterator
   */
  public Iterator<String> flatten() {
    return new SequenceIterator<String>(this);
  }

  /**
   * Returns a sorted iterator over the content ids of one virtual folder.
   * 
   * @param store
   *          The store that should be asked for ids
   * @param space
   *          the space
   * @param startTimestamp
   *          This timestamp, the timestamp of the start of virtual folder.
   *          The folder size is constant; this param identifies the virtual
   *          folder this iterator is backed by
   * @param contentId
   *          if set and found in the folder, only the ids after it are returned
   */
  private static ListIterator<String> getNextContentIdIterator(Store store, String space, long startTimestamp,
      String contentId) {
    try {
      // With one quarter per interval the end equals the start, so start and end describe a single
      // quarter.
      final long endTimestamp = getEndTimestamp(startTimestamp);

      final Set<String> contentIdSet = store.getWriteIds(space, startTimestamp, endTimestamp);
      List<String> contentIdList = new ArrayList<String>(contentIdSet);
      // The store returns an unordered set; sorting gives a stable order, and the subList below
      // relies on it.
      Collections.sort(contentIdList);
      if (contentId != null) {
        int startIndex = contentIdList.indexOf(contentId);
        // If the start id is not in this folder, the whole folder is returned rather than nothing.
        if (startIndex != -1) {
          // startIndex +1 to get the content id AFTER the contentId
          contentIdList = contentIdList.subList(startIndex + 1, contentIdList.size());
        }
      }

      return contentIdList.listIterator();
    }
    catch (IOException ex) {
      throw new CmisRuntimeException("Failed reading next content ids from content store. ", ex);
    }
  }

  private static long getFirstStartTimestamp(Store store, String space) {
    try {
      return store.getFirstWriteTimeStamp(space);
    }
    catch (IOException ex) {
      String message = String.format("Failed reading first write timestamp for space %s from content store. ", space);
      throw new CmisRuntimeException(message, ex);
    }
  }

  private static long getNextStartTimestamp(long startTimestamp) {
    return startTimestamp + MILLIS_PER_INTERVAL;
  }

  /**
   * Each ContentIdIterator reads from a fix-sized virtual folder (15 minutes)
   * see QUATERS_PER_INTERVAL
   */
  private static long getEndTimestamp(long startTimestamp) {
    // For QUATERS_PER_INTERVAL = 1 this adds 0, giving the start of the last quarter in the
    // interval, not its exclusive end.
    return startTimestamp + (QUATERS_PER_INTERVAL - 1) * MILLIS_PER_QUARTER;
  }

  /**
   * convert the content id in a timestamp
   * 
   * the first 3 characters give the year since 1900, characters 4 to 7 the
   * quarter hour of that year (hex); the result is a UTC timestamp in millis
   * 
   */
  protected static long getTimestampFromContentId(String contentId) {
    // At least 8 characters are needed because the quarter is read from characters 4 to 7;
    // character 3 is skipped.
    if (contentId == null || contentId.length() < 8) {
      throw new CmisInvalidArgumentException("Invalid content id: " + contentId);
    }
    String yearString = contentId.substring(0, 3);
    // Example: "123" gives year 2023; the quarter part "0010" (hex) is 16, so the result is Jan 1
    // 2023 UTC plus 16 × 900000 ms.
    int year = Integer.parseInt(yearString) + 1900;
    String quarterString = contentId.substring(4, 8);
    int quarter = Integer.parseInt(quarterString, 16);

    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    // Clearing removes the current time fields, so only the date set below counts and the result
    // starts at midnight.
    calendar.clear();
    calendar.set(year, Calendar.JANUARY, 1);
    long millis = calendar.getTimeInMillis();
    millis += quarter * MILLIS_PER_QUARTER;
    return millis;
  }

}
