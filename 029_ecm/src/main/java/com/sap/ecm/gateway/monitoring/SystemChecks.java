/*
 * Reports content-disk usage through a management bean interface: each numeric or per-partition
 * getter first calls updateDiskUsageMetrics, then returns fields that the last completed refresh
 * left behind. A refresh runs at most once a minute and is serialized by the object's lock. It
 * fetches per-partition sizes, from the combined multi-DC caches when multi-DC is active with
 * connection info, otherwise from the local partition automator. It then reloads the writable set,
 * records used and available GB per partition, and derives totals, a usage percentage and a 0–100
 * pressure score. The two status methods only render lines returned by the Mongo command wrapper.
 */
package com.sap.ecm.gateway.monitoring;

import com.sap.ecm.gateway.api.wrapper.MongoServiceCommandWrapper;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.resourcecontrol.PartitionAutomator;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.PiecewiseLinearFunction;
import com.sap.ecm.gateway.commons.util.PiecewiseLinearFunction.Point;
import com.sap.ecm.gateway.filecontent.store.PartitionSize;
import com.sap.ecm.gateway.mongo.repository.SystemDao;
import com.sap.ecm.gateway.multidc.MultiDcManager;
import com.sap.ecm.gateway.multidc.MultiDcPartitionSizeCaches;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.log4j.Logger;

public class SystemChecks implements SystemChecksMBean {

    private static final Logger log = Logger.getLogger(SystemChecksMBean.class);
    /**
     * Milliseconds, compared against System.currentTimeMillis() in throttle().
     */
    private static final long UPDATE_THRESHOLD = 60 * 1000;

    private static final PiecewiseLinearFunction warningSizeFunction = createWarningSizeFunction();
    private static final PiecewiseLinearFunction criticalSizeFunction = createCriticalSizeFunction();

    /**
     * Starting at 0 means the first refresh is never throttled, because the current time is far
     * more than one minute past the epoch.
     */
    private long lastUpdateTime = 0;
    protected long totalUsedGB;
    protected long totalAvailGB;
    protected long contentDiskUsagePercentage;
    protected long contentDiskUsagePressure;
    /**
     * Per-partition used GB, keyed by partition name. Entries for partitions that no longer appear
     * are dropped on each refresh.
     */
    private Map<String, Long> contentDisksUsedGB = new HashMap<>();
    /**
     * Per-partition available GB, holding only writable partitions, so its key set can be smaller
     * than that of contentDisksUsedGB.
     */
    private Map<String, Long> contentDisksAvailGB = new HashMap<>();
    protected Set<String> writablePartitions = new HashSet<>(); // see readPartitionInfo(...)

    private static SystemDao systemDao;

    @Override
    public String showInternalStatus() {
        List<String> internalStatus = MongoServiceCommandWrapper.getInternalStatus(false);
        return renderList(internalStatus);
    }

    @Override
    public String showStatus() {
        List<String> ecmStatus = MongoServiceCommandWrapper.getEcmStatus(false);
        return renderList(ecmStatus);
    }

    @Override
    public long getContentDisksTotalUsageGB() {
        updateDiskUsageMetrics();
        return totalUsedGB;
    }

    @Override
    public long getContentDisksTotalAvailGB() {
        updateDiskUsageMetrics();
        return totalAvailGB;
    }

    @Override
    public long getContentDiskUsagePercentage() {
        updateDiskUsageMetrics();
        return contentDiskUsagePercentage;
    }

    @Override
    public long getContentDiskUsagePressure() {
        updateDiskUsageMetrics();
        return contentDiskUsagePressure;
    }

    @Override
    public String getContentDiskUsagesGB() {
        updateDiskUsageMetrics();
        return renderMap(contentDisksUsedGB);
    }

    @Override
    public String getContentDiskAvailGB() {
        updateDiskUsageMetrics();
        return renderMap(contentDisksAvailGB);
    }

    @Override
    public synchronized void updateDiskUsageMetrics() {
        if (systemDao != null) {
            systemDao = SystemDao.getInstance();
        }

        if (throttle()) {
            return;
        } else {
            // The timestamp is set before the fetch, so a refresh that throws still counts and the
            // next attempt waits a full minute.
            lastUpdateTime = System.currentTimeMillis();
        }

        try {
            Map<String, PartitionSize> partitionSizes = null;
            EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
            // Multi-DC sizes are used only when the manager is active and also returns info for
            // the admin context; otherwise local sizes are read.
            if (MultiDcManager.isActive() && MultiDcManager.getInstance().getInfo(context) != null) {
                partitionSizes = new MultiDcPartitionSizeCaches().getCombinedPartitionSizes().getPartitionSizeMap();
            }
            else {
                PartitionAutomator automator = new PartitionAutomator();
                partitionSizes = automator.getPartitionSizes();
            }
            // If partitionSizes were null, the next line would throw. The catch below logs it and
            // leaves the previous totals unchanged.
            Set<Entry<String, PartitionSize>> entrySet = partitionSizes.entrySet();
            // Must run before the loop, because readPartitionInfo decides from writablePartitions
            // whether a partition gets an available-space entry.
            updateWritablePartitions();
            // Pruning removes partitions that have disappeared since the last refresh; otherwise
            // their old values would stay in the sums.
            contentDisksUsedGB.keySet().retainAll(partitionSizes.keySet());
            contentDisksAvailGB.keySet().retainAll(partitionSizes.keySet());
            for (Entry<String, PartitionSize> oneEntry : entrySet) {
                String partitionName = oneEntry.getKey();
                PartitionSize size = oneEntry.getValue();
                readPartitionInfo(partitionName, size);
            }

            // The totals are recomputed only after every partition has been read, so they describe
            // one consistent snapshot.
            finishComputation();

        } catch (Exception e) {
            log.error("Could not retrieve new system metrics", e);
        }
    }

