/*
 * Immutable record of one object to deindex, holding its id, an optional change token and a
 * timestamp. Only the object id is required.
 */
package com.sap.ecm.gateway.commons.mongo;

import com.sap.ecm.gateway.commons.util.Tracer;

import org.apache.log4j.Logger;

public class DeindexCollectionDeindexEntry {

    private static Logger logger = Logger.getLogger(DeindexCollectionDeindexEntry.class);

    private String objectId;
    private String deindexChangeToken;
    private long timestamp;

    public DeindexCollectionDeindexEntry(String objectId, String deindexChangeToken, long timestamp) {
        // Only objectId is checked; deindexChangeToken may be null, and any long, including 0, is
        // accepted as timestamp.
        if (objectId == null) {
            throw Tracer.createCmisRuntimeException("null value provided", null, null, null, logger);
        }
        this.objectId = objectId;
        this.deindexChangeToken = deindexChangeToken;
        this.timestamp = timestamp;
    }

    public String getObjectId() {
        return this.objectId;
    }

    public String getDeindexChangeToken() {
        return this.deindexChangeToken;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

}
