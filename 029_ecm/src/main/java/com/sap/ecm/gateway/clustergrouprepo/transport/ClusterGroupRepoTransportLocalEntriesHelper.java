/*
 * Writes, reads and deletes block entries in LocalTransportColl of LocalTransportDb on the local
 * cluster. The two insert methods build an entry for either a source or a target repository;
 * insert then stamps it with a fresh random change token and the current time and stores it.
 * Before the first insert in the process, an index is requested on the unique field; every stored
 * document sets that field to true, which lets a unique index hold only one entry. getEntry reads
 * that document back, remove deletes an entry by its change token, and
 * checkDurabilityOfLocalTransportEntry rereads after replication to confirm the token is
 * unchanged.
 */
package com.sap.ecm.gateway.clustergrouprepo.transport;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.sap.ecm.gateway.clustergrouprepo.mongo.ClusterGroupRepoLocalContext;
import com.sap.ecm.gateway.clustergrouprepo.mongo.ClusterGroupRepoMongoData;
import com.sap.ecm.gateway.clustergrouprepo.mongo.ClusterGroupRepoMongoDb;

import java.util.UUID;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

public class ClusterGroupRepoTransportLocalEntriesHelper
{
    //-------------------------------------------------------------------------

    private static final String TYPE = "type";

    /**
     * These are the stored field names. toDbObject and fromDBObject must use the same keys, or
     * documents that are already stored can no longer be read back.
     */
    private static final String TIMESTAMP = "timestamp";

    private static final String CHANGE_TOKEN = "changeToken";

    private static final String SOURCE_REPO_ID = "sourceRepoId";

    private static final String SOURCE_REPO_BLOCKED_FOR_ALL_OPS = "sourceRepoBlockedForAllOps";

    /**
     * Written as true on every document, so an index on this key sees the same value for every
     * entry.
     */
    private static final String UNIQUE = "unique";

    private static final String TARGET_REPO_ID = "targetRepoId";

    private static final String TARGET_REPO_BLOCKED_FOR_ALL_OPS = "targetRepoBlockedForAllOps";

    //-------------------------------------------------------------------------

    private static final String LOCAL_TRANSPORT_COLL = "LocalTransportColl";

    /**
     * This is a process-wide flag and is not synchronized. It is set only after ensureIndexes
     * returns, so a failure leaves it false and the next insert tries again.
     */
    private static boolean indexesEnsured = false;

    //-------------------------------------------------------------------------

    private static void ensureIndexes(ClusterGroupRepoLocalContext localClusterContext)
    {

        ClusterGroupRepoMongoData mongoData = localClusterContext.getLocalMongoData();

        String collName = ClusterGroupRepoTransportLocalEntriesHelper.LOCAL_TRANSPORT_COLL;

        String key = ClusterGroupRepoTransportLocalEntriesHelper.UNIQUE;

        // The database name here must match the literal used by getEntry, insert and remove.
        ClusterGroupRepoMongoDb.ensureUniqueIndexForKey(mongoData, "LocalTransportDb", collName, key, localClusterContext);
    }

    //-------------------------------------------------------------------------

    public static ClusterGroupRepoTransportLocalEntry getEntry(ClusterGroupRepoLocalContext localClusterContext)
    {
        // An empty query matches any document, so getEntry returns whichever entry exists, or null
        // when the collection is empty.
        DBObject query = new BasicDBObject();

        String collName = ClusterGroupRepoTransportLocalEntriesHelper.LOCAL_TRANSPORT_COLL;

        DBObject dbo = ClusterGroupRepoMongoDb.findOne(localClusterContext.getLocalMongoData(), "LocalTransportDb", collName, query, localClusterContext);
        // fromDBObject maps a missing document to null, so callers of getEntry must handle a null
        // result.
        ClusterGroupRepoTransportLocalEntry result = ClusterGroupRepoTransportLocalEntriesHelper.fromDBObject(dbo);

        return result;
    }

    //-------------------------------------------------------------------------

    public static ClusterGroupRepoTransportLocalEntry sourceClusterInsertBlockRepoChanges(String sourceRepositoryId, ClusterGroupRepoLocalContext localClusterContext)
    {
        // Only the source fields are set; the target fields stay null and are left out of the
        // stored document.
        ClusterGroupRepoTransportLocalEntry result = new ClusterGroupRepoTransportLocalEntry();
        result.setType(ClusterGroupRepoTransportLocalEntryTypes.SOURCE_CLUSTER_BLOCK_SOURCE_REPO_CHANGES);
        result.setSourceRepositoryId(sourceRepositoryId);
        // The blocked field holds the repository id itself, and that value is what
        // isRepoBlockedForChanges compares against.
        result.setSourceRepoBlockedForAllChanges(sourceRepositoryId);

        return ClusterGroupRepoTransportLocalEntriesHelper.insert(result, localClusterContext);
    }

