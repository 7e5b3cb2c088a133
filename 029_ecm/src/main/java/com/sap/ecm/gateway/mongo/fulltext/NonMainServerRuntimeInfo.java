/*
 * Collects timing and volume statistics for objects indexed outside the main server and renders
 * them as a multi-line status report. Cycle counters in current, last and total sets are fed by
 * addToCurrent and rolled over by resetCurrent, while addStoreInfo feeds per-document store
 * counters split by whether content was indexed and, for content, by MIME type. getStatusOfClass
 * reads every counter into one string, and reset zeroes them all. Every public method except the
 * constructor is synchronized on the instance, so one object can be shared by threads that record
 * and threads that report.
 */
package com.sap.ecm.gateway.mongo.fulltext;

import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;

import java.math.BigInteger;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class NonMainServerRuntimeInfo {
    private static Logger logger = Logger.getLogger(NonMainServerRuntimeInfo.class);
    /**
     * Starts with a newline and four spaces, and the constructor appends the caller's label, so
     * each report line opens on its own indented line; a label "ES: " gives "\n    ES: ".
     */
    private String prefix = "\n    ";

    /**
     * The totals include only cycles already closed by resetCurrent, so the documents of the open
     * cycle appear under current but not yet under total.
     */
    private long totalNumberOfNonMainServerObjects = 0;
    private long totalTimeOfNonMainServerObjects = 0;

    /**
     * Holds the values of the most recently closed cycle; resetCurrent overwrites them rather than
     * adding to them.
     */
    private long lastNumberOfNonMainServerObjects = 0;
    private long lastTimeOfNonMainServerObjects = 0;

    /**
     * Accumulates within the open cycle through addToCurrent until resetCurrent moves it into last
     * and total.
     */
    private long currentNumberOfNonMainServerObjects = 0;
    private long currentTimeOfNonMainServerObjects = 0;

    private long totalNumOfErrorsOfNonMainServerObjects = 0;
    private long lastNumOfErrorsOfNonMainServerObjects = 0;
    private long currentNumOfErrorsOfNonMainServerObjects = 0;

    // detailed info
    private long detailedTotalNumber = 0;
    /**
     * The stored counters only count store infos with a non-negative duration, while
     * detailedTotalNumber counts every non-null one.
     */
    private long detailedTotalNumberStored = 0;
    private long detailedTotalTimeStored = 0;
    private long detailedTotalNumberStoredWithContent = 0;
    private long detailedTotalTimeStoredWithContent = 0;
    private long detailedTotalSizeStoredWithContent = 0;
    private long detailedTotalNumberStoredWithoutContent = 0;
    private long detailedTotalTimeStoredWithoutContent = 0;

    /**
     * Keyed by the exact MIME type string, so values that differ only in case get separate
     * entries; filled only for content-indexed stores that carry both a length and a MIME type.
     */
    private HashMap<String, MimeTypeIndexingInfo> mimeTypeInfo = new HashMap<String, MimeTypeIndexingInfo>();

    public NonMainServerRuntimeInfo(String prefix) {
        this.prefix += prefix;
    }

    /**
     * Each average uses long integer division and is appended only when its divisor is non-zero,
     * so no ArithmeticException arises from empty counters; a RuntimeException while building is
     * logged and returned as text instead of being thrown.
     */
    public synchronized String getStatusOfClass(boolean advanced) {
        try {
            String result = this.prefix + "Total Non Main Server Settings: totalNumberOfNonMainServerObjects: " + this.totalNumberOfNonMainServerObjects + " - totalNumOfErrorsOfNonMainServerObjects: "
                    + this.totalNumOfErrorsOfNonMainServerObjects + " - totalTimeOfNonMainServerObjects: " + this.totalTimeOfNonMainServerObjects;
            // Errors count as processed items in the per-document time: 900 ms with 8 documents
            // and 1 error shows 100.
            if ((this.totalNumberOfNonMainServerObjects + this.totalNumOfErrorsOfNonMainServerObjects) != 0) {
                result += " - totalTimeOfNonMainServerObjectPerDoc: "
                        + (this.totalTimeOfNonMainServerObjects / (this.totalNumberOfNonMainServerObjects + this.totalNumOfErrorsOfNonMainServerObjects));
            }

            result += this.prefix + "Last Non Main Server Settings: lastNumberOfNonMainServerObjects: " + this.lastNumberOfNonMainServerObjects + " - lastNumOfErrorsOfNonMainServerObjects: "
                    + this.lastNumOfErrorsOfNonMainServerObjects + " - lastTimeOfNonMainServerObjects: " + this.lastTimeOfNonMainServerObjects;

            if ((this.lastNumberOfNonMainServerObjects + this.lastNumOfErrorsOfNonMainServerObjects) != 0) {
                result += " - lastTimeOfNonMainServerObjectPerDoc: "
                        + (this.lastTimeOfNonMainServerObjects / (this.lastNumberOfNonMainServerObjects + this.lastNumOfErrorsOfNonMainServerObjects));
            }

            result += this.prefix + "Current Non Main Server Settings: currentNumberOfNonMainServerObjects: " + this.currentNumberOfNonMainServerObjects
                    + " - currentNumOfErrorsOfNonMainServerObjects: " + this.currentNumOfErrorsOfNonMainServerObjects + " - currentTimeOfNonMainServerObjects: "
                    + this.currentTimeOfNonMainServerObjects;
            if ((this.currentNumberOfNonMainServerObjects + this.currentNumOfErrorsOfNonMainServerObjects) != 0) {
                result += " - currentTimeOfNonMainServerObjectPerDoc: "
                        + (this.currentTimeOfNonMainServerObjects / (this.currentNumberOfNonMainServerObjects + this.currentNumOfErrorsOfNonMainServerObjects));
            }

            result += this.prefix + "Detailed Non Main Server Settings: detailedTotalNumber: " + this.detailedTotalNumber;

            result += this.prefix + "Detailed Non Main Server Settings: detailedTotalNumberStored: " + this.detailedTotalNumberStored;

            result += this.prefix + "Detailed Non Main Server Settings: detailedTotalTimeStored: " + this.detailedTotalTimeStored;

            // The divisor is detailedTotalNumber, which also counts store infos with negative
            // duration: two stores totalling 400 ms plus one with duration -1 give 400 / 3 = 133.
            if (this.detailedTotalNumber > 0) {
                result += this.prefix + "Detailed Non Main Server Settings: detailedTotalTimeStored per Doc: " + (this.detailedTotalTimeStored / this.detailedTotalNumber);
            }

            result += this.prefix + "Detailed Non Main Server Settings: detailedTotalNumberStoredWithoutContent: " + this.detailedTotalNumberStoredWithoutContent;

            result += this.prefix + "Detailed Non Main Server Settings: detailedTotalTimeStoredWithoutContent: " + this.detailedTotalTimeStoredWithoutContent;

            if (this.detailedTotalNumberStoredWithoutContent > 0) {
                result += this.prefix + "Detailed Non Main Server Settings: detailedTotalTimeStoredWithoutContent per Doc: "
                        + (this.detailedTotalTimeStoredWithoutContent / this.detailedTotalNumberStoredWithoutContent);
            }

            result += this.prefix + "Detailed Non Main Server Settings: detailedTotalNumberStoredWithContent: " + this.detailedTotalNumberStoredWithContent;

            result += this.prefix + "Detailed Non Main Server Settings: detailedTotalTimeStoredWithContent: " + this.detailedTotalTimeStoredWithContent;

            if (this.detailedTotalNumberStoredWithContent > 0) {
                result += this.prefix + "Detailed Non Main Server Settings: detailedTotalTimeStoredWithContent per Doc: "
                        + (this.detailedTotalTimeStoredWithContent / this.detailedTotalNumberStoredWithContent);
            }

            result += this.prefix + "Detailed Non Main Server Settings: detailedTotalSizeStoredWithContent: " + this.detailedTotalSizeStoredWithContent;

            // Gives content size per millisecond with integer division, so throughput below one
            // unit per millisecond prints 0.
            if (this.detailedTotalTimeStoredWithContent > 0) {
                result += this.prefix + "Detailed Non Main Server Settings: detailedTotalSizeStoredWithContent per milli second: "
                        + (this.detailedTotalSizeStoredWithContent / this.detailedTotalTimeStoredWithContent);
            }

            if (this.detailedTotalNumberStoredWithContent > 0) {
                result += this.prefix + "Detailed Non Main Server Settings: mean size per doc with content: "
                        + (this.detailedTotalSizeStoredWithContent / this.detailedTotalNumberStoredWithContent);
            }

            // The per-type lines follow HashMap iteration order, which is unspecified, so the MIME
            // types can appear in any order.
            if (advanced) {
                for (MimeTypeIndexingInfo nextInfo : this.mimeTypeInfo.values()) {
                    result += this.prefix + "Detailed Non Main Server Settings: detailedTotalNumberStoredWithContent of type " + nextInfo.getMimeType() + ": " + nextInfo.getCounter();
                    result += this.prefix + "Detailed Non Main Server Settings: detailedTotalTimeStoredWithContent of type " + nextInfo.getMimeType() + ": " + nextInfo.getDuration();

                    if (nextInfo.getCounter() > 0) {
                        result += this.prefix + "Detailed Non Main Server Settings: detailedTotalTimeStoredWithContent per Doc of type " + nextInfo.getMimeType() + ": "
                                + (nextInfo.getDuration() / nextInfo.getCounter());
                    }

                    result += this.prefix + "Detailed Non Main Server Settings: detailedTotalSizeStoredWithContent of type " + nextInfo.getMimeType() + ": " + nextInfo.getSize();

                    if (nextInfo.getDuration() > 0) {
                        result += this.prefix + "Detailed Non Main Server Settings: detailedTotalSizeStoredWithContent per milli second of type " + nextInfo.getMimeType() + ": "
                                + (nextInfo.getSize() / nextInfo.getDuration());
                    }

                    if (nextInfo.getCounter() > 0) {
                        result += this.prefix + "Detailed Non Main Server Settings: mean size per doc with content of type " + nextInfo.getMimeType() + ": "
                                + (nextInfo.getSize() / nextInfo.getCounter());
                    }
                }
            }
            return result;
        } catch (RuntimeException re) {
            Tracer.logError(NonMainServerRuntimeInfo.logger, re.getMessage(), re, null, true, null);
            return "An error occured: " + re.getMessage();
        }
    }

    /**
     * Unlike resetCurrent, this discards the totals and last-cycle values as well and empties the
     * MIME-type map.
     */
    public synchronized void reset() {
        this.totalNumberOfNonMainServerObjects = 0;
        this.totalTimeOfNonMainServerObjects = 0;
        this.lastNumberOfNonMainServerObjects = 0;
        this.lastTimeOfNonMainServerObjects = 0;
        this.currentNumberOfNonMainServerObjects = 0;
        this.currentTimeOfNonMainServerObjects = 0;
        this.totalNumOfErrorsOfNonMainServerObjects = 0;
        this.lastNumOfErrorsOfNonMainServerObjects = 0;
        this.currentNumOfErrorsOfNonMainServerObjects = 0;
        this.detailedTotalNumber = 0;
        this.detailedTotalNumberStored = 0;
        this.detailedTotalTimeStored = 0;
        this.detailedTotalNumberStoredWithContent = 0;
        this.detailedTotalTimeStoredWithContent = 0;
        this.detailedTotalSizeStoredWithContent = 0;
        this.detailedTotalNumberStoredWithoutContent = 0;
        this.detailedTotalTimeStoredWithoutContent = 0;
        this.mimeTypeInfo.clear();
    }

    /**
     * Closes a cycle: with current at 10 documents, 2 errors and 500 ms, and totals at 40, 3 and
     * 2000, the totals become 50, 5 and 2500, last becomes 10, 2 and 500, and current returns to
     * zero.
     */
    public synchronized void resetCurrent() {
        this.totalNumberOfNonMainServerObjects += this.currentNumberOfNonMainServerObjects;
        this.totalNumOfErrorsOfNonMainServerObjects += this.currentNumOfErrorsOfNonMainServerObjects;
        this.totalTimeOfNonMainServerObjects += this.currentTimeOfNonMainServerObjects;
        this.lastNumberOfNonMainServerObjects = this.currentNumberOfNonMainServerObjects;
        this.lastNumOfErrorsOfNonMainServerObjects = this.currentNumOfErrorsOfNonMainServerObjects;
        this.lastTimeOfNonMainServerObjects = this.currentTimeOfNonMainServerObjects;
        this.currentNumberOfNonMainServerObjects = 0;
        this.currentNumOfErrorsOfNonMainServerObjects = 0;
        this.currentTimeOfNonMainServerObjects = 0;
    }

    /**
     * cycleStartTime is expected to be a System.currentTimeMillis() value, since each call adds
     * the full span from it to now; two calls with the same start therefore count the shared span
     * twice.
     */
    public synchronized void addToCurrent(int numOfDocs, int numOfNewErrors, long cycleStartTime) {
        this.currentNumberOfNonMainServerObjects += numOfDocs;
        this.currentNumOfErrorsOfNonMainServerObjects += numOfNewErrors;
        this.currentTimeOfNonMainServerObjects += System.currentTimeMillis() - cycleStartTime;
    }

    /**
     * Null is ignored; a negative duration is counted only in detailedTotalNumber and kept out of
     * every time and size sum.
     */
    public synchronized void addStoreInfo(ElasticSearchStoreInfo oneStoreInfo) {
        if (oneStoreInfo != null) {
            ObjectDataMongo objectDataMongo = oneStoreInfo.getObjectDataMongo();

            this.detailedTotalNumber++;

            if (oneStoreInfo.getDuration() >= 0) {
                this.detailedTotalNumberStored++;
                this.detailedTotalTimeStored += oneStoreInfo.getDuration();

                // Content-indexed stores go to the with-content counters and possibly the
                // MIME-type breakdown, and all others go to the without-content counters.
                if (oneStoreInfo.isContentIndexed()) {
                    this.detailedTotalNumberStoredWithContent++;
                    this.detailedTotalTimeStoredWithContent += oneStoreInfo.getDuration();

                    if (objectDataMongo != null) {
                        // A value of any other type than BigInteger makes this cast throw
                        // ClassCastException. When the length is missing, the document still adds
                        // to the with-content count and time but not to size, which lowers the
                        // mean size per document.
                        BigInteger length = (BigInteger) objectDataMongo.getFirstValueOrNull("cmis:contentStreamLength");
                        if (length != null) {
                            this.detailedTotalSizeStoredWithContent += length.longValue();

                            // A missing MIME type leaves the size in the overall total but adds no
                            // per-type entry, so the per-type sums can be smaller than the overall
                            // with-content sums.
                            String mimeType = (String) objectDataMongo.getFirstValueOrNull("cmis:contentStreamMimeType");
                            if (mimeType != null) {
                                MimeTypeIndexingInfo mimeTypeIndexingInfo = this.mimeTypeInfo.get(mimeType);
                                // Creates and registers the entry on the first document of a MIME
                                // type, so later documents of that type accumulate into the same
                                // object.
                                if (mimeTypeIndexingInfo == null) {
                                    mimeTypeIndexingInfo = new MimeTypeIndexingInfo(mimeType);
                                    this.mimeTypeInfo.put(mimeType, mimeTypeIndexingInfo);
                                }

                                // Passes the same length and duration that fed the overall
                                // with-content totals, keeping the per-type figures consistent
                                // with them.
                                mimeTypeIndexingInfo.add(length.longValue(), oneStoreInfo.getDuration());
                            }
                        }
                    }
                } else {
                    // Content size is not recorded for these stores, so no size figures exist for
                    // the without-content group.
                    this.detailedTotalNumberStoredWithoutContent++;
                    this.detailedTotalTimeStoredWithoutContent += oneStoreInfo.getDuration();
                }
            }
        }
    }
}
