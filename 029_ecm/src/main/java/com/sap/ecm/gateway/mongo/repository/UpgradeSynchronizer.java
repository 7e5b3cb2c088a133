/*
 * Runs a periodic archive link upgrade as a named background synchronizer, and only does the work
 * while this node is the main server. run() picks the pause between passes and hands it to the
 * inherited runLoop. Each runOnce records a start time, calls upgrade when allowed, and reports
 * success or failure through adaptStatData. Before every upgrade, testWriteToMajority writes a
 * test config entry twice, once with write-to-majority and once without, at most once per hour.
 * The hourly timestamp and the running duration sums are static, so every instance in the process
 * shares them.
 */
package com.sap.ecm.gateway.mongo.repository;

import com.sap.ecm.gateway.api.wrapper.ArchiveLinkUpgrader;
import com.sap.ecm.gateway.commons.mongo.InternalConfigEntry;
import com.sap.ecm.gateway.commons.mongo.MongoDbInternalConfigHelper;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Synchronizer;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.mongo.accessors.MainServerSynchronizer;

import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;

public class UpgradeSynchronizer extends Synchronizer
{

    private static Logger logger = Logger.getLogger(UpgradeSynchronizer.class);

    /**
     * Static flag that only setDoNotRunForTest sets and nothing resets; once it is set, runOnce
     * skips the upgrade for every instance in the process.
     */
    private static boolean doNotRunForTest = false;

    /**
     * 1000*60*5 = 300000 ms, so passes are five minutes apart unless test mode shortens the pause.
     */
    private static final long SLEEP_DURATION = 1000*60*5;
    
    /**
     * Decides in runOnce whether this node may upgrade, and is also handed to
     * ArchiveLinkUpgrader.upgradeLoop.
     */
    private MainServerSynchronizer mainServerSynchonizer;

    public UpgradeSynchronizer(MainServerSynchronizer mainServerSynchonizer)
    {
        super("EcmUpgradeSynchronizer");
        this.mainServerSynchonizer = mainServerSynchonizer;
    }
    
    /**
     * Builds its own MainServerSynchronizer when none is injected.
     */
    public UpgradeSynchronizer()
    {
        super("EcmUpgradeSynchronizer");
        this.mainServerSynchonizer = new MainServerSynchronizer();
    }
    
    /**
     * See interface
     */
    @Override
    public void run()
    {

        String method = "UpgradeSynchronizer.run()";

        long sleepDuration = SLEEP_DURATION;
        // When the test-mode string is configured, passes come 1000 ms apart instead of 300000 ms.
        if (EcmConfig.containsGeneralString("archiveLinkUpgradeTestMode:enabled"))
        {
            sleepDuration = 1000;
        }

        // Passed to runLoop as its sleepBeforeFirstRun argument.
        boolean sleepBeforeFirstRun = false;

        runLoop(method, sleepDuration, sleepBeforeFirstRun);

    }

    /**
     * See Synchronizer interface.
     */
    @Override
    public long runOnce()
    {

        // Stays false when the pass is skipped, because of the test flag or because this node is
        // not the main server, so a skipped pass is reported to the stats as successful.
        boolean failed = false;
        try
        {
            // perf monitoring of synch loop
            setStartTime();

            // run loop
            if (!doNotRunForTest && mainServerSynchonizer.isMainServer())
            {
                failed = upgrade();
            }

            adaptStatData(failed);

            // Every pass that ends normally returns -1.
            return -1L;

        }
        catch (RuntimeException e)
        {
            // A runtime exception is counted as a failure in the stats before it is rethrown, so
            // the failure is recorded even though the pass ends abnormally.
            adaptStatData(true);
            throw e;
        }
    }

    private boolean upgrade()
    {
        // Runs before the upgrade on every call, but it catches its own exceptions, so a failing
        // test write never stops the upgrade.
        testWriteToMajority();

        boolean failed = false;
        try
        {
            boolean tmpFailed = ArchiveLinkUpgrader.upgradeLoop(mainServerSynchonizer);
            if (tmpFailed)
            {
                failed = true;
            }
        }
        catch (RuntimeException e)
        {
            // A runtime exception from the upgrade loop is logged and turned into a failed result
            // instead of leaving this method, so runOnce sees it as an ordinary failure.
            Tracer.logError(logger, e.getMessage(), e, null, null);
            failed = true;
        }
        return failed;
    }

    /**
     * Millisecond time of the last test write. It starts at 0, so the first call in a process
     * passes the one-hour check.
     */
    public static long lastWriteToMajority = 0;
    private static Random random = new Random(System.currentTimeMillis());

    /**
     * Returns the duration of the second of its two updates, or null when the write is skipped or
     * throws.
     */
    public static Long testWriteToMajority()
    {
        Long duration = null;
        try
        {

            // Runs only when the stop flag is not configured and more than 1000*60*60 = 3600000 ms
            // (one hour) have passed. The timestamp is set before any database call, so a write
            // that fails still waits a full hour before the next attempt.
            if (EcmConfig.containsNotGeneralString("testWriteToMajorityStop:enabled")
                    && System.currentTimeMillis() - lastWriteToMajority > 1000 * 60 * 60)
            {
                lastWriteToMajority = System.currentTimeMillis();
                final EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
                List<InternalConfigEntry> entries = MongoDbInternalConfigHelper.getEntries(
                        "n_write_to_majority",
                        "k_write_to_majority",
                        "test", context);
                InternalConfigEntry entry = null;
                // Creates and inserts the test entry on the first use and reuses the first stored
                // entry after that, so repeated calls update one record rather than adding more.
                if (entries.isEmpty())
                {
                    entry = new InternalConfigEntry("n_write_to_majority",
                            "k_write_to_majority",
                            "test");
                    MongoDbInternalConfigHelper.insert(entry, context);
                }
                else
                {
                    entry = entries.get(0);
                }

                // Randomizes which mode runs first, so neither mode always pays for being first.
                // For example, if nextBoolean gives false, the entry is written without majority
                // and then with majority, and the returned duration is the majority write.
                boolean writeToMajority = random.nextBoolean();
                duration = updateEntry(entry, writeToMajority, context);
                duration = updateEntry(entry, !writeToMajority, context);
            }
            return duration;
        }
        catch (Exception e)
        {
            Tracer.logWarning(logger, "Problem writing to majority: " + e.getMessage(), null);
        }
        return null;

    }

    /**
     * Running totals in milliseconds for each write mode over the life of the process; they only
     * grow and are printed with each timing.
     */
    private static long sumMajority = 0;
    private static long sumNotMajority = 0;

    /**
     * Times one update with the wall clock, adds the elapsed milliseconds to the sum for that
     * mode, and logs both at warning level.
     */
    private static Long updateEntry(InternalConfigEntry entry, boolean writeToMajority, final EcmContext context)
    {
        long startTime = System.currentTimeMillis();
        MongoDbInternalConfigHelper.update(entry, writeToMajority, context);
        Long duration = System.currentTimeMillis() - startTime;
        if (writeToMajority)
        {
            sumMajority += duration;
            Tracer.logWarning(logger, "Write to majority=" + writeToMajority + " - duration=" + duration + " - sum: " + sumMajority, null);
        }
        else
        {
            sumNotMajority += duration;
            Tracer.logWarning(logger, "Write to majority=" + writeToMajority + " - duration=" + duration + " - sum: " + sumNotMajority, null);
        }
        return duration;
    }

    @Override
    protected String getStatusOfSubclass()
    {
        // No status beyond what the base class reports.
        return "";
    }

    public static void setDoNotRunForTest()
    {
        doNotRunForTest = true;
    }

}