    //-------------------------------------------------------------------------

    public static ClusterGroupRepoTransportLocalEntry targetClusterInsertBlockRepoChanges(String targetRepositoryId, ClusterGroupRepoLocalContext localClusterContext)
    {
        // This mirrors the source variant: only the target fields are set, and the source fields
        // are left out when the entry is stored.
        ClusterGroupRepoTransportLocalEntry result = new ClusterGroupRepoTransportLocalEntry();
        result.setType(ClusterGroupRepoTransportLocalEntryTypes.TARGET_CLUSTER_BLOCK_TARGET_REPO_CHANGES);
        result.setTargetRepositoryId(targetRepositoryId);
        result.setTargetRepoBlockedForAllChanges(targetRepositoryId);

        return ClusterGroupRepoTransportLocalEntriesHelper.insert(result, localClusterContext);
    }

    //-------------------------------------------------------------------------

    private static ClusterGroupRepoTransportLocalEntry insert(ClusterGroupRepoTransportLocalEntry result, ClusterGroupRepoLocalContext localClusterContext)
    {
        // The index is requested before the first write, so that the write goes through the unique
        // key from the start.
        ClusterGroupRepoTransportLocalEntriesHelper.beforeInsert(localClusterContext);

        // Each insert gets a new random UUID token, which later identifies this exact entry for
        // remove and for the durability check.
        result.setChangeToken(new ChangeToken());
        result.setTimestamp(System.currentTimeMillis());

        String collName = ClusterGroupRepoTransportLocalEntriesHelper.LOCAL_TRANSPORT_COLL;
        DBObject dbo = ClusterGroupRepoTransportLocalEntriesHelper.toDbObject(result);
        ClusterGroupRepoMongoDb.insert(localClusterContext.getLocalMongoData(), "LocalTransportDb", collName, dbo, localClusterContext);

        // The returned object carries the generated token and timestamp; callers keep it to remove
        // or verify this entry later.
        return result;
    }

    //-------------------------------------------------------------------------

    private static void beforeInsert(ClusterGroupRepoLocalContext localClusterContext)
    {
        // Two threads doing a first insert at the same time may both call ensureIndexes, because
        // the flag is not guarded.
        if (ClusterGroupRepoTransportLocalEntriesHelper.indexesEnsured == false)
        {
            ClusterGroupRepoTransportLocalEntriesHelper.ensureIndexes(localClusterContext);
            ClusterGroupRepoTransportLocalEntriesHelper.indexesEnsured = true;
        }
    }

    //-------------------------------------------------------------------------

    public static void remove(ChangeToken changeToken, ClusterGroupRepoLocalContext localClusterContext)
    {
        DBObject query = new BasicDBObject();

        // Matching is by the token string, so only the entry created with that token is deleted; a
        // token that no longer matches deletes nothing.
        query.put(ClusterGroupRepoTransportLocalEntriesHelper.CHANGE_TOKEN, changeToken.getToken());

        String collName = ClusterGroupRepoTransportLocalEntriesHelper.LOCAL_TRANSPORT_COLL;

        ClusterGroupRepoMongoDb.remove(localClusterContext.getLocalMongoData(), "LocalTransportDb", collName, query, true, localClusterContext);
    }

    //-------------------------------------------------------------------------

    private static DBObject toDbObject(ClusterGroupRepoTransportLocalEntry entry)
    {
        BasicDBObject result = new BasicDBObject();
        // The type is stored as the enum constant's name, which fromDBObject turns back with
        // valueOf, so renaming a constant makes existing documents unreadable.
        result.put(ClusterGroupRepoTransportLocalEntriesHelper.TYPE, entry.getType().toString());
        result.put(ClusterGroupRepoTransportLocalEntriesHelper.CHANGE_TOKEN, entry.getChangeToken().getToken());
        // The timestamp is stored boxed as a Long, the type that fromDBObject casts back to.
        result.put(ClusterGroupRepoTransportLocalEntriesHelper.TIMESTAMP, new Long(entry.getTimestamp()));
        result.put(ClusterGroupRepoTransportLocalEntriesHelper.UNIQUE, true);

        // Null fields are left out, so reading them back gives null and they round-trip unchanged.
        if (entry.getSourceRepositoryId() != null)
            result.put(ClusterGroupRepoTransportLocalEntriesHelper.SOURCE_REPO_ID, entry.getSourceRepositoryId());

        if (entry.getSourceRepoBlockedForAllChanges() != null)
            result.put(ClusterGroupRepoTransportLocalEntriesHelper.SOURCE_REPO_BLOCKED_FOR_ALL_OPS, entry.getSourceRepoBlockedForAllChanges());

        if (entry.getTargetRepositoryId() != null)
            result.put(ClusterGroupRepoTransportLocalEntriesHelper.TARGET_REPO_ID, entry.getTargetRepositoryId());

        if (entry.getTargetRepoBlockedForAllChanges() != null)
            result.put(ClusterGroupRepoTransportLocalEntriesHelper.TARGET_REPO_BLOCKED_FOR_ALL_OPS, entry.getTargetRepoBlockedForAllChanges());

        return result;
    }

