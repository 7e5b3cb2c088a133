/*
 * Holds a source and target zone pair that can be read from and written to JSON with Gson, checked
 * for blank values and swapped into the opposite direction; equality and hashing use both zones
 * and tolerate nulls.
 */
package com.sap.ecm.gateway.multidc;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.Reader;
import java.io.Writer;
import java.util.Objects;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

/**
 * Holds a source zone and a target zone for multi DC handling.
 */
public class MultiDcZones {

    private String sourceZone;

    private String targetZone;

    /**
     * Package-private no-argument constructor gives Gson an instance to fill; zones absent from
     * the JSON stay null.
     */
    MultiDcZones() {
        // used by Gson when parsing JSON
    }

    public MultiDcZones(String sourceZone, String targetZone) {
        this.sourceZone = sourceZone;
        this.targetZone = targetZone;

    }

    String getSourceZone() {
        return sourceZone;
    }

    String getTargetZone() {
        return targetZone;
    }

    public boolean isIncomplete() {
        // A null or whitespace-only zone on either side counts as incomplete, e.g. sourceZone "  "
        // trims to "" and gives true.
        if (sourceZone == null || sourceZone.trim().isEmpty() || targetZone == null || targetZone.trim().isEmpty()) {
            return true;
        }
        return false;
    }

    public MultiDcZones reverse() {
        // Returns a new object with the zones swapped; this instance is left unchanged.
        return new MultiDcZones(this.targetZone, this.sourceZone);
    }

    // === PARSE AND CREATE JSON STRING ===
    public static MultiDcZones fromJson(Reader json) {
        MultiDcZones zones;
        try {
            zones = new Gson().fromJson(json, MultiDcZones.class);
        } catch (JsonSyntaxException e) {
            // Only JSON syntax errors are wrapped as CmisRuntimeException, keeping the original as
            // cause.
            throw new CmisRuntimeException("JSON could not be parsed to MultiDcZones.", e);
        }
        return zones;
    }

    public void toJson(Writer writer) {
        new Gson().toJson(this, writer);
    }

    // === JAVA CONVENTIONS ====
    @Override
    public String toString() {
        return String.format("MultiDcZones [sourceZone=%s, targetZone=%s]", this.sourceZone, this.targetZone);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.sourceZone, this.targetZone);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (!(obj instanceof MultiDcZones))
            return false;

        MultiDcZones other = (MultiDcZones) obj;
        // Compares the same two fields that hashCode uses, so equal pairs hash equally.
        if (Objects.equals(this.sourceZone, other.sourceZone) && Objects.equals(this.targetZone, other.targetZone)) {
            return true;
        }
        return false;
    }

}
