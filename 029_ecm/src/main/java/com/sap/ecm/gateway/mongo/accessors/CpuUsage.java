/*
 * Immutable holder for CPU count, current usage and median usage as returned by
 * EcmSystemDataSynchronizer.getCpuUsage, where -1 in all three marks absent or stale data.
 */
package com.sap.ecm.gateway.mongo.accessors;

public class CpuUsage
{
    private Long numOfCpus;
    private Long cpuUsage;
    private Long cpuUsageMedian;

    public CpuUsage(Long numOfCpus, Long cpuUsage, Long cpuUsageMedian)
    {
        this.numOfCpus = numOfCpus;
        this.cpuUsage = cpuUsage;
        this.cpuUsageMedian = cpuUsageMedian;
    }

    public Long getNumOfCpus()
    {
        return numOfCpus;
    }

    public Long getCpuUsage()
    {
        return cpuUsage;
    }

    public Long getCpuUsageMedian()
    {
        return cpuUsageMedian;
    }
}
