/*
 * Removes expired change-log entries for a repository when its cache entry is accessed. The
 * removal runs only when the repository enables its change log, and at most once per two hours per
 * CacheInfo.
 */
package com.sap.ecm.gateway.mongo.accessors;

import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.data.repositorydata.CacheInfo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;
import com.sap.ecm.gateway.mongo.db.MongoDbChangeLogHelper;

public class CleanerOnAccess {
	public static final long TEN_MINUTES = 10*60*1000;
	private static final long TWO_HOURS = 2*60*60*1000;

	/**
	 * cleanup functionality - triggered on access to the cache
	 */
	public static void cleanup(CacheInfo newCacheInfo) {
		long currentTime = System.currentTimeMillis();
		cleanupOldChangeLogEntries(newCacheInfo, currentTime);

	}


	public static void cleanupOldChangeLogEntries(CacheInfo cacheInfo,
			long currentTime) {
		RepositoryInfoMongo repInfo = cacheInfo.getRepInfo();
		if(Boolean.TRUE.equals(repInfo.getAdditionalSettings().isEnableChangeLog()))
		{
			long lastChangeLogCleanup = cacheInfo.getLastChangeLogCleanup();
			// The last-cleanup time stored on the CacheInfo throttles removal to one call per
			// two-hour window.
			if (currentTime - lastChangeLogCleanup > TWO_HOURS) {
				long changeLogTimeoutDuration = repInfo.getAdditionalSettings().getTimeoutOrDisabledTime();
				EcmContext adminContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
				// Ten minutes of extra margin keeps recent entries. Example: a one-day timeout of
				// 86400000 ms gives untilTimestamp = now - 86400000 - 600000.
				long untilTimestamp = currentTime - changeLogTimeoutDuration - (long)(TEN_MINUTES);
				MongoDbChangeLogHelper.removeEntriesAsync(repInfo.getId(), cacheInfo.getTenantInfo(), untilTimestamp, adminContext);
				// The timestamp is set right after scheduling the async removal, not after it
				// finishes.
				cacheInfo.setLastChangeLogCleanup(currentTime);
			}
		}			
	}
}