    //-------------------------------------------------------------------------

    private static ClusterGroupRepoTransportLocalEntry fromDBObject(DBObject dbo)
    {
        // A missing document passes through as null instead of an entry with empty fields.
        if (dbo == null) return null;

        ClusterGroupRepoTransportLocalEntry result = new ClusterGroupRepoTransportLocalEntry();
        // valueOf throws if the stored name matches no constant of the entry type enum.
        result.setType(ClusterGroupRepoTransportLocalEntryTypes.valueOf((String) dbo.get(ClusterGroupRepoTransportLocalEntriesHelper.TYPE)));
        result.setChangeToken(new ChangeToken((String) dbo.get(ClusterGroupRepoTransportLocalEntriesHelper.CHANGE_TOKEN)));
        // The Long is unboxed into a long, so a document without a timestamp fails here.
        result.setTimestamp((Long) dbo.get(ClusterGroupRepoTransportLocalEntriesHelper.TIMESTAMP));
        result.setSourceRepositoryId((String) dbo.get(ClusterGroupRepoTransportLocalEntriesHelper.SOURCE_REPO_ID));
        result.setSourceRepoBlockedForAllChanges((String) dbo.get(ClusterGroupRepoTransportLocalEntriesHelper.SOURCE_REPO_BLOCKED_FOR_ALL_OPS));
        result.setTargetRepositoryId((String) dbo.get(ClusterGroupRepoTransportLocalEntriesHelper.TARGET_REPO_ID));
        result.setTargetRepoBlockedForAllChanges((String) dbo.get(ClusterGroupRepoTransportLocalEntriesHelper.TARGET_REPO_BLOCKED_FOR_ALL_OPS));

        return result;
    }

    //-------------------------------------------------------------------------

    public static class ClusterGroupRepoTransportLocalEntry
    {
        /**
         * The setters are private, so only the enclosing helper can build or fill entries.
         */
        private ClusterGroupRepoTransportLocalEntryTypes type;
        private ChangeToken changeToken;
        /**
         * Milliseconds since the epoch, set at insert time; it stays 0 until then.
         */
        private long timestamp = 0;

        private String sourceRepositoryId;
        private String sourceRepoBlockedForAllChanges = null;

        private String targetRepositoryId;
        private String targetRepoBlockedForAllChanges = null;


        public ClusterGroupRepoTransportLocalEntryTypes getType()
        {
            return type;
        }

        public ChangeToken getChangeToken()
        {
            return changeToken;
        }

        public long getTimestamp()
        {
            return timestamp;
        }

        public String getSourceRepositoryId()
        {
            return sourceRepositoryId;
        }

        private void setType(ClusterGroupRepoTransportLocalEntryTypes type)
        {
            this.type = type;
        }

        private void setChangeToken(ChangeToken changeToken)
        {
            this.changeToken = changeToken;
        }

        private void setTimestamp(long timestamp)
        {
            this.timestamp = timestamp;
        }

        private void setSourceRepositoryId(String sourceRepositoryId)
        {
            this.sourceRepositoryId = sourceRepositoryId;
        }

        public String getSourceRepoBlockedForAllChanges()
        {
            return sourceRepoBlockedForAllChanges;
        }

        private void setSourceRepoBlockedForAllChanges(String sourceRepoBlockedForAllChanges)
        {
            this.sourceRepoBlockedForAllChanges = sourceRepoBlockedForAllChanges;
        }

