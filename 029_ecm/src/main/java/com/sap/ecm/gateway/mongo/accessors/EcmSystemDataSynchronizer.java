/*
 * Samples machine CPU data in a background loop and publishes it to readers in the same JVM. run
 * starts the inherited runLoop with SLEEP_DURATION and no initial sleep. Each runOnce collects
 * data through execute unless the system runs locally or on Cloud Foundry, then reports success or
 * failure through adaptStatData. execute keeps the latest five usage samples, takes their median,
 * and publishes count, usage, median and timestamp together under the syncUsage lock. getCpuUsage
 * reads those values under the same lock and returns -1 for all three once the last update is
 * older than the caller allows.
 */
package com.sap.ecm.gateway.mongo.accessors;

import com.sap.ecm.gateway.commons.mongobasic.ConstDbsAndCollections;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.util.EcmUtilsCommands;
import com.sap.ecm.gateway.commons.util.Synchronizer;
import com.sap.ecm.gateway.commons.util.TenantApiHelper;

import java.util.Collections;
import java.util.LinkedList;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

public class EcmSystemDataSynchronizer extends Synchronizer
{

    private static Logger logger = Logger.getLogger(EcmSystemDataSynchronizer.class);
    
    private final static long SLEEP_DURATION = 5000;

    private static Object syncUsage = new Object();
    private static Long numOfCpus = -1L;
    private static Long cpuUsage = -1L;
    /**
     * Unlike the published values, this history belongs to each instance, so separate instances
     * build their own median window while writing the same static fields.
     */
    private LinkedList<Long> cpuUsageHistory = new LinkedList<Long>();
    private static Long cpuUsageMedian = -1L;
    /**
     * Starts at 0, so until execute first succeeds, getCpuUsage measures from the epoch and
     * returns -1 values for any allowedDelay shorter than the current time.
     */
    private static long lastCpuUpdate = 0;

    /**
     * Each instance gets a fresh ObjectId string.
     */
    protected String serverIdentifier = ObjectId.get().toString();

    public EcmSystemDataSynchronizer()
    {
        super("EcmSystemDateSynchronizer");
    }

    @Override
    public void run()
    {
        final String method = "EcmSystemDateSynchronizer.run()";
        final long sleepDuration = EcmSystemDataSynchronizer.SLEEP_DURATION;
        final boolean sleepBeforeFirstRun = false;
        runLoop(method, sleepDuration, sleepBeforeFirstRun);
    }

    @Override
    public long runOnce()
    {
        try
        {
            setStartTime();
            if (EcmConfig.runsLocal() || ConstDbsAndCollections.isCloudFoundryRuntime())
            {
                // no CPU data is collected locally or on Cloud Foundry
            }
            else
            {
                execute();
            }

            adaptStatData(false);
        } catch (RuntimeException e)
        {
            // A failure is recorded with adaptStatData(true) and rethrown, so the success call
            // above is skipped.
            adaptStatData(true);
            throw e;
        }
        return -1;
    }

    private void execute()
    {
        try
        {
            long tmpLastCpuUpdate = System.currentTimeMillis();
            long tmpNumberOfCpus = EcmUtilsCommands.getNumOfCpus();
            final long tmpCpuUsage;
            if (TenantApiHelper.isOSGi)
            {
                tmpCpuUsage = EcmUtilsCommands.getCpuUsageOfProcess("javaljs");
            } else
            {
                tmpCpuUsage = EcmUtilsCommands.getCpuUsageOfProcess("java", "ljs");
            }
            cpuUsageHistory.addLast(tmpCpuUsage);
            // Caps the window at the five newest samples, oldest removed first.
            while (cpuUsageHistory.size() > 5)
            {
                cpuUsageHistory.removeFirst();
            }
            LinkedList<Long> tmpHistory = new LinkedList<Long>(cpuUsageHistory);
            Collections.sort(tmpHistory);
            // With fewer than three samples, the newest reading stands in for the median;
            // otherwise the middle of the sorted copy is taken. For example, samples 30, 10, 50,
            // 20 sort to 10, 20, 30, 50, and index 4/2=2 gives 30.
            long tmpMedian = tmpCpuUsage;
            if (tmpHistory.size() > 2)
            {
                tmpMedian = tmpHistory.get(tmpHistory.size() / 2);
            }
            // All four values are computed before the lock and then written together, so
            // getCpuUsage never mixes a count, usage or median from different samples.
            synchronized (syncUsage)
            {
                EcmSystemDataSynchronizer.numOfCpus = tmpNumberOfCpus;
                cpuUsage = tmpCpuUsage;
                lastCpuUpdate = tmpLastCpuUpdate;
                cpuUsageMedian = tmpMedian;
            }
        }
        catch (Exception e)
        {
            // Any exception from the command helpers is wrapped as a RuntimeException, so
            // runOnce's handler records and rethrows it.
            throw new CmisRuntimeException(e.getMessage(), e);
        }
    }

    public static CpuUsage getCpuUsage(long allowedDelay)
    {
        long currentTime = System.currentTimeMillis();
        synchronized (syncUsage)
        {
            // Example: with allowedDelay 10000, an update 4000 earlier returns the stored values,
            // while one 12000 earlier returns -1 for all three.
            if (currentTime - lastCpuUpdate < allowedDelay)
            {
                CpuUsage usage = new CpuUsage(numOfCpus, cpuUsage, cpuUsageMedian);
                return usage;
            } else
            {
                CpuUsage usage = new CpuUsage(-1L, -1L, -1L);
                return usage;
            }
        }
    }
}
