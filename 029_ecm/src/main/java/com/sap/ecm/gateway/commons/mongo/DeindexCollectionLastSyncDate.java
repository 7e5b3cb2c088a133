/*
 * Snapshot of a deindex sync position for one type: a change token, a marker time in epoch
 * milliseconds, a flag to reindex only on the main server, and a time for retriggering errors. The
 * marker time is also kept as a Date so toString shows it readably.
 */
package com.sap.ecm.gateway.commons.mongo;

import java.util.Date;

public class DeindexCollectionLastSyncDate {

    /**
     * Value 0 for retriggerErrorsTime, which callers pass when no error retrigger is wanted.
     */
    public static final long noRetriggerErrorsTime = 0;
    /**
     * Starting change token, 0.
     */
    public static Long firstChangeToken = Long.valueOf(0);

    private String type;
    private long changeToken;
    private long markerTime;
    private Date markerTimeAsDate;
    private boolean reindexOnMainServerOnly = false;
    private long retriggerErrorsTime;

    public DeindexCollectionLastSyncDate(final String type, final long changeToken, final long markerTime, final Boolean reindexOnMainServerOnly, final long retriggerErrorsTime) {
        this.type = type;
        this.changeToken = changeToken;
        this.markerTime = markerTime;
        this.markerTimeAsDate = new Date(markerTime);
        // Comparing with Boolean.TRUE avoids unboxing, so null and FALSE both leave the field
        // false instead of throwing.
        if (Boolean.TRUE.equals(reindexOnMainServerOnly)) {
            this.reindexOnMainServerOnly = reindexOnMainServerOnly;
        }
        this.retriggerErrorsTime = retriggerErrorsTime;
    }

    public String getType() {
        return this.type;
    }

    public long getChangeToken() {
        return this.changeToken;
    }

    public long getMarkerTime() {
        return this.markerTime;
    }

    public boolean isReindexOnMainServerOnly() {
        return this.reindexOnMainServerOnly;
    }

    @Override
    public String toString() {
        // Lists only the marker date and the two flag fields; type and changeToken are not
        // included.
        return "DeindexCollectionLastSyncDate [markerTimeAsDate=" + this.markerTimeAsDate + ", reindexOnMainServerOnly="
            + this.reindexOnMainServerOnly + ", retriggerErrorsTime=" + this.retriggerErrorsTime + "]";
    }

    public long getRetriggerErrorsTime() {
        return this.retriggerErrorsTime;
    }
}
