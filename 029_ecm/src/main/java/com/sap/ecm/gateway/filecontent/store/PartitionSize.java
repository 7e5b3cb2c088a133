/*
 * Holds a partition's size figures in whole gigabytes and derives the upper and lower thresholds
 * that PartitionManager uses to switch it between read-write and no-write. The upper threshold is
 * 99% of the total clamped to 2000–4000 GB, and the lower one is 90% of the upper, leaving a band
 * where neither test fires.
 */
package com.sap.ecm.gateway.filecontent.store;

/**
 * Holds free/size information for a partition.
 */
public class PartitionSize {

    /**
     * Clamp bounds for the upper threshold. A 1000 GB total gives 990, raised to 2000, so usage
     * that stays within the total never exceeds it.
     */
    private static long LOWER_LIMIT_GB = 2000; // 2 TB
    private static long UPPER_LIMIT_GB = 4000; // 4 TB

    private String partitionNumber;
    private long totalSizeGB;
    private long usedSizeGB;
    private long availableSizeGB;
    private long upperThresholdGB;
    private long lowerThresholdGB;

    public PartitionSize(String partitionNumber, long totalSizeGB, long usedSizeGB, long availableSizeGB) {
        this.partitionNumber = partitionNumber;
        this.totalSizeGB = totalSizeGB;
        this.usedSizeGB = usedSizeGB;
        this.availableSizeGB = availableSizeGB;
        this.upperThresholdGB = computeUpperThreshold(this.totalSizeGB);
        this.lowerThresholdGB = computeLowerThreshold(this.upperThresholdGB);
    }

    /**
     * Leaves all sizes and thresholds at zero and the partition number null.
     */
    public PartitionSize() {
    }

    /**
     * Integer arithmetic truncates: 3000 GB gives 2970, and 10000 gives 9900, capped to 4000.
     */
    private static long computeUpperThreshold(long totalSizeGB) {
        long threshold = totalSizeGB * 99 / 100;
        threshold = Math.min(threshold, UPPER_LIMIT_GB);
        threshold = Math.max(threshold, LOWER_LIMIT_GB);
        return threshold;
    }

    /**
     * Truncates, e.g. 2970 gives 2673.
     */
    public static long computeLowerThreshold(long upperThreshold) {
        // lower threshold is 10% lower than upper threshold to avoid mode switching several
        // times in short order
        return upperThreshold * 9 / 10;
    }
    
    public String getPartition() {
        return partitionNumber;
    }

    public long getTotalSizeGB() {
        return totalSizeGB;
    }

    public long getUsedSizeGB() {
        return usedSizeGB;
    }

    public long getAvailableSizeGB() {
        return availableSizeGB;
    }
    
    public long getUpperThresholdGB() {
        return upperThresholdGB;
    }
    
    /**
     * Recomputes the lower threshold so the pair keeps its 90% relation.
     */
    public void setUpperThresholdGB(long upperThresholdGB) {
        this.upperThresholdGB = upperThresholdGB;
        this.lowerThresholdGB = computeLowerThreshold(this.upperThresholdGB);
    }
    
    public long getLowerThresholdGB() {
        return lowerThresholdGB;
    }

    public boolean isAboveUpperThreshold() {
        if (usedSizeGB > upperThresholdGB) {
            return true;
        }
        return false;
    }

    public boolean isBelowLowerThreshold() {
        if (usedSizeGB < lowerThresholdGB) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "PartitionSize [partitionNumber=" + partitionNumber + ", totalSizeGB=" + totalSizeGB
                + ", usedSizeGB=" + usedSizeGB + ", availableSizeGB=" + availableSizeGB + ", upperThresholdGB=" + upperThresholdGB + ", lowerThresholdGB=" + lowerThresholdGB + "]";
    }
}
