/*
 * Value object pairing an object id, an optional version series id and a modification timestamp in
 * epoch milliseconds. Equality and hashing use all three fields, while the natural ordering uses
 * only the timestamp, so two items with the same date but different ids compare as 0 yet are not
 * equal. A sorted set would therefore keep only one of them.
 */
package com.sap.ecm.gateway.transfer;

import java.util.Date;
import java.util.Objects;

public class TransferItem implements Comparable<TransferItem> {
    // ---------------------------------------------------------------------------------------------
    // Members
    // ---------------------------------------------------------------------------------------------

    private String versionSeriesId;
    private String objectId;
    private long modificationDate;

    // ---------------------------------------------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------------------------------------------
    public TransferItem(String versionSeriesId, String objectId, long modificationDate) {
        super();
        this.versionSeriesId = versionSeriesId;
        this.objectId = objectId;
        this.modificationDate = modificationDate;
    }

    /**
     * Leaves versionSeriesId null; equals and hashCode go through Objects, so null ids compare and
     * hash without error.
     */
    public TransferItem(String objectId, long modificationDate) {
        this(null, objectId, modificationDate);
    }

    // ---------------------------------------------------------------------------------------------
    // Getters
    // ---------------------------------------------------------------------------------------------

    public String getVersionSeriesId() {
        return versionSeriesId;
    }

    public String getObjectId() {
        return objectId;
    }

    public long getModificationDate() {
        return modificationDate;
    }

    // ---------------------------------------------------------------------------------------------
    // Equals & Co
    // ---------------------------------------------------------------------------------------------

    @Override
    public int hashCode() {
        return Objects.hash(versionSeriesId, objectId, modificationDate);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TransferItem)) {
            return false;
        }
        TransferItem other = (TransferItem) obj;
        // The long modificationDate is boxed here, so equal timestamps compare equal as values,
        // not by reference.
        if (Objects.equals(versionSeriesId, other.versionSeriesId) && Objects.equals(objectId, other.objectId)
                && Objects.equals(modificationDate, other.modificationDate)) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "TransferItem [versionSeriesId=" + versionSeriesId + ", objectId=" + objectId + ", modificationDate="
                + getDate(modificationDate) + "]";
    }

    @Override
    public int compareTo(TransferItem o) {
        // order by modification date in ascending order
        if (o == null) {
            // A null argument sorts before this item instead of throwing.
            return 1;
        }
        // Compares with < and == rather than subtracting, so extreme values such as Long.MAX_VALUE
        // against -1 cannot overflow into a wrong sign.
        if (this.getModificationDate() < o.getModificationDate()) {
            return -1;
        } else if (this.getModificationDate() == o.getModificationDate()) {
            return 0;
        }
        return 1;
    }

    /**
     * Callers pass a primitive long that is autoboxed, so the null branch is never taken from this
     * class; 0 becomes the epoch start.
     */
    private static Date getDate(Long timeStamp) {
        return timeStamp == null ? null : new Date(timeStamp);
    }

}
