/*
 * Periodically recomputes the stored content size totals of content-store repositories from
 * per-content statistics entries. runOnce computes only on the main server: computeStatisitics
 * reads last-write markers written since the stored border minus a 20-minute overlap, resolves
 * each marker's repository config and tenant, and updateContentStoreStatistics folds entries older
 * than a new border into a fresh stat sum. The border is saved only when every marker succeeded,
 * and the last* fields feed getStatusOfSubclass.
 */
package com.sap.ecm.gateway.mongo.repository;

import com.sap.ecm.gateway.commons.api.TenantInfo;
import com.sap.ecm.gateway.commons.mongo.LastWriteMarkerMongo;
import com.sap.ecm.gateway.commons.mongo.MongoDbLastWriteMarkerHelper;
import com.sap.ecm.gateway.commons.mongo.StatSumCollectionEntryMongo;
import com.sap.ecm.gateway.commons.mongo.StatisticsCollectionEntryMongo;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbWriteAnalyzer;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Synchronizer;
import com.sap.ecm.gateway.data.api.RepositoryConfigEntry;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.mongo.accessors.MainServerSynchronizer;
import com.sap.ecm.gateway.mongo.db.RepConfigFetchInfo;
import com.sap.ecm.server.internal.AbstractTracer;

import java.util.HashMap;
import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.log4j.Logger;

public class ContentStoreStatisticsSynchronizer extends Synchronizer {
	private static Logger logger = Logger.getLogger(ContentStoreStatisticsSynchronizer.class);

	/**
	 * Snapshot values from the most recent computeStatisitics pass, kept only for the status text.
	 */
	private long lastNumberOfLastWriteEntries = 0;
	private long lastTimeBorderWithBuffer = 0;
	private long lastLastUpdateTime = 0;
	private long lastNotChangedBorder = 0;
	private long lastNumOfUpdatedContentStores = 0;
	/**
	 * The tmp counters accumulate during a pass and are copied into the last* counters when it
	 * ends, so the status shows whole-pass totals.
	 */
	private long tmpLastNumOfUpdatedContentStores = 0;
	private long lastNumOfStatEntries = 0;
	private long tmpLastNumOfStatEntries = 0;
	
	
	private static final long FIVE_MINUTES = 5*60*1000;
	private static final long ONE_HOUR = 60*60*1000;
	

	private MainServerSynchronizer mainServerSynchonizer;

	public ContentStoreStatisticsSynchronizer(MainServerSynchronizer mainServerSynchonizer) {
		super("EcmContentStoreStatisticsSynchronizer");
		this.mainServerSynchonizer = mainServerSynchonizer;
	}

	@Override
	public void run() {
		final String method = "ContentStoreStatisticsSynchronizer.run()";
		// Five minutes between passes normally; one hour when no per-account data limit is
		// configured, and also five minutes if reading that setting throws.
		long sleepDuration = FIVE_MINUTES;
		try
		{
			//no data limit per account configured: refresh less often
			if(EcmConfig.getMaxDataPerAccountInByte() == null)
			{
				sleepDuration = ONE_HOUR;
			}
		}
		catch(RuntimeException e)
		{
			AbstractTracer.logErrorIfExceptionNotNull(logger, method, e, null,null);
		}

		boolean sleepBeforeFirstRun = false;
		// Waits 30 minutes before the loop starts, independently of sleepBeforeFirstRun being
		// false.
		EcmUtils.sleep(30*60*1000);
		super.runLoop(method, sleepDuration, sleepBeforeFirstRun);
	}

	@Override
	public long runOnce() {
		try
		{
			setStartTime();
			boolean success = true;
			// On a server that is not the main server nothing is computed and success stays true.
			if(this.mainServerSynchonizer.isMainServer())
			{
				 success = computeStatisitics();
			}
			// The flag is true exactly when the computation reported a failure; the catch below
			// passes true for thrown exceptions before rethrowing.
			adaptStatData(!success);
			return -1;
		}
		catch(RuntimeException e)
		{
			adaptStatData(true);
			throw e;
		}
	}
	
