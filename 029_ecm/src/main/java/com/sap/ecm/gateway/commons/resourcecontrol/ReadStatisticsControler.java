/*
 * Adds up the bytes read per account over a time window. Once the window has run out, it turns the
 * window's totals into a ReadStatistics snapshot that callers get back until the next window
 * closes. addReads is the entry point, and it rolls the window over under one lock by calling
 * refreshReadStatistics. That method gets CPU usage and the per-account stream map, then asks
 * isOverUpperBelowLowerBorder to compare CPU and read throughput with the configured borders. All
 * window state is static, is shared by every caller and is guarded by syncObjectCurrentOps.
 */
package com.sap.ecm.gateway.commons.resourcecontrol;

import com.sap.ecm.gateway.commands.EcmCommandInterpreter;
import com.sap.ecm.gateway.mongo.accessors.CpuUsage;

import java.util.HashMap;
import java.util.HashSet;

import org.apache.chemistry.opencmis.commons.spi.Holder;

public class ReadStatisticsControler
{
    /**
     * Lock for every static window field below.
     */
    private static Object syncObjectCurrentOps = new Object();
    /**
     * Snapshot of the last finished window, handed out by addReads until the next rollover.
     */
    private static ReadStatistics readsBeforeStatistics = new ReadStatistics();
    /**
     * Start of the current window in milliseconds; 0 means no read has been recorded yet, so the
     * first call opens the window.
     */
    private static long startCurrentReads = 0;
    private static long allReadsCurrent = 0;
    /**
     * Largest total of any one account in the current window.
     */
    private static long maxReadsCurrent = 0;
    private static HashMap<String, Holder<Long>> readsCurrent = new HashMap<String, Holder<Long>>();

    /**
     * Returns the previous window's snapshot, which never includes this read. With a period of
     * 60000 and a start at 1000, a call at 61000 stays in the window (60000 is not greater than
     * 60000), while a call at 61001 rolls it over.
     */
    static ReadStatistics addReads(String account, long length, boolean isSimluation, EcmCommandInterpreter intr)
    {
        ReadStatistics result = null;
        synchronized (syncObjectCurrentOps) {
            long currentTime = System.currentTimeMillis();
            if (startCurrentReads == 0) {
                startCurrentReads = currentTime;
            }
            else if (currentTime - startCurrentReads > ReadContentParameter.getReadStatisticsPeriodMillis()) {
                // The snapshot must be built before the counters are reset, because
                // refreshReadStatistics reads them.
                readsBeforeStatistics = refreshReadStatistics(currentTime, isSimluation, intr);
                startCurrentReads = currentTime;
                // The previous map went into the snapshot's constructor, so a new map is made here
                // instead of clearing that one.
                readsCurrent = new HashMap<String, Holder<Long>>();
                allReadsCurrent = 0;
                maxReadsCurrent = 0;
            }
            allReadsCurrent += length;
            Holder<Long> holder = readsCurrent.get(account);
            if (holder == null) {
                readsCurrent.put(account, new Holder<Long>(length));
                if (length > maxReadsCurrent) {
                    maxReadsCurrent = length;
                }
            }
            else {
                // The Holder is changed in place, so the map needs no new put.
                long newLength = holder.getValue() + length;
                holder.setValue(newLength);
                if (newLength > maxReadsCurrent) {
                    maxReadsCurrent = newLength;
                }
            }
            result = readsBeforeStatistics;
        }
        return result;
    }

    /**
     * Builds the snapshot for the window from startCurrentReads to currentTime and passes half the
     * period to CpuUsageConnector. borderData stays null unless duration, median CPU and CPU count
     * are all positive. getAccountIdsMap swaps in an empty map, so each snapshot gets the streams
     * registered since the last refresh.
     */
    private static ReadStatistics refreshReadStatistics(long currentTime, boolean isSimluation, EcmCommandInterpreter intr)
    {
        long duration = currentTime - startCurrentReads;
        CpuUsage usage = CpuUsageConnector.getCpuUsage(ReadContentParameter.getReadStatisticsPeriodMillis()/2, allReadsCurrent, duration, isSimluation);
        long numOfCpus = usage.getNumOfCpus();
        long cpuUsage = usage.getCpuUsage();
        long cpuUsageMedian = usage.getCpuUsageMedian();
        ReadStatistics.BorderData borderData;
        if (duration > 0 && cpuUsageMedian > 0 && numOfCpus > 0) {
            borderData = isOverUpperBelowLowerBorder(allReadsCurrent, duration, cpuUsageMedian, numOfCpus);
        }
        else {
            borderData = null;
        }
        HashMap<String, HashSet<String>> accountIdsMap = ResourceControlInputStream.getAccountIdsMap();

        return new ReadStatistics(startCurrentReads, currentTime, allReadsCurrent, maxReadsCurrent, readsCurrent, cpuUsage, cpuUsageMedian, numOfCpus, borderData, accountIdsMap, intr);
    }

    /**
     * Everything is scaled by 100 to keep the percentages in integer arithmetic. With 4 CPUs, a
     * per-core border of 20 and an adapt value of 10, the border is 80: CPU over 88 counts as over
     * and below 72 as below. The result is TRUE if CPU is over and reads are not below the reduced
     * read border. It is FALSE if CPU is over with low reads, CPU is below, or reads are below. It
     * is null otherwise.
     */
    private static ReadStatistics.BorderData isOverUpperBelowLowerBorder(long allReadsCurrent, long readDurationInMillis, long cpuUsage, long numOfCpus)
    {
        long hundredCpuUsage = 100 * cpuUsage;
        long cpuUsageBorder = numOfCpus * ReadContentParameter.getCpuUsageBorderPerCore();
        boolean isOverCpuBorder = hundredCpuUsage > cpuUsageBorder * (100 + ReadContentParameter.getAdaptCpuBorderPercentage());
        boolean isBelowCpuBorder = hundredCpuUsage < cpuUsageBorder * (100 - ReadContentParameter.getAdaptCpuBorderPercentage());
        long hundredAllCurrentReads = 100 * allReadsCurrent;
        long readBorder = numOfCpus * ReadContentParameter.getReadBytesPerMilliForOnePercentCpuUsage() * ReadContentParameter.getCpuUsageBorderPerCore();
        // The read border is bytes per millisecond at the border CPU, reduced by the configured
        // percentage and multiplied by the window duration.
        long reducedReadBorder = readBorder * (100 - ReadContentParameter.getReduceReadBorderPercentage()) * readDurationInMillis;
        boolean isBelowReadBorder = hundredAllCurrentReads < reducedReadBorder;
        Boolean result = null;
        if (isOverCpuBorder && !isBelowReadBorder) {
            result = Boolean.TRUE;
        }
        else if (isOverCpuBorder || isBelowCpuBorder || isBelowReadBorder) {
            result = Boolean.FALSE;
        }
        else {
            result = null;
        }
        return new ReadStatistics.BorderData(result, isOverCpuBorder, isBelowCpuBorder, isBelowReadBorder);
    }

}
