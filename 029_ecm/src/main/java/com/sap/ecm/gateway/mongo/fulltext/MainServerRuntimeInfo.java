/*
 * Collects cumulative timing and item counts for the phases of a full-text indexing run on the
 * main server. The phases are fetching objects by date or by ident, fetching deindex entries and
 * persistence infos, and handling each of these, plus to-be-removed entries and errors. Each phase
 * has a start method that records the wall-clock millisecond time and a stop method that adds the
 * elapsed time, and for fetch phases the returned list size, to running totals. Callers must pair
 * each start with its matching stop. toString renders all totals as indented lines for logging.
 */
package com.sap.ecm.gateway.mongo.fulltext;

import com.sap.ecm.gateway.commons.mongo.DeindexCollectionDeindexEntry;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.fulltext.PersistenceInfo;

import java.util.List;

import org.apache.log4j.Logger;

public class MainServerRuntimeInfo {
    
    private static Logger logger = Logger.getLogger(NonMainServerRuntimeInfo.class);
    
    /**
     * Newline plus four spaces, so every metric in toString starts on its own indented line below
     * the caller's log message.
     */
    private static String RETURN_L1 = "\n    ";
    
    /**
     * Each phase keeps a start field holding the System.currentTimeMillis() of its latest start
     * call, and total fields that only grow, because each stop call adds to them.
     */
    private long startFetchObjectsByDate = 0;
    private long totalNumFetchObjectsByDate = 0;
    private long totalTimeFetchObjectsByDate = 0;

    private long startFetchObjectsByIdent = 0;
    private long totalNumFetchObjectsByIdent = 0;
    private long totalTimeFetchObjectsByIdent = 0;
    
    private long startFetchDeindexEntries = 0;
    private long totalNumFetchDeindexEntries = 0;
    private long totalTimeFetchDeindexEntries = 0;

    private long startFetchInfos = 0;
    private long totalNumFetchInfos = 0;
    private long totalTimeFetchInfos = 0;
    
    /**
     * Handle phases record only elapsed time and no item count, except the to-be-removed phase.
     */
    private long startHandleObjectsByDate = 0;
    private long totalTimeHandleObjectsByDate = 0;

    private long startHandleObjectsByIdent = 0;
    private long totalTimeHandleObjectsByIdent = 0;

    private long startHandleDeindexEntries = 0;
    private long totalTimeHandleDeindexEntries = 0;

    private long startHandleInfos = 0;
    private long totalTimeHandleInfos = 0;

    private long startHandleToBeRemoved = 0;
    private long totalNumHandleToBeRemoved = 0;
    private long totalTimeHandleToBeRemoved = 0;

    private long startHandleErrors = 0;
    private long totalTimeHandleErrors = 0;
    
    @Override
    public String toString() {
        // Builds the report by plain string concatenation of the long totals; durations are in
        // milliseconds.
        try {
            String result = RETURN_L1 + "Main Server Settings - fetchByDate: totalNumFetchObjectsByDate: " + totalNumFetchObjectsByDate + " - totalTimeFetchObjectsByDate: " + totalTimeFetchObjectsByDate;
            result += RETURN_L1 + "Main Server Settings - fetchByIdent: totalNumFetchObjectsByIdent: " + totalNumFetchObjectsByIdent + " - totalTimeFetchObjectsByIdent: " + totalTimeFetchObjectsByIdent;
            result += RETURN_L1 + "Main Server Settings - fetchDeindexEntries: totalNumFetchDeindexEntries: " + totalNumFetchDeindexEntries + " - totalTimeFetchDeindexEntriest: " + totalTimeFetchDeindexEntries;
            result += RETURN_L1 + "Main Server Settings - fetchInfos: totalNumFetchInfos: " + totalNumFetchInfos + " - totalTimeFetchInfos: " + totalTimeFetchInfos;
            
            result += RETURN_L1 + "Main Server Settings - totalTimeHandleObjectsByDate: " + totalTimeHandleObjectsByDate;
            result += RETURN_L1 + "Main Server Settings - totalTimeHandleObjectsByIdent: " + totalTimeHandleObjectsByIdent;
            result += RETURN_L1 + "Main Server Settings - totalTimeHandleDeindexEntries: " + totalTimeHandleDeindexEntries;
            result += RETURN_L1 + "Main Server Settings - totalTimeHandleInfos: " + totalTimeHandleInfos;
    
            result += RETURN_L1 + "Main Server Settings - fetchInfos: totalNumHandleToBeRemoved: " + totalNumHandleToBeRemoved + " - totalTimeHandleToBeRemoved: " + totalTimeHandleToBeRemoved;
            result += RETURN_L1 + "Main Server Settings - totalTimeHandleErrors: " + totalTimeHandleErrors;
            
            return result;
        } catch (RuntimeException e) {
            // A RuntimeException is logged and turned into a message string instead of being
            // thrown, so producing the statistics text cannot break the caller that logs it.
            Tracer.logError(logger, e.getMessage(), e, null, true, null);
            return "An error occured: " + e.getMessage();
        }
    }
    
