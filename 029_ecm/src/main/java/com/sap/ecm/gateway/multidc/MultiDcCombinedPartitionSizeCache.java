/*
 * Merges the local (source) and remote (target) zones' partition sizes into one size per
 * partition, cautious enough to hold in both zones. Only partitions present in both maps are kept.
 * Total is the smaller total minus a 200 GB buffer, used is the larger used, and available is
 * total minus used. Values are floored at zero, and each missing or full partition is logged as an
 * error. Example: source 1000 total and 300 used, target 900 total and 400 used, give total 700,
 * used 400, available 300.
 */
package com.sap.ecm.gateway.multidc;

import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.filecontent.store.PartitionSize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Combined partition sizes for linking source and target Multi DC zones.
 */
public class MultiDcCombinedPartitionSizeCache extends MultiDcPartitionSizeCache {

    /**
     * GB subtracted from the smaller total before usage is compared.
     */
    private static final long BUFFER = 200L;

    private static Logger logger = Logger.getLogger(MultiDcCombinedPartitionSizeCache.class);

    @Override
    protected Map<String, PartitionSize> readPartitionSizeMap(EcmContext context) {
        MultiDcPartitionSizeCaches caches = new MultiDcPartitionSizeCaches();
        Map<String, PartitionSize> sourcePartitionSizeMap = caches.getSourcePartitionSizes().getPartitionSizeMap();
        Map<String, PartitionSize> targetPartitionSizeMap = caches.getTargetPartitionSizes().getPartitionSizeMap();
        Map<String, PartitionSize> combinedPartitionSizeMap = new HashMap<String, PartitionSize>();
        if (sourcePartitionSizeMap == null || targetPartitionSizeMap == null) {
            Tracer.logWarning(logger,
                "Cannot compute combined partition sizes for Multi DC, "
                + "because source or target partition sizes are missing.", null);
            // Returns an empty map rather than null, so callers get no partitions instead of an
            // exception.
            return combinedPartitionSizeMap;
        }

        // The union is built so partitions present in only one zone are found and logged; they are
        // not added to the result.
        Set<String> partitions = createUnion(sourcePartitionSizeMap.keySet(), targetPartitionSizeMap.keySet());

        for (String partition: partitions) {
            PartitionSize sourceSize = sourcePartitionSizeMap.get(partition);
            PartitionSize targetSize = targetPartitionSizeMap.get(partition);

            if (sourceSize == null) {
                String message = "Partition " + partition + " is missing in the local Multi DC zone";
                Tracer.logError(logger, message, null, null, true, context);
            } else if (targetSize == null) {
                String message = "Partition " + partition + " is missing in the remote Multi DC zone";
                Tracer.logError(logger, message, null, null, true, context);
            } else {
                PartitionSize combinedSize = combine(sourceSize, targetSize);
                combinedPartitionSizeMap.put(partition, combinedSize);

                // Zero available means combined used reached the reduced total. Example: totals
                // 500 and 600, used 350, give total 300 and available 0.
                if (combinedSize.getAvailableSizeGB() == 0L) {
                    String message = "Partition pair " + partition + " has not enough space for Multi DC";
                    Tracer.logError(logger, message, null, null, true, context);
                }
            }
        }
        return combinedPartitionSizeMap;
    }

    private PartitionSize combine(PartitionSize sourceSize, PartitionSize targetSize) {
        long total = reduce(Math.min(sourceSize.getTotalSizeGB(), targetSize.getTotalSizeGB()));
        long used = Math.max(sourceSize.getUsedSizeGB(), targetSize.getUsedSizeGB());
        // The partition name is taken from the source size; the two sides share it, since they
        // were found under the same key.
        return new PartitionSize(sourceSize.getPartition(), total, used, positive(total - used));
    }

    private static long reduce(long value) {
        return positive(value - BUFFER);
    }

    private static long positive(long value) {
        return value > 0L ? value : 0L;
    }

    private static <E> Set<E> createUnion(Set<E> first, Set<E> second) {
        Set<E> union = new HashSet<E>();
        union.addAll(first);
        union.addAll(second);
        return union;
    }
}
