/*
 * Every minute, starting immediately, runs resource checks unless the server runs locally or on
 * the Cloud Foundry runtime. The checks are virus scanner failure and CPU usage, then the multi-DC
 * partition size cache update, then a partition size check. The partition size check and mode
 * adjustment run only on the main server, only when the general config flag is present, and at
 * most every six hours. Each step runs in its own try block, so a failure in one is logged and the
 * later ones still run. execute returns true if any step failed, and runOnce passes that to
 * adaptStatData.
 */
package com.sap.ecm.gateway.mongo.accessors;

import com.sap.ecm.gateway.commons.mongobasic.ConstDbsAndCollections;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.resourcecontrol.EcmResourceControlVirusScanner;
import com.sap.ecm.gateway.commons.resourcecontrol.PartitionAutomator;
import com.sap.ecm.gateway.commons.util.Synchronizer;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.multidc.MultiDcPartitionSizeCaches;

import org.apache.log4j.Logger;

public class ResourceControlSynchronizer extends Synchronizer {

    private static Logger logger = Logger.getLogger(ResourceControlSynchronizer.class);
    private static final long ONE_MINUTE = 60000;
    private MainServerSynchronizer mainServerSynchonizer;
    /**
     * Zero means the first eligible volume check runs on the first pass.
     */
    private long lastVolumeCheck = 0;
    /**
     * 6 * 3600 * 1000 = 21,600,000 ms.
     */
    private static long volumeCheckInterval = 21600000L; // 6 hours

    public ResourceControlSynchronizer(MainServerSynchronizer mainServerSynchonizer) {
        super("EcmResourceControlSynchronizer");
        this.mainServerSynchonizer = mainServerSynchonizer;
    }

    @Override
    public void run() {
        String method = "EcmResourceControlSynchronizer.run()";
        long sleepDuration = ONE_MINUTE;
        boolean sleepBeforeFirstRun = false;
        runLoop(method, sleepDuration, sleepBeforeFirstRun);
    }

    @Override
    public long runOnce(){
        try{
            boolean failed = false;
            setStartTime();
            // When the checks are skipped, failed stays false and the run counts as a success.
            if (!EcmConfig.runsLocal() && !ConstDbsAndCollections.isCloudFoundryRuntime()) {
                failed = execute();
            }
            adaptStatData(failed);
            return -1;

        }catch (RuntimeException e) {
            adaptStatData(true);
            throw e;
        }
    }

    public boolean execute() {
        boolean failed = false;
        try{
            // Each check receives its own current timestamp.
            EcmResourceControlVirusScanner.checkVirusScannerFailure(System.currentTimeMillis());
            EcmResourceControlVirusScanner.checkCpuUsage(System.currentTimeMillis());
        }catch(RuntimeException e){
            Tracer.logError(logger, "ResourceControlSynchronizer check virus scanner failed: " + e.getMessage(), e, null, null);
            failed = true;
        }
        try{
            boolean tmpFailed = MultiDcPartitionSizeCaches.update();
            // The non-short-circuit OR keeps any earlier failure. For example, if the virus check
            // failed (true) and update returns false, failed stays true.
            failed = tmpFailed | failed;

        }catch(RuntimeException e){
            Tracer.logError(logger, "ResourceControlSynchronizer updating partition sizes failed: " + e.getMessage(), e, null, null);
            failed = true;
        }
        try{
            checkVolumesSize();
        }catch(RuntimeException e){
            Tracer.logError(logger, "ResourceControlSynchronizer check volumes size failed: " + e.getMessage(), e, null, null);
            failed = true;
        }
        return failed;
    }

    private void checkVolumesSize() {
        // All three conditions must hold. lastVolumeCheck is updated only after the adjustment
        // returns normally, so an exception leaves it unchanged and the check is tried again on
        // the next one-minute run.
        if (EcmConfig.containsGeneralString("checkPartitionSizeEnabled:enabled") &&
                mainServerSynchonizer.isMainServer() &&
                (System.currentTimeMillis() - lastVolumeCheck > volumeCheckInterval)) {
            PartitionAutomator.checkPartitionSizesAndAdjustPartitionModes(EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter());
            lastVolumeCheck = System.currentTimeMillis();
        }

    }

}
