/*
 * Snapshot of one object's persistence entry: its ids and tokens, its STORED or TO_BE_REMOVED
 * state, the timestamp of the change, and an optional error state and state info. The full
 * constructor also derives a Date from the timestamp, which appears only in toString. Equality and
 * hashing cover every field except that derived Date.
 */
package com.sap.ecm.gateway.fulltext;

import com.sap.ecm.gateway.mongo.fulltext.ElasticErrorState;

import java.util.Date;

public class PersistenceInfo {

    private String objectId;

    private String cmisChangeToken;

    private PersistenceState state;

    private String storedContentStreamId = null;

    /**
     * Kept apart from cmisChangeToken; DataBaseConnector passes a token of this kind back to the
     * DataBase for updates and conditional removes.
     */
    private String persistenceChangeToken;

    private long timestamp;

    /**
     * Derived copy of the timestamp, used only for readable output.
     */
    private Date timeStampAsDate = null;

    private ElasticErrorState errorState = null;

    private String stateInfo = null;

    public PersistenceInfo(String objectId, String cmisChangeToken, String storedContentStreamId,
            PersistenceState state, String persistenceChangeToken, long timestamp,
            ElasticErrorState errorState, String stateInfo) {
        this.objectId = objectId;
        this.cmisChangeToken = cmisChangeToken;
        this.storedContentStreamId = storedContentStreamId;
        this.state = state;
        this.persistenceChangeToken = persistenceChangeToken;
        this.timestamp = timestamp;
        // Date reads the long as milliseconds since the epoch, so toString shows a meaningful date
        // only when the timestamp uses that unit.
        this.timeStampAsDate = new Date(timestamp);
        this.errorState = errorState;
        this.stateInfo = stateInfo;
    }

    /**
     * Copies objectId, CMIS token, state, stream id, persistence token and timestamp, while
     * errorState, stateInfo and timeStampAsDate stay null. A copy therefore equals its source only
     * when the source's errorState and stateInfo were null.
     */
    public PersistenceInfo(PersistenceInfo state) {
        this.objectId = state.getObjectId();
        this.cmisChangeToken = state.getCmisChangeToken();
        this.state = state.getState();
        this.storedContentStreamId = state.getStoredContentStreamId();
        this.persistenceChangeToken = state.getPersistenceChangeToken();
        this.timestamp = state.getTimestamp();
    }

    public String getObjectId() {
        return this.objectId;
    }

    public PersistenceState getState() {
        return this.state;
    }

    public String getPersistenceChangeToken() {
        return this.persistenceChangeToken;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getCmisChangeToken() {
        return this.cmisChangeToken;
    }

    public String getStoredContentStreamId() {
        return this.storedContentStreamId;
    }

    public ElasticErrorState getErrorState() {
        return this.errorState;
    }

    public String getStateInfo() {
        return this.stateInfo;
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, multiplying by 31 and mapping null to
        // 0, so equal instances hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.cmisChangeToken == null) ? 0 : this.cmisChangeToken.hashCode());
        result = prime * result + ((this.stateInfo == null) ? 0 : this.stateInfo.hashCode());
        result = prime * result + ((this.objectId == null) ? 0 : this.objectId.hashCode());
        result = prime * result + ((this.persistenceChangeToken == null) ? 0 : this.persistenceChangeToken.hashCode());
        result = prime * result + ((this.state == null) ? 0 : this.state.hashCode());
        result = prime * result + ((this.storedContentStreamId == null) ? 0 : this.storedContentStreamId.hashCode());
        result = prime * result + ((this.errorState == null) ? 0 : this.errorState.hashCode());
        // Folds the 64-bit timestamp into 32 bits by XOR of its high and low halves, the same
        // value Long.hashCode gives; for example, 2^32 + 5 gives 1 ^ 5 = 4.
        result = prime * result + (int) (this.timestamp ^ (this.timestamp >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so a subclass instance never equals a PersistenceInfo
        // even with identical fields.
        if (getClass() != obj.getClass())
            return false;
        PersistenceInfo other = (PersistenceInfo) obj;
        if (this.cmisChangeToken == null) {
            if (other.cmisChangeToken != null)
                return false;
        } else if (!this.cmisChangeToken.equals(other.cmisChangeToken))
            return false;
        if (this.stateInfo == null) {
            if (other.stateInfo != null)
                return false;
        } else if (!this.stateInfo.equals(other.stateInfo))
            return false;
        if (this.objectId == null) {
            if (other.objectId != null)
                return false;
        } else if (!this.objectId.equals(other.objectId))
            return false;
        if (this.persistenceChangeToken == null) {
            if (other.persistenceChangeToken != null)
                return false;
        } else if (!this.persistenceChangeToken.equals(other.persistenceChangeToken))
            return false;
        // Enum constants are singletons, so the reference comparison is exact, and two null states
        // count as equal.
        if (this.state != other.state)
            return false;
        if (this.storedContentStreamId == null) {
            if (other.storedContentStreamId != null)
                return false;
        } else if (!this.storedContentStreamId.equals(other.storedContentStreamId))
            return false;
        if (this.errorState == null) {
            if (other.errorState != null)
                return false;
        } else if (!this.errorState.equals(other.errorState))
            return false;
        if (this.timestamp != other.timestamp)
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Prints all nine fields including the derived Date, which shows null for instances built
        // by the copy constructor.
        return new StringBuilder("PersistenceInfo [objectId=")
                .append(this.objectId)
                .append(", cmisChangeToken=")
                .append(this.cmisChangeToken)
                .append(", state=")
                .append(this.state)
                .append(", storedContentStreamId=")
                .append(this.storedContentStreamId)
                .append(", persistenceChangeToken=")
                .append(this.persistenceChangeToken)
                .append(", timestamp=")
                .append(this.timestamp)
                .append(", timeStampAsDate=")
                .append(this.timeStampAsDate)
                .append(", errorState=")
                .append(this.errorState)
                .append(", stateInfo=")
                .append(this.stateInfo)
                .append("]")
                .toString();
    }

}
