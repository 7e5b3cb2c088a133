/*
 * Static entry points for disaster recovery administration, built on the singleton indicator and
 * an admin context with master counter. Starting and stopping both run while the system is blocked
 * through SystemDao, and the block is always released in finally. Start rejects a second start,
 * activates the store and its partitions on the target, then records the recovery info locally.
 * Stop clears all active tenant repo entries before removing that info.
 */
package com.sap.ecm.gateway.dr;

import com.sap.ecm.gateway.commons.mongo.InternalConfigEntry;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.mongo.repository.SystemDao;

import java.util.Collections;
import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;

public class DisasterRecoveryManager {

	public static void initIsRecoveryLandscape() {
		// Passes false, so this start-up path never resets the MongoDB clients.
		DisasterRecoveryLandscapeIndicator.getInstance().init(false, EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter());
	}
	
	public static String getApplicationUrl() {
		return DisasterRecoveryLandscapeIndicator.getInstance().getApplicationUrl();
	}
	
	public static String getHost() {
		return DisasterRecoveryLandscapeIndicator.getInstance().getHost();
	}
	
	public static InternalConfigEntry getStoredLandscapeEntry() {
		return DisasterRecoveryLandscapeIndicator.getInstance().getStoredLandscapeEntry(EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter());
	}

    public static void startDisasterRecovery(String targetSystemUrl, String proxyHost, String proxyPort, boolean force) {
        EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
        // The returned token is needed to release the block again.
        String changeToken = SystemDao.getInstance().block(context);
        try {
            if (isDisasterRecoveryStarted()) {
                throw new CmisInvalidArgumentException("DR already started");
            }
            String sourceLandscapeMongoUser = EcmConfig.getPropertyFromConfig("ECM_MONGODB_USER");

            // The remote activation runs before the info is saved locally, so if it throws, no
            // info is written and isDisasterRecoveryStarted stays false.
            DisasterRecoveryRemoteCallsHandler.startDisasterRecovery(targetSystemUrl, proxyHost, proxyPort,
                    force, sourceLandscapeMongoUser);

            DisasterRecoveryInfoHelper.startDisasterRecovery(targetSystemUrl, proxyHost, proxyPort,
                    sourceLandscapeMongoUser, context);
        } finally {
            SystemDao.getInstance().unblock(changeToken, context);
        }
    }

	public static void stopDisasterRecovery(EcmContext context, long time) {
		long currentTime = System.currentTimeMillis();
		// 300000 ms is five minutes. The given time must lie within five minutes either side of
		// now. Example: now 1,000,000 accepts 700,000 to 1,300,000, and the error message shows
		// the current time to use.
		long border = 300000L;
		if (time < currentTime - border || time > currentTime + border) {
			throw new CmisInvalidArgumentException("time provided out of scope please use " + currentTime);
		}
		String changeToken = SystemDao.getInstance().block(context);
		try {
			List<DisasterRecoveryTenantRepoInfo> activeTenantRepos = DisasterRecoveryTenantRepoManager.getActiveTenantRepos(null, null, null, context);
			// Repeats clear until no active entries remain, renewing the block with the same token
			// after each round.
			while (!activeTenantRepos.isEmpty()) {
				DisasterRecoveryTenantRepoManager.clear(context);
				activeTenantRepos = DisasterRecoveryTenantRepoManager.getActiveTenantRepos(null, null, null, context);
				SystemDao.getInstance().reblock(changeToken, context);
			}
			DisasterRecoveryInfoHelper.stopDisasterRecovery(context);
		} finally {
			SystemDao.getInstance().unblock(changeToken, context);
		}
	}
	
	public static boolean isDisasterRecoveryStarted() {
		// Started means that a recovery info record exists.
		if (getDisasterRecoveryInfo() != null) {
			return true;
		}
		return false;
	}
	
	public static DisasterRecoveryInfo getDisasterRecoveryInfo() {
		return DisasterRecoveryInfoHelper.getDisasterRecoveryInfo();
	}
	
	public static void activatePartition(String partition) {
	    DisasterRecoveryInfo disasterRecoveryInfo = getDisasterRecoveryInfo();
	    if (disasterRecoveryInfo == null) {
	    	throw new CmisInvalidArgumentException("Disaster recovery is not started");
	    }
	    
	    // Wraps the single partition in an immutable one-element list for the bulk call.
	    List<String> partitionList = Collections.singletonList(partition);
	    DisasterRecoveryRemoteCallsHandler.activatePartitions(disasterRecoveryInfo, partitionList);
	}
	
}
