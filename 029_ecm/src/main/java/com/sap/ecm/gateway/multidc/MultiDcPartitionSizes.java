/*
 * Pairs a map of partition sizes, keyed by string, with the time it was built in milliseconds
 * since the epoch, so a reader can tell how old the sizes are.
 */
package com.sap.ecm.gateway.multidc;

import com.sap.ecm.gateway.filecontent.store.PartitionSize;

import java.util.Date;
import java.util.Map;

//
// Map of partition sizes with creation date
//
public class MultiDcPartitionSizes {

    private Map<String, PartitionSize> partitionSizeMap;
    private long creationDate;

    public MultiDcPartitionSizes(Map<String, PartitionSize> partitionSizeMap) {
        // The map is stored by reference, so later changes to the caller's map show through
        // getPartitionSizeMap.
        this.partitionSizeMap = partitionSizeMap;
        this.creationDate = System.currentTimeMillis();
    }

    public Map<String, PartitionSize> getPartitionSizeMap() {
        return partitionSizeMap;
    }

    public long getCreationDate() {
        return creationDate;
    }

    @Override
    public String toString() {
        return new StringBuilder("MultiDcPartitionSizes [partitionSizeMap=")
                .append(partitionSizeMap)
                .append(", creationDate=")
                .append(new Date(creationDate))
                .append("]")
                .toString();
    }

}
