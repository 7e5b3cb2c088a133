/*
 * Immutable holder for one main-server record: a server identifier, a block date and an optional
 * last-server-change time. The constructors never set its id, which always starts as the fixed
 * main-server ObjectId, so every instance describes the same single document.
 */
package com.sap.ecm.gateway.mongo.db;

import org.bson.types.ObjectId;

public class MainServerInfo {
    private ObjectId id = MongoDbMainServerHelper.MAIN_SERVER_OBJECT_ID;

    private String serverIdentifier = null;

    private long blockDate;

    /**
     * Nullable, unlike blockDate, which is a primitive long.
     */
    private Long lastServerChange = null;

    public MainServerInfo(final String serverIdentifier, final long blockDate, final Long lastServerChange) {
        super();
        this.serverIdentifier = serverIdentifier;
        this.blockDate = blockDate;
        this.lastServerChange = lastServerChange;
    }

    // the last argument is not stored
    public MainServerInfo(final String serverIdentifier, final long blockDate, final Long lastServerChange,
            final long lastMongoDbTime) {
        this(serverIdentifier, blockDate, lastServerChange);
    }

    public ObjectId getId() {
        return id;
    }

    public String getServerIdentifier() {
        return serverIdentifier;
    }

    public long getBlockDate() {
        return blockDate;
    }

    public Long getLastServerChange() {
        return lastServerChange;
    }
}