        @Override
        public String toString()
        {
            return "ClusterGroupRepoTransportLocalEntry [type=" + type + ", changeToken=" + changeToken + ", timestamp=" + timestamp + ", sourceRepositoryId=" + sourceRepositoryId + ", sourceRepoBlockedForAdminChanges="
                    + sourceRepoBlockedForAllChanges + ", targetRepositoryId=" + targetRepositoryId + ", targetRepoBlockedForAllChanges=" + targetRepoBlockedForAllChanges + "]";
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            // The hash combines all seven fields, the same set that equals compares, keeping the
            // two consistent.
            result = prime * result + ((changeToken == null) ? 0 : changeToken.hashCode());
            result = prime * result + ((sourceRepoBlockedForAllChanges == null) ? 0 : sourceRepoBlockedForAllChanges.hashCode());
            result = prime * result + ((sourceRepositoryId == null) ? 0 : sourceRepositoryId.hashCode());
            result = prime * result + ((targetRepoBlockedForAllChanges == null) ? 0 : targetRepoBlockedForAllChanges.hashCode());
            result = prime * result + ((targetRepositoryId == null) ? 0 : targetRepositoryId.hashCode());
            result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
            result = prime * result + ((type == null) ? 0 : type.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            // Equality compares every field. Strings use equals, while the enum type is compared
            // by identity.
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            ClusterGroupRepoTransportLocalEntry other = (ClusterGroupRepoTransportLocalEntry) obj;
            if (changeToken == null)
            {
                if (other.changeToken != null) return false;
            }
            else if (!changeToken.equals(other.changeToken)) return false;
            if (sourceRepoBlockedForAllChanges == null)
            {
                if (other.sourceRepoBlockedForAllChanges != null) return false;
            }
            else if (!sourceRepoBlockedForAllChanges.equals(other.sourceRepoBlockedForAllChanges)) return false;
            if (sourceRepositoryId == null)
            {
                if (other.sourceRepositoryId != null) return false;
            }
            else if (!sourceRepositoryId.equals(other.sourceRepositoryId)) return false;
            if (targetRepoBlockedForAllChanges == null)
            {
                if (other.targetRepoBlockedForAllChanges != null) return false;
            }
            else if (!targetRepoBlockedForAllChanges.equals(other.targetRepoBlockedForAllChanges)) return false;
            if (targetRepositoryId == null)
            {
                if (other.targetRepositoryId != null) return false;
            }
            else if (!targetRepositoryId.equals(other.targetRepositoryId)) return false;
            if (timestamp != other.timestamp) return false;
            if (type != other.type) return false;
            return true;
        }

        public String getTargetRepositoryId()
        {
            return targetRepositoryId;
        }

        private void setTargetRepositoryId(String targetRepositoryId)
        {
            this.targetRepositoryId = targetRepositoryId;
        }

        public String getTargetRepoBlockedForAllChanges()
        {
            return targetRepoBlockedForAllChanges;
        }

        private void setTargetRepoBlockedForAllChanges(String targetRepoBlockedForAllChanges)
        {
            this.targetRepoBlockedForAllChanges = targetRepoBlockedForAllChanges;
        }
    }

    //-------------------------------------------------------------------------

    public static class ChangeToken
    {
        /**
         * This is the only state of the token; both its equality and its hash depend on it alone.
         */
        String token;

        public ChangeToken()
        {
            // The public constructor always creates a new random UUID, so callers cannot choose a
            // token value.
            token = UUID.randomUUID().toString();
        }

        /**
         * Rebuilds a token from its stored string; it is private, so only fromDBObject within this
         * helper uses it.
         */
        private ChangeToken(String token)
        {
            this.token = token;
        }

        /**
         * Private, but the enclosing helper can still call it, because nested and outer classes
         * share access to private members.
         */
        private String getToken()
        {
            return token;
        }

        @Override
        public String toString()
        {
            return "ChangeToken [token=" + token + "]";
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((token == null) ? 0 : token.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            // Tokens are equal when their strings are equal, which is the test the durability
            // check relies on.
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            ChangeToken other = (ChangeToken) obj;
            if (token == null)
            {
                if (other.token != null) return false;
            }
            else if (!token.equals(other.token)) return false;
            return true;
        }
    }

    //-------------------------------------------------------------------------

    static void waitForLocalReplication(ClusterGroupRepoLocalContext localClusterContext)
    {
        ClusterGroupRepoMongoData mongoData = localClusterContext.getLocalMongoData();
        // Blocks in ClusterGroupRepoMongoDb until it reports replication done for the local Mongo
        // data, so that a later read reflects the write.
        ClusterGroupRepoMongoDb.waitForReplication(mongoData, localClusterContext);
    }

    //-------------------------------------------------------------------------

    static void checkDurabilityOfLocalTransportEntry(ClusterGroupRepoTransportLocalEntry localTransportEntry, ClusterGroupRepoLocalContext localClusterContext)
    {
        // The wait comes before the reread. If the token that is read back differs from the
        // caller's, another entry has taken its place and a CmisRuntimeException is thrown.
        waitForLocalReplication(localClusterContext);
        ClusterGroupRepoTransportLocalEntry refetchedLocalTransportEntry = getEntry(localClusterContext);
        if (localTransportEntry.getChangeToken().equals(refetchedLocalTransportEntry.getChangeToken()) == false)
        {
            throw new CmisRuntimeException("local transport entry changed");
        }
    }

    //-------------------------------------------------------------------------
}