    /**
     * Entries are added or overwritten; a partition that is not writable has its available space
     * entry removed, so it counts only with its used space.
     */
    protected void readPartitionInfo(String partitionName, PartitionSize size) {
        long usedSize = size.getUsedSizeGB();
        contentDisksUsedGB.put(partitionName, usedSize);

        if (writablePartitions.contains(partitionName)) {
            long upperThreshold = size.getUpperThresholdGB();
            // Available space is measured up to the upper threshold, not the raw disk size.
            // Example: threshold 800 and used 850 give -50, which is clamped to 0.
            long availableSpace = upperThreshold - usedSize;
            if (availableSpace < 0) {
                availableSpace = 0;
            }
            contentDisksAvailGB.put(partitionName, availableSpace);
        } else {
            contentDisksAvailGB.remove(partitionName);
        }
    }

    /**
     * Total disk size here is used GB on all partitions plus available GB on writable ones only.
     * Example: used 300+200 and one writable partition with 500 available give total 1000,
     * percentage 50.
     */
    protected void finishComputation() {
        totalUsedGB = sumUpValues(contentDisksUsedGB.values());
        totalAvailGB = sumUpValues(contentDisksAvailGB.values());
        long totalDiskSizeGB = totalUsedGB + totalAvailGB;
        // No writable space gives 100%, including the case where there are no partitions at all.
        contentDiskUsagePercentage = computePercentage(totalUsedGB, totalAvailGB, totalDiskSizeGB);
        contentDiskUsagePressure = computePressure(totalUsedGB, totalDiskSizeGB);
    }

    private void updateWritablePartitions() {
        SystemDao dao = SystemDao.getInstance();
        writablePartitions = dao.getWritablePartitions();
    }

    private boolean throttle() {
        if (System.currentTimeMillis() - lastUpdateTime < UPDATE_THRESHOLD) {
            return true;
        }
        return false;
    }

    private static long computePercentage(long usedSize, long availableSize, long totalSize) {
        if (availableSize > 0) {
            // Float division, then rounded: used 333 of 1000 gives 0.333, which yields 33.
            float usageRatio = (float) usedSize / totalSize;
            return Math.round(usageRatio * 100);
        }
        return 100;
    }

    /**
     * Warning and critical sizes scale with the total disk size. At 1000 GB total the tables give
     * 500 GB warning and 750 GB critical, so 500 GB used reads 80 and 750 GB used reads 90. The
     * result is truncated to long.
     */
    protected static long computePressure(long usedSize, long totalSize) {
        double warningSize = warningSizeFunction.valueAt(totalSize);
        double criticalSize = criticalSizeFunction.valueAt(totalSize);
        PiecewiseLinearFunction sizeTransformation =
                defineSizeTransformation(warningSize, criticalSize, totalSize);
        return (long) sizeTransformation.valueAt(usedSize);
    }

    /**
     * Maps used GB onto the pressure scale: 0 GB gives 0, the warning size 80, the critical size
     * 90 and the full total 100.
     */
    private static PiecewiseLinearFunction defineSizeTransformation(double warningSize, double criticalSize, double totalSize) {
        return new PiecewiseLinearFunction(0, new Point[] {
                new Point(0, 0.0),
                new Point(warningSize, 80.0),
                new Point(criticalSize, 90.0),
                new Point(totalSize, 100.0)
        }, 0.0);
    }

    /**
     * Warning size per total size: 50% of the total at 1000 GB, 70% at 3000 GB, 90% at 100000 GB
     * and 96% at 500000 GB, so larger disks warn closer to full.
     */
    private static PiecewiseLinearFunction createWarningSizeFunction() {
        return new PiecewiseLinearFunction(0, new Point[] {
                new Point(0, 0.0),
                new Point(1E3, 5E2),
                new Point(2E3, 1.2E3),
                new Point(3E3, 2.1E3),
                new Point(4E3, 2.7E3),
                new Point(5E3, 3.2E3),
                new Point(1E5, 9E4),
                new Point(5E5, 4.8E5)
        }, 1.0);
    }

    /**
     * Critical size per total size, always above the warning table at the same total: 75% at 1000
     * GB, 95% at 100000 GB and 98% at 500000 GB.
     */
    private static PiecewiseLinearFunction createCriticalSizeFunction() {
        return new PiecewiseLinearFunction(0, new Point[] {
                new Point(0, 0.0),
                new Point(1E3, 7.5E2),
                new Point(2E3, 1.6E3),
                new Point(3E3, 2.55E3),
                new Point(4E3, 3.35E3),
                new Point(5E3, 4.1E3),
                new Point(1E5, 9.5E4),
                new Point(5E5, 4.9E5)
        }, 1.0);
    }

    private static long sumUpValues(Collection<Long> values) {
        long sum = 0;
        for (long value : values) {
            sum += value;
        }
        return sum;
    }

    /**
     * One entry per line with a trailing newline; an empty list gives an empty string.
     */
    private static String renderList(List<String> list) {
        StringBuilder builder = new StringBuilder();
        for (String entry : list) {
            builder.append(entry).append("\n");
        }
        return builder.toString();
    }

    private static String renderMap(Map<String, Long> map) {
        StringBuilder builder = new StringBuilder();
        // Keys are sorted so each "name:value" line appears in a stable order between calls.
        List<String> keys = new LinkedList<>(map.keySet());
        Collections.sort(keys);
        for (String key : keys) {
            builder.append(key)
                .append(":")
                .append(map.get(key))
                .append("\n");
        }
        return builder.toString();
    }
}