	public boolean computeStatisitics() {
		
		tmpLastNumOfUpdatedContentStores = 0;
		tmpLastNumOfStatEntries = 0;
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		

		Long timeBorder = MongoDbWriteAnalyzer.getTimeOfLatestServerInMajority();
	    // Example: a majority time of 12:00 gives a border of 11:55; statistics entries at or
	    // after it stay provisional for now.
	    long timeBorderWithBuffer = timeBorder - 5*60*1000; //5 minute buffer
	    
		long lastUpdateTime = SystemDao.getInstance().getContentStoreStatisticsSynchronizerLastUpdate(context);
		// Example: a stored last update of 11:00 re-reads markers from 10:40 on, so markers close
		// to the previous border are processed again.
		long notChangedBorder = lastUpdateTime - 20*60*1000; //20 minute overlap
		
		//get all entries after last Update
		List<LastWriteMarkerMongo>  fetchAllBefore = MongoDbLastWriteMarkerHelper.fetchAllAfter(notChangedBorder,context);
		
		// Caches config entries by repository ID so repeated markers of one repository fetch it
		// once; a repository not found stays uncached and is looked up again per marker.
		HashMap<String,RepositoryConfigEntry> alreadyFoundConfigEntries = new HashMap<String,RepositoryConfigEntry>();
		boolean success = true;
		for(LastWriteMarkerMongo lastWriteMarkerMongo : fetchAllBefore)    {
			//compute for every repId + tenantId written since last update
			try	{
				RepositoryConfigEntry repConfigEntry = alreadyFoundConfigEntries.get(lastWriteMarkerMongo.getRepositoryId());
				if(repConfigEntry == null) {
					try {
						RepConfigFetchInfo toFetch = new RepConfigFetchInfo();
						toFetch.setFetchAllTenants(true);
						repConfigEntry = SystemDao.getInstance().getConfigEntry(lastWriteMarkerMongo.getRepositoryId(), toFetch,context );
					} catch(CmisObjectNotFoundException e) {
						repConfigEntry = null;
					}
				}
				if(repConfigEntry != null) {
					alreadyFoundConfigEntries.put(lastWriteMarkerMongo.getRepositoryId(), repConfigEntry);
					
					boolean tmpSuccess = computeStatisiticsForRepositoryTenant(repConfigEntry, lastWriteMarkerMongo.getTenant(), timeBorderWithBuffer,context);
					// A failed repository or tenant makes the pass unsuccessful but does not stop
					// the remaining markers.
					success = success && tmpSuccess;	
				}
			} catch(Exception e) {
				AbstractTracer.logErrorIfExceptionNotNull(logger, "ContentStoreStatisticsSynchronizer.cleanAll", e, null, context);
				success = false;
			}
		}
		
		// The border advances only after a fully successful pass; otherwise the next pass starts
		// from the same stored time and repeats every marker.
		if(success){
			//save current time for next Update
			mainServerSynchonizer.throwExceptionIfNoMainServer();
			SystemDao.getInstance().setContentStoreStatisticsSynchronizerLastUpdate(timeBorderWithBuffer,context);
		}
		
		lastNumberOfLastWriteEntries = fetchAllBefore.size();
		lastTimeBorderWithBuffer = timeBorderWithBuffer;
		lastLastUpdateTime = lastUpdateTime;
		lastNotChangedBorder = notChangedBorder;
		this.lastNumOfUpdatedContentStores = this.tmpLastNumOfUpdatedContentStores;
		this.lastNumOfStatEntries = this.tmpLastNumOfStatEntries;
		
		return success;
	}
	
	/**
	 * Handles only tenant infos whose ID equals the marker's tenant; if none matches, nothing is
	 * computed and true is returned.
	 */
	private boolean computeStatisiticsForRepositoryTenant(RepositoryConfigEntry repConfigEntry, String tenant,  long timeBorderWithBuffer,EcmContext context) {
		boolean success = true;
		RepositoryConfigEntryMongo repConfigEntryMongo = (RepositoryConfigEntryMongo)repConfigEntry;
		List<TenantInfo> tenantInfos = repConfigEntryMongo.getTenantInfos();
		if(tenantInfos != null) {

			for(TenantInfo tenantInfo : tenantInfos) {
				if(tenantInfo.getTenantId().equals(tenant)) {
			
					try {
						computeStatisiticsForTenant(repConfigEntry.getRepositoryId(), (TenantInfoMongo)tenantInfo, timeBorderWithBuffer,context);
					} catch(Exception e) {
						AbstractTracer.logErrorIfExceptionNotNull(logger, "ContentStoreStatisticsSynchronizer.computeStatisiticsForRepository", e, repConfigEntry.getRepositoryId(), context);
						success = false;
					}
				}
			}
		}
		return success;
		
	}

	private void computeStatisiticsForTenant(String repositoryId, TenantInfoMongo tenantInfoMongo, long timeBorderWithBuffer, EcmContext context) {
		Throwable ex = null;
		try {
			EcmContext tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithCopiedMasterCounter(tenantInfoMongo.getTenantId(), context.getUsername(), context);
			RepositoryDao repDao = RepositoryDao.getRepositoryDao(tenantContext, repositoryId);	
			Boolean useContentStore = repDao.getRepositoryInfo().getUseContentStore();
			// A null content-store flag is treated like false, so such repositories are skipped.
			if( useContentStore != null && useContentStore) {
				computeStatisiticsForTenant(repDao, timeBorderWithBuffer);
			}
		}
		catch(RuntimeException e) {
			ex = e;
			throw e;
		} finally {
			// ex is set only in the catch, so the call gets the exception only when one was
			// thrown, which is then still propagated.
			AbstractTracer.logErrorIfExceptionNotNull(logger, "ContentStoreStatisticsSynchronizer.computeStatisiticsForTenant(String repositoryId...)", ex, repositoryId, context);
		}
	}

	private void computeStatisiticsForTenant(RepositoryDao repDao, long timeBorderWithBuffer) {
		updateContentStoreStatistics(repDao, timeBorderWithBuffer);
		
	}
	
