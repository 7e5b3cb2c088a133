/*
 * Represents a time-limited claim by an owner on a named task within a namespace, tagged with the
 * server that created it. Every instance goes through the private constructor's validation.
 * createNewBlock stamps the current time and this server's identifier. createUpdatedBlock renews
 * an existing claim. createBlock rebuilds a block from given values. The time checks all count
 * from lastBlockTime, and equals and hashCode cover all five fields.
 */
package com.sap.ecm.gateway.commons.mongo;

import com.sap.ecm.gateway.mongo.db.MainServerInfoContext;

import java.util.Date;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;

public class TaskBlock {
    /**
     * With lastBlockTime T, needsUpdate turns true after T+10 min, isNoLongerValid after T+40 min
     * (timeout minus validity buffer), and hasTimedOut after T+60 min.
     */
    public static final long TIMEOUT = 1 * 60 * 60 * 1000; // 1 hour
    public static final long VALIDITY_BUFFER = 20 * 60 * 1000; // 20 minutes
    public static final long NEEDS_UPDATE_BUFFER = 10 * 60 * 1000; // 10 minutes
    
    private TaskBlockNamespace namespace;
    private String task;
    private String owner;
    private long lastBlockTime;
    private String serverIdentifier;
    
    /**
     * Validation runs before any assignment, so a constructed block always has a non-null
     * namespace and non-null, non-blank task, owner and serverIdentifier.
     */
    private TaskBlock(TaskBlockNamespace namespace, String task, String owner, long lastBlockTime, String serverIdentifier) {
        validateArguments(namespace, task, owner, serverIdentifier);
        this.namespace = namespace;
        this.task = task;
        this.owner = owner;
        this.lastBlockTime = lastBlockTime;
        this.serverIdentifier = serverIdentifier;
    }
    
    private static void validateArguments(TaskBlockNamespace namespace, String task, String owner, String serverIdentifier) {
        // Whitespace-only strings count as empty; lastBlockTime is not checked, so zero or
        // negative times are accepted.
        if (namespace == null || task == null || task.trim().isEmpty() || owner == null || owner.trim().isEmpty() ||
                serverIdentifier == null || serverIdentifier.trim().isEmpty()) {
            throw new CmisInvalidArgumentException(String.format("Invalid arguments: namespace %s, task %s, owner %s", namespace, task, owner));
        }
    }

    /**
     * Overwrites all five fields without revalidating, relying on the source block having passed
     * the constructor; a null argument throws NullPointerException. Because hashCode uses every
     * field, a block kept in a hash-based collection will not be found after this call.
     */
    public void uppdateWith(TaskBlock newTaskBlock) {
        this.namespace = newTaskBlock.getNamespace();
        this.task = newTaskBlock.getTask();
        this.owner = newTaskBlock.getOwner();
        this.lastBlockTime = newTaskBlock.getLastBlockTime();
        this.serverIdentifier = newTaskBlock.getServerIdentifier();
    }
    
    public static TaskBlock createBlock(TaskBlockNamespace namespace, String task, String owner, long lastBlockTime, String serverIdentifier) {
        return new TaskBlock(namespace, task, owner, lastBlockTime, serverIdentifier);
    }
    
    public static TaskBlock createNewBlock(TaskBlockNamespace namespace, String task, String owner) {
        // The server identifier comes from MainServerInfoContext, so a new block is always
        // attributed to the server that creates it.
        String serverIdentifier = MainServerInfoContext.getInstance().getServerIdentifier();
        return new TaskBlock(namespace, task, owner, now(), serverIdentifier);
    }

    public static TaskBlock createUpdatedBlock(TaskBlock oldBlock) {
        // Keeps namespace, task, owner and server but resets the time to now, so all three windows
        // restart.
        return new TaskBlock(oldBlock.getNamespace(), oldBlock.getTask(), oldBlock.getOwner(), now(), oldBlock.getServerIdentifier());
    }

    public static long getOutdateTime() {
        // Any block whose lastBlockTime is earlier than this cutoff has timed out, by the same
        // arithmetic as hasTimedOut.
        return now() - TIMEOUT;
    }

    public boolean hasOwner(String otherOwner) {
        // The comparison is case-sensitive, and a null argument returns false.
        if(otherOwner != null && otherOwner.equals(this.owner)) {
            return true;
        }
        return false;
    }

    public boolean hasTimedOut() {
        // The comparison is strict, so at exactly lastBlockTime + TIMEOUT the block has not yet
        // timed out.
        if(getTimeout() < now()) {
            return true;
        }
        return false;
    }

    private long getTimeout() {
        return getLastBlockTime() + TIMEOUT;
    }

    /**
     * Returns true if the task block has passed its validUntil
     */
    public boolean isNoLongerValid() {
        if(getValidUntil() < now()) {
            return true;
        }
        return false;
    }

    public boolean needsUpdate() {
        if(getLastBlockTime() + NEEDS_UPDATE_BUFFER < now()) {
            return true;
        }
        return false;
    }

    public long getValidUntil() {
        // For a block taken at T, this gives T + 60 min - 20 min = T + 40 min.
        return getTimeout() - VALIDITY_BUFFER;
    }
    
    private static long now() {
        return System.currentTimeMillis();
    }
    
    public TaskBlockNamespace getNamespace() {
        return namespace;
    }

    public String getNamespaceString() {
        // This cannot throw, because the constructor rejects a null namespace.
        return namespace.name();
    }
    
    public String getTask() {
        return task;
    }

    public String getOwner() {
        return owner;
    }

    public long getLastBlockTime() {
        return lastBlockTime;
    }

    public String getServerIdentifier() {
        return serverIdentifier;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("TaskBlock [namespace=").append(namespace).append(", task=")
                .append(task).append(", owner=").append(owner).append(", lastBlockTime=")
                .append(lastBlockTime).append(", serverIdentifier=").append(serverIdentifier)
                .append("]").toString();
    }
    
    public String toReadableString() {
        // The time is rendered through Date.toString, in the JVM's default time zone.
        return new StringBuilder().append("TaskBlock [namespace=").append(namespace).append(", task=")
                .append(task).append(", owner=").append(owner).append(", lastBlockTime=")
                .append(new Date(lastBlockTime)).append(", serverIdentifier=").append(serverIdentifier)
                .append("]").toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit time into an int by XORing its high half onto its low half, the same
        // result as Long.hashCode.
        result = prime * result + (int) (lastBlockTime ^ (lastBlockTime >>> 32));
        result = prime * result + ((namespace == null) ? 0 : namespace.hashCode());
        result = prime * result + ((owner == null) ? 0 : owner.hashCode());
        result = prime * result + ((serverIdentifier == null) ? 0 : serverIdentifier.hashCode());
        result = prime * result + ((task == null) ? 0 : task.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TaskBlock other = (TaskBlock) obj;
        if (lastBlockTime != other.lastBlockTime)
            return false;
        // Enum constants are compared by identity.
        if (namespace != other.namespace)
            return false;
        if (owner == null) {
            if (other.owner != null)
                return false;
        } else if (!owner.equals(other.owner))
            return false;
        if (serverIdentifier == null) {
            if (other.serverIdentifier != null)
                return false;
        } else if (!serverIdentifier.equals(other.serverIdentifier))
            return false;
        if (task == null) {
            if (other.task != null)
                return false;
        } else if (!task.equals(other.task))
            return false;
        return true;
    }
}
