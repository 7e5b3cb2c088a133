/*
 * Background synchronizer that refreshes this server's main-server record through
 * MongoDbMainServerHelper every 10 seconds, with no wait before the first run. Other synchronizers
 * take a reference to it and call isMainServer or the throwing guards before doing
 * main-server-only work. runOnce records the start time, runs execute and reports success or
 * failure through adaptStatData. A RuntimeException is rethrown to runLoop after being counted.
 * startTime is taken at construction and gives the running duration.
 */
package com.sap.ecm.gateway.mongo.accessors;

import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Synchronizer;
import com.sap.ecm.gateway.mongo.db.MongoDbMainServerHelper;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;

public class MainServerSynchronizer extends Synchronizer {

    private static Logger logger = Logger.getLogger(MainServerSynchronizer.class);

    private static final long SLEEP_DURATION = 10000; // 10s

    /**
     * Set once in the constructor. getEcmServerRunningDuration measures the elapsed milliseconds
     * from this value.
     */
    private long startTime = 0;

    public MainServerSynchronizer() {
        super("EcmMainServerSynchronizer");
        startTime  = System.currentTimeMillis();
    }

    @Override
    public void run() {
        String method = "MainServerSynchronizer.run()";
        long sleepDuration = SLEEP_DURATION;
        boolean sleepBeforeFirstRun = false;
        runLoop(method, sleepDuration, sleepBeforeFirstRun);
    }

    @Override
    public long runOnce(){
        try{
            setStartTime();
            execute();
            adaptStatData(false);
            return -1;

        }catch (RuntimeException e) {
            // Counts the run as failed before rethrowing, so the statistics match what runLoop
            // sees.
            adaptStatData(true);
            throw e;
        }
    }

    public void execute() {
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        MongoDbMainServerHelper.update(context);
    }

    public boolean isMainServer () {
        return MongoDbMainServerHelper.isMainServer();
    }

    /**
     * Returns at once in test mode. Otherwise it throws CmisRuntimeException when this server is
     * not the main server.
     */
    public void throwExceptionIfNoMainServer() {
        if (EcmConfig.runsInTestMode()) {
            return;
        }
        if (!isMainServer()) {
            throw new CmisRuntimeException("Server is no main server anymore");

        }
    }

    /**
     * Inverse guard: throws when this server is the main server. It is also skipped in test mode.
     */
    public void throwExceptionIfMainServer() {
        if (EcmConfig.runsInTestMode()) {
            return;
        }
        if (isMainServer()) {
            throw new CmisRuntimeException("Server is no main server anymore");
        }
    }
    
    public long getEcmServerRunningDuration()
    {
    	return System.currentTimeMillis() - startTime;
    }

    /**
     * Returns false only when this server is main and test mode is off. For example, a main server
     * in test mode yields true, and a non-main server always yields true.
     */
    public boolean notIsMainServerOrRunsInTestMode() {
        if (isMainServer() && !EcmConfig.runsInTestMode()) {
            return false;
        }else {
            return true;
        }

    }

}