	protected void updateContentStoreStatistics(RepositoryDao repDao, long timeBorderInMillis) {
		
		StatSumCollectionEntryMongo lastStatSum = repDao.getLastStatSum();
		// Fetches entries based on the last sum's accumulation time, which this method sets to the
		// border whenever it writes a sum.
		List<StatisticsCollectionEntryMongo> newStatEntries = repDao.getContentStoreStatEntries(lastStatSum.getAccumulationTime());
		// Counted for every content store visited, even when no new entries exist.
		tmpLastNumOfUpdatedContentStores +=  1; 
		tmpLastNumOfStatEntries += newStatEntries.size();
		// With no entries no new sum is written and nothing is deleted.
		if(newStatEntries.size() > 0)
		{
			long newAmmount  = 0; 
			long tmpAmmount = 0;
			long tmpAccTime = 0;
			for(StatisticsCollectionEntryMongo statEntry : newStatEntries) {
				// tmpAccTime ends as the largest timestamp among all fetched entries, including
				// those after the border.
				if(statEntry.getTimestamp() > tmpAccTime)
				{
					tmpAccTime = statEntry.getTimestamp();
				}
				// Entries older than the border are settled: an insert counts if its node still
				// exists or a non-insert entry exists for that content ID; a delete subtracts only
				// when the node is gone and that entry has the same timestamp.
				if(statEntry.getTimestamp() < timeBorderInMillis) {
					if(statEntry.isInsert()) {
						try {
							repDao.getNodeWithContentId(statEntry.getContentId());
							//insert and exist than add the contentSize
							newAmmount += statEntry.getContentSize();
						} catch (CmisObjectNotFoundException e) {
							//insert and doesn't exist anymore... add the content if a non-insert statistic entry is found
							boolean insert = false;
							StatisticsCollectionEntryMongo newStatEntry = repDao.getStatisticsEntry(statEntry.getContentId(),insert);
							if(newStatEntry != null) {
								newAmmount += statEntry.getContentSize();
							}
						}
					} else {
						//delete and exist again... just check if it still exist
						try {
							repDao.getNodeWithContentId(statEntry.getContentId());
						} catch (CmisObjectNotFoundException e) {
							//delete and doesn't exist?... check if statistic entry for this entry is from the same time as this entry... if yes... substract the amount
							boolean insert = false;
							StatisticsCollectionEntryMongo newStatEntry = repDao.getStatisticsEntry(statEntry.getContentId(),insert);
							if(newStatEntry != null && newStatEntry.getTimestamp() == statEntry.getTimestamp()) {
								newAmmount -= statEntry.getContentSize();
							}
						}
					}
				} else { //new values --> need check later on
					// Entries at or after the border only enter the provisional tmpAmmount, e.g.
					// insert 30 and delete 10 give 20, not the permanent amount.
					if(statEntry.isInsert()) {
						tmpAmmount += statEntry.getContentSize();
					} else {
						tmpAmmount -= statEntry.getContentSize();
					}
				}
					
			}
			
			//insert stat Sum
			StatSumCollectionEntryMongo newStatSumEntry = new StatSumCollectionEntryMongo();
			newStatSumEntry.setAccumulationTime(timeBorderInMillis);
			// Example: last sum 1000, a settled insert of 200 and a settled delete of 50 give
			// 1150, with the counter one higher.
			newStatSumEntry.setAmmount(lastStatSum.getAmmount() + newAmmount);
			newStatSumEntry.setCounter(lastStatSum.getCounter()+1);
			newStatSumEntry.setStorageTime(System.currentTimeMillis());
			newStatSumEntry.setTmpAmmount(tmpAmmount);
			newStatSumEntry.setTmpAccumulationTime(tmpAccTime);
			// Checked again right before writing, so a server that lost the main role mid-pass
			// throws instead of inserting.
			mainServerSynchonizer.throwExceptionIfNoMainServer();
			repDao.insertStatSum(newStatSumEntry);
			
			//delete old Entries...
			repDao.deleteOldStatisticsEntries(timeBorderInMillis);
			
		}		
	}


	@Override
	protected String getStatusOfSubclass() {
		// Renders the snapshot fields of the last pass as two lines, dates formatted via EcmUtils.
		return new StringBuilder(String.valueOf(RETURN_L1))
			.append("Base Numbers: numberOfLastWriteEntries: ").append(this.lastNumberOfLastWriteEntries)
			.append(" - timeBorderWithBuffer: ").append(EcmUtils.formatDate(this.lastTimeBorderWithBuffer))
			.append(" - lastUpdateTime: ").append(EcmUtils.formatDate(this.lastLastUpdateTime))
			.append(" - notChangedBorder: ").append(EcmUtils.formatDate(this.lastNotChangedBorder))
			.append(RETURN_L1)
			.append("Numbers: lastNumOfUpdatedContentStores: ").append(this.lastNumOfUpdatedContentStores)
			.append(" - lastNumOfStatEntries: ").append(this.lastNumOfStatEntries)
			.toString();
	}
	
}