    public void resetCurrent() {
    }
    
    /**
     * Overwrites any earlier start time, so a second start before the matching stop discards the
     * first measurement; the fields are not synchronized, so one timing per phase can be open at a
     * time.
     */
    public void startFetchObjectsByDate() {
        startFetchObjectsByDate = System.currentTimeMillis();
    }
    
    /**
     * Example: start at 1000 ms and stop at 1250 ms with 3 objects adds 3 to the count and 250 to
     * the time. A null result adds time but no count.
     */
    public void stopFetchObjectsByDate(List<ObjectDataMongo> result) {
        if (result != null) {
            totalNumFetchObjectsByDate += result.size();
        }
        // If stop is called without any prior start, the start field is still 0, so the full
        // current epoch milliseconds get added to the total.
        totalTimeFetchObjectsByDate += (System.currentTimeMillis() - startFetchObjectsByDate);
    }
    
    public void startFetchObjectsByIdent() {
        startFetchObjectsByIdent = System.currentTimeMillis();
    }
    
    public void stopFetchObjectsByIdent(List<ObjectDataMongo> result) {
        if (result != null) {
            totalNumFetchObjectsByIdent += result.size();
        }
        totalTimeFetchObjectsByIdent += (System.currentTimeMillis() - startFetchObjectsByIdent);
    }
    
    public void startFetchDeindexEntries() {
        startFetchDeindexEntries = System.currentTimeMillis();
    }
    
    /**
     * Counts deindex entries the same way as fetched objects, skipping the count when the list is
     * null.
     */
    public void stopFetchDeindexEntries(List<DeindexCollectionDeindexEntry> deindexEntries) {
        if (deindexEntries != null) {
            totalNumFetchDeindexEntries += deindexEntries.size();
        }
        totalTimeFetchDeindexEntries += (System.currentTimeMillis() - startFetchDeindexEntries);
    }
    
    public void startFetchInfos() {
        startFetchInfos = System.currentTimeMillis();
    }
    
    public void stopFetchInfos(List<PersistenceInfo> persistenceInfos) {
        if (persistenceInfos != null) {
            totalNumFetchInfos += persistenceInfos.size();
        }
        totalTimeFetchInfos += (System.currentTimeMillis() - startFetchInfos);
    }
    
    /**
     * Singular name, but it drives the same plural by-date handle fields; it must be paired with
     * stopHandleObjectByDate.
     */
    public void startHandleObjectByDate() {
        startHandleObjectsByDate = System.currentTimeMillis();
    }
    
    public void stopHandleObjectByDate() {
        totalTimeHandleObjectsByDate += (System.currentTimeMillis() - startHandleObjectsByDate);
    }
    
    public void startHandleObjectByIdent() {
        startHandleObjectsByIdent = System.currentTimeMillis();
    }
    
    public void stopHandleObjectByIdent() {
        totalTimeHandleObjectsByIdent += (System.currentTimeMillis() - startHandleObjectsByIdent);
    }
    
    public void startHandleDeindexEntries() {
        startHandleDeindexEntries = System.currentTimeMillis();
    }
    
    public void stopHandleDeindexEntries() {
        totalTimeHandleDeindexEntries += (System.currentTimeMillis() - startHandleDeindexEntries);
    }
    
    public void startHandleInfos() {
        startHandleInfos = System.currentTimeMillis();
    }
    
    public void stopHandleInfos() {
        totalTimeHandleInfos += (System.currentTimeMillis() - startHandleInfos);
    }
    
    public void startHandleToBeRemoved() {
        startHandleToBeRemoved = System.currentTimeMillis();
    }
    
    /**
     * The one handle phase that also counts items: the size of the non-null list of persistence
     * infos selected for removal.
     */
    public void stopHandleToBeRemoved(List<PersistenceInfo> toBeRemovedPersistenceInfos) {
        if (toBeRemovedPersistenceInfos != null) {
            totalNumHandleToBeRemoved += toBeRemovedPersistenceInfos.size();
        }
        totalTimeHandleToBeRemoved += (System.currentTimeMillis() - startHandleToBeRemoved);
    }
    
    public void startHandleErrors() {
        startHandleErrors = System.currentTimeMillis();
    }
    
    /**
     * Adds only the elapsed error-handling time; no count of errors is kept.
     */
    public void stopHandleErrors() {
        totalTimeHandleErrors += (System.currentTimeMillis() - startHandleErrors);
    }
}
