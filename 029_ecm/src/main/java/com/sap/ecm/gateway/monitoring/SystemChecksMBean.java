package com.sap.ecm.gateway.monitoring;

/**
 * Management interface; every getter triggers a throttled refresh before returning its value.
 */
public interface SystemChecksMBean {

    /**
     * Content disks total used size (GB).
     */
    long getContentDisksTotalUsageGB();

    /**
     * Content disks total available size (GB)
     * Only spaces on writable disks are counted.
     */
    long getContentDisksTotalAvailGB();

    /**
     * Content disk total usage (percentage).
     *
     * Contents used and total is summed up. The overall percentage of used content is computed
     * (partition total portion is the sum of its used and allocatable space).
     */
    long getContentDiskUsagePercentage();

    /**
     * Content disk usage pressure (0 to 100), rated against size dependent warning and critical levels.
     */
    long getContentDiskUsagePressure();

    /**
     * Content disks used size per partition (GB)
     */
    String getContentDiskUsagesGB();

    /**
     * Content disks available size per partition (GB).
     * Only spaces for writable disks are reported.
     */
    String getContentDiskAvailGB();

    /**
     * Updates the current disk usage metrics, at most once per minute.
     */
    void updateDiskUsageMetrics();

    /**
     * Shows static state information.
     */
    String showStatus();

    /**
     * Shows dynamic internal state information.
     */
    String showInternalStatus();

}
