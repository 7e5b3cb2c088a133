/*
 * Holds the stored multi-DC state: two connection endpoints, two interruption flags, and start and
 * modification times as epoch milliseconds. Values are set only through the constructor and read
 * through getters. Most of the getters are package-private, so code outside the package sees only
 * the interruption flags and the two string forms. getConnectionInfo picks one of the two
 * endpoints by zone. equals and hashCode cover all six fields, so two snapshots read at different
 * times differ whenever the modification time moved.
 */
package com.sap.ecm.gateway.multidc;

import java.util.Date;
import java.util.Objects;

public class MultiDcInfo {

    private MultiDcConnectionInfo connectionInfo1;
    private MultiDcConnectionInfo connectionInfo2;
    /**
     * These initializers are overwritten by the constructor, the only one, so they never show
     * through.
     */
    private boolean interrupted = false;
    private boolean directReplicationInterrupted = false;
    private long startDate = 0;
    private long modificationDate = 0;

    public MultiDcInfo(MultiDcConnectionInfo connectionInfo1, MultiDcConnectionInfo connectionInfo2, boolean interrupted, boolean directReplicationInterrupted, long startDate, long modificationDate) {
        this.connectionInfo1 = connectionInfo1;
        this.connectionInfo2 = connectionInfo2;
        this.interrupted = interrupted;
        this.directReplicationInterrupted = directReplicationInterrupted;
        this.startDate = startDate;
        this.modificationDate = modificationDate;
    }

    MultiDcConnectionInfo getConnectionInfo1() {
        return this.connectionInfo1;
    }

    MultiDcConnectionInfo getConnectionInfo2() {
        return this.connectionInfo2;
    }

    /**
     * Returns the endpoint whose zone equals the argument, checking connectionInfo1 first. If both
     * endpoints share a zone, connectionInfo1 wins. A null zone, a null slot or no match yields
     * null.
     */
    MultiDcConnectionInfo getConnectionInfo(String zone) {
        if (zone == null) {
            return null;
        }
        if (this.connectionInfo1 != null && zone.equals(this.connectionInfo1.getZone())) {
            return this.connectionInfo1;
        }
        if (this.connectionInfo2 != null && zone.equals(this.connectionInfo2.getZone())) {
            return this.connectionInfo2;
        }
        return null;
    }

    public boolean isInterrupted() {
        return this.interrupted;
    }

    public boolean isDirectReplicationInterrupted() {
        return this.directReplicationInterrupted;
    }

    long getStartDate() {
        return this.startDate;
    }

    long getModificationDate() {
        return this.modificationDate;
    }

    /**
     * Multi-line form meant for reading: both timestamps are wrapped in Date objects, so a value
     * of 0 prints as the epoch start rather than as a number.
     */
    public String toReadableString() {
        return String.format("MultiDcInfo [\n    connectionInfo1=%s, \n    connectionInfo2=%s, \n    interrupted=%s, \n    directReplicationInterrupted=%s, \n    startDate=%s, \n    modificationDate=%s]", 
                this.connectionInfo1, this.connectionInfo2, this.interrupted, this.directReplicationInterrupted, new Date(this.startDate), new Date(this.modificationDate));
    }

    @Override
    public String toString() {
        // Single-line form that prints the timestamps as raw millisecond counts.
        return String.format("MultiDcInfo [connectionInfo1=%s, connectionInfo2=%s, interrupted=%s, directReplicationInterrupted=%s, startDate=%s, modificationDate=%s]", 
                this.connectionInfo1, this.connectionInfo2, this.interrupted, this.directReplicationInterrupted, this.startDate, this.modificationDate);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, which keeps the two consistent;
        // connection infos contribute through their own hashCode.
        return Objects.hash(this.connectionInfo1, this.connectionInfo2, this.interrupted, this.directReplicationInterrupted, this.startDate, this.modificationDate);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof also lets a subclass instance compare equal to a MultiDcInfo with the same
        // field values.
        if (!(obj instanceof MultiDcInfo)) {
            return false;
        }
        MultiDcInfo other = (MultiDcInfo) obj;
        if (Objects.equals(this.connectionInfo1, other.connectionInfo1) && 
                Objects.equals(this.connectionInfo2, other.connectionInfo2) && 
                this.interrupted == other.interrupted && 
                this.directReplicationInterrupted == other.directReplicationInterrupted && 
                this.modificationDate == other.modificationDate && 
                this.startDate == other.startDate) {
            return true;
        }
        return false;
    }

}
