/*
 * Runs as a periodic background job that resumes a disaster-recovery takeover left unfinished on
 * this landscape. run hands runLoop a fixed interval with no sleep before the first pass. Each
 * runOnce does nothing on a Cloud Foundry runtime. Otherwise, on the recovery server, it first
 * re-initialises the landscape indicator, then checks for a stored takeover state. If a state
 * exists it takes a task block, re-reads the state under that block, runs doTakeover and releases
 * the block in a finally, and each pass's outcome is fed to adaptStatData.
 */
package com.sap.ecm.gateway.dr;

import com.sap.ecm.gateway.commons.mongo.MongoDbTaskBlockingManager;
import com.sap.ecm.gateway.commons.mongo.TaskBlock;
import com.sap.ecm.gateway.commons.mongobasic.ConstDbsAndCollections;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Synchronizer;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.mongo.db.MainServerInfoContext;

import org.apache.log4j.Logger;

/**
 * Continue running on takeover landscape if there happend some failures in between.
 */
public class DisasterRecoveryTakeoverSynchronizer extends Synchronizer {

	private static Logger logger = Logger.getLogger(DisasterRecoveryTakeoverSynchronizer.class);

    public DisasterRecoveryTakeoverSynchronizer() {
		super("EcmDisasterRecoveryTakeoverSynchronizer");
	}

	@Override
	public void run() {
		String method = "EcmDisasterRecoveryTakeoverSynchronizer.run()";
		// 2 * 60 * 1000 = 120000, two minutes when counted in milliseconds.
		long sleepDuration = 2 * 60 * 1000;
		boolean sleepBeforeFirstRun = false;
		runLoop(method, sleepDuration, sleepBeforeFirstRun);
	}

	@Override
    public long runOnce() {
        try {
        	boolean failed = false;
        	setStartTime();
            if (!ConstDbsAndCollections.isCloudFoundryRuntime()) {
                failed = execute();
            }
            adaptStatData(failed);
            // Every normal pass returns -1; success or failure is reported only through
            // adaptStatData.
            return -1;
        } catch (RuntimeException e) {
            adaptStatData(true);
            throw e;
        }
    }

    static boolean execute() {
    	if (DisasterRecoveryLandscapeIndicator.isRecoveryServer()) {
    		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
    		DisasterRecoveryLandscapeIndicator.getInstance().init(true, context);
    	}
    	return continueFailedTakeover();
    }

	/**
	 * Returns true when the takeover attempt threw; the exception is logged and swallowed here, so
	 * runOnce's catch never sees it.
	 */
	private static boolean continueFailedTakeover() {
    	boolean failed = false;
		EcmContext context = null;
		try {
			context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
			context.getAdditionalContextInfo().setDisasterRecoveryTakeover(true);
			DisasterRecoveryTakeoverState disasterRecoveryTakeoverState = DisasterRecoveryTakeoverStateHelper.getState(context);
	    	if (disasterRecoveryTakeoverState != null) {
	    		TaskBlock block = DisasterRecoveryTakeoverManager.block("background_owner" + MainServerInfoContext.getInstance().getServerIdentifier(), context);
				try {
			    	// The state is read again after the block is held, so a takeover that finished
			    	// while the block was being acquired is not started a second time.
			    	disasterRecoveryTakeoverState = DisasterRecoveryTakeoverStateHelper.getState(context);
			    	if (disasterRecoveryTakeoverState != null) {
			    		DisasterRecoveryTakeoverManager.doTakeover(block, null, context);
			    	}
				} finally {
					MongoDbTaskBlockingManager.unblock(block, context);
				}
	    	}
		} catch (Exception e) {
			Tracer.logError(logger, "DR background cleanup failed", e, null, null);
			failed = true;
		}
		return failed;
    }

}
