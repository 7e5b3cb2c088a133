/*
 * Replicates document content from this server to a disaster recovery target, one tenant
 * repository job at a time, on a loop that wakes every three minutes. runOnce checks the landscape
 * conditions, then execute lists the active jobs and hands each one to executeForTenantRepo. That
 * method takes a MongoDB task block keyed by repository, tenant and content DB, re-reads and
 * durably updates the job, and then stops, starts or continues replication. Continuing first
 * retries unfinished writes, then walks new content after the last replicated marker up to a
 * cutoff time, saving progress as it goes. The block is refreshed with reblock between steps and
 * released in a finally block, while the run counters feed the status text.
 */
package com.sap.ecm.gateway.dr;

import com.sap.ecm.gateway.filecontent.store.ContentIdInfo;
import com.sap.ecm.gateway.commons.mongo.MongoDbTaskBlockingManager;
import com.sap.ecm.gateway.commons.mongo.MongoDbTaskBlockingManager.AlreadyBlockedException;
import com.sap.ecm.gateway.commons.mongo.MongoDbTaskBlockingManager.NoSuchBlockException;
import com.sap.ecm.gateway.commons.mongo.TaskBlock;
import com.sap.ecm.gateway.commons.mongo.TaskBlockNamespace;
import com.sap.ecm.gateway.commons.mongobasic.ConstDbsAndCollections;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmPair;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Synchronizer;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.filecontent.store.ContentIdInfoIterator;
import com.sap.ecm.gateway.mongo.accessors.MainServerSynchronizer;
import com.sap.ecm.gateway.mongo.db.MainServerInfoContext;
import com.sap.ecm.gateway.mongo.repository.DataCleanerSynchronizer;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;
import com.sap.ecm.gateway.mongo.repository.SystemDao;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisServiceUnavailableException;
import org.apache.log4j.Logger;

/**
 * Runs as a Synchronizer loop; instances differ only in their run statistics, because the
 * main-server helper is static.
 */
public class DisasterRecoverySynchronizer extends Synchronizer {

	/**
	 * Ten minutes in milliseconds; content created inside this window is left for a later run.
	 */
	public final static long TIME_BUFFER = 10 * 60 * 1000; 
	private static Logger logger = Logger.getLogger(DisasterRecoverySynchronizer.class);
	/**
	 * Shared by all instances and replaced by every constructor call, including the temporary
	 * instance built in triggerReplicationLoop.
	 */
	private static MainServerSynchronizer mainServerSynchonizer = null;
	
	/**
	 * numActiveRuns, lastActiveRun and durationActiveRun are only written by execute and only read
	 * by getStatusOfSubclass.
	 */
	private int numActiveRuns = 0;
	private long lastActiveRun = 0;
	private long durationActiveRun = 0;

	/**
	 * A null argument makes the constructor create a fresh MainServerSynchronizer.
	 */
	public DisasterRecoverySynchronizer(MainServerSynchronizer mainServerSynchonizer) {
		super("EcmDisasterRecoverySynchronizer");
		
		if (mainServerSynchonizer == null)
			DisasterRecoverySynchronizer.mainServerSynchonizer = new MainServerSynchronizer();
		else
			DisasterRecoverySynchronizer.mainServerSynchonizer = mainServerSynchonizer;
	}

	/**
	 * Sleeps three minutes between runs and, because the last flag is false, runs once straight
	 * away.
	 */
	public void run() {

		String threadName = "EcmDisasterRecoverySynchronizer.run()";
		long sleepInTheLoop = 3 * 60 * 1000;
		boolean sleepFirstBeforeRunningOnce = false;
		runLoop(threadName, sleepInTheLoop, sleepFirstBeforeRunningOnce);
	}

	/**
	 * Replicates only outside Cloud Foundry, on the primary server, when this is not the main
	 * server and recovery has started. It returns -1 on normal completion, and any
	 * RuntimeException is recorded as a failed run before being rethrown.
	 */
	@Override
	public long runOnce() {

		try {
			boolean notAllExecuted = false;
			setStartTime();

			if (!ConstDbsAndCollections.isCloudFoundryRuntime() && DisasterRecoveryLandscapeIndicator.isPrimaryServer()
					&& !mainServerSynchonizer.isMainServer()
					&& DisasterRecoveryManager.isDisasterRecoveryStarted()) {

				long lastCreatedUntil = getUntilTime();

				notAllExecuted = execute(lastCreatedUntil);
			}
			adaptStatData(notAllExecuted);
			return -1;
		} catch (RuntimeException e) {
			adaptStatData(true);
			throw e;
		}
	}

	/**
	 * With now = 1,000,000,000 ms the cutoff is 999,400,000 ms.
	 */
	public long getUntilTime() {

		return System.currentTimeMillis() - TIME_BUFFER;
	}
	
	/**
	 * Returns true if any job failed; the failure is logged and the loop goes on, so one bad
	 * repository does not stop the others. Null filters list every active job.
	 */
	public boolean execute(long until) {

		boolean failed = false;
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		numActiveRuns++;
		lastActiveRun = System.currentTimeMillis();
		long startTime = System.currentTimeMillis();
		try {
			List<DisasterRecoveryTenantRepoInfo> tenantList = DisasterRecoveryTenantRepoManager
					.getActiveTenantRepos(null, null, null, context);

			for (DisasterRecoveryTenantRepoInfo entry : tenantList) {
				try {
					executeForTenantRepo(entry, until);
				} catch (Exception e) {
					failed = true;
					String msg = new StringBuilder("disaster recovery failed for repo ")
							.append(entry.getRepositoryId()).append(" and tenant ").append(entry.getTenantId())
							.toString();
					Tracer.logError(logger, msg, e, null, null);
				}
			}
		} finally {
			// Runs in finally so the duration is recorded even when listing the jobs throws.
			durationActiveRun = System.currentTimeMillis() - startTime;
		}
		return failed;
	}

	/**
	 * Replicates a single job on demand, using only the first matching entry and the same cutoff
	 * as the loop. Block exceptions are rethrown as invalid-argument errors for the CMIS caller.
	 */
	public static void triggerReplicationLoop(String repositoryId, String tenantId, String contentDbName,
			EcmContext context) {

		List<DisasterRecoveryTenantRepoInfo> tenantRepoList = DisasterRecoveryTenantRepoManager
				.getActiveTenantRepos(repositoryId, tenantId, contentDbName, context);
		if (tenantRepoList.isEmpty()) {
			throw new CmisInvalidArgumentException("no replication job configured for tenant repo");
		}
		DisasterRecoverySynchronizer tmpSynchronizer = new DisasterRecoverySynchronizer(null);

		try {
			tmpSynchronizer.executeForTenantRepo(tenantRepoList.get(0), tmpSynchronizer.getUntilTime());
		} catch (NoSuchBlockException e) {
			throw new CmisInvalidArgumentException(e.getMessage(), e);

		} catch (AlreadyBlockedException e) {
			throw new CmisInvalidArgumentException(e.getMessage(), e);

		}
	}

	/**
	 * Entries are taken from a list read earlier, so the method re-reads the job under the block
	 * and skips it if it has gone or changed.
	 */
	private void executeForTenantRepo(DisasterRecoveryTenantRepoInfo entry, long until)
			throws NoSuchBlockException, AlreadyBlockedException {

		DisasterRecoveryInfo disasterRecoveryInfo = DisasterRecoveryInfoHelper.getDisasterRecoveryInfo();
		String repositoryId = entry.getRepositoryId();
		String tenantId = entry.getTenantId();
		String contentDbName = entry.getContentDbName();
		EcmContext tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenantId);

		// Repository "r1", tenant "t1" and DB "c1" give the key "r1#t1#c1"; String.valueOf turns a
		// null repository id into "null".
		String task = new StringBuilder(String.valueOf(repositoryId)).append("#").append(tenantId).append("#")
				.append(contentDbName).toString();
		String owner = MainServerInfoContext.getInstance().getServerIdentifier();
		// Only jobs in replicate state check the enable switch and the job cap; start and stop
		// jobs carry on regardless.
		if (entry.isReplicate()) {
			if (!shouldExecute()) {
				Tracer.logWarning(logger, "Disaster Recovery disabled or run on main server", tenantContext);
				return;
			}
			List<TaskBlock> drBlocks = MongoDbTaskBlockingManager.getBlocks(TaskBlockNamespace.DISASTER_RECOVERY,
					tenantContext);
			if (drBlocks != null) {
				// Counts the blocks currently held in the recovery namespace for this tenant
				// context; when there are too many, the job waits for a later run.
				if (drBlocks.size() > getMaxNumberOfActiveJobs()) {
					return;
				}
			}
		}
		TaskBlock block = null;
		try {
			try {
				block = MongoDbTaskBlockingManager.block(TaskBlockNamespace.DISASTER_RECOVERY, task, owner,
						tenantContext);
			} catch (AlreadyBlockedException e) {
				return;
			}

			List<DisasterRecoveryTenantRepoInfo> tenantRepoList = DisasterRecoveryTenantRepoManager
					.getActiveTenantRepos(repositoryId, tenantId, contentDbName, tenantContext);

			if (tenantRepoList.isEmpty()) {
				Tracer.logWarning(logger, "Disaster recovery job deleted", tenantContext);
				return;
			}

			// A different change token means the job was changed after it was listed, so this run
			// leaves it alone.
			if (!tenantRepoList.get(0).getChangeToken().equals(entry.getChangeToken())) {
				return;
			}

			entry = tenantRepoList.get(0);

			// From here on the entry returned by durableUpdate is used, not the listed one.
			entry = DisasterRecoveryTenantRepoManager.durableUpdate(entry, tenantContext);

			handleReplicatedEntry(disasterRecoveryInfo, entry, block, until, tenantContext);

		} catch (RuntimeException e) {
			Tracer.logError(logger, "error replication in executeForTenantRepo", e, null, null);
			throw e;
		} finally {
			// Releases only a block that was actually taken; this runs on every exit path,
			// including the early returns.
			if (block != null)
				MongoDbTaskBlockingManager.unblock(block, tenantContext);
		}
	}

	/**
	 * Reads the job cap from the general config key "dr_maxNumOfJobs:" and defaults to 2 when it
	 * is not set. A non-numeric value throws NumberFormatException, and zero or less turns
	 * replication off through shouldExecute.
	 */
	private static long getMaxNumberOfActiveJobs() {
		String maxString = EcmConfig.getFirstGeneralString("dr_maxNumOfJobs:");
		if (maxString == null) {
			return 2;
		} else {
			long max = Long.parseLong(maxString);
			return max;
		}
	}

	private void handleReplicatedEntry(DisasterRecoveryInfo disasterRecoveryInfo,
			DisasterRecoveryTenantRepoInfo entry, TaskBlock block, long until, EcmContext tenantContext)
			throws NoSuchBlockException, AlreadyBlockedException {

		// Refreshes the block before each slow remote or database step so that it stays held for
		// the whole job.
		MongoDbTaskBlockingManager.reblock(block, tenantContext);

		// A stopped job is first stopped on the remote side and then its record is deleted.
		if (entry.isStopped()) {
			DisasterRecoveryRemoteCallsHandler.stopReplication(disasterRecoveryInfo, entry);
			DisasterRecoveryTenantRepoManager.removeForTenantRepo(entry, tenantContext);

		} else {
			TenantInfoMongo tenantInfo = null;
			String keyForContentStore = null;
			try {
				EcmPair<RepositoryConfigEntryMongo, TenantInfoMongo> configEntryTenantPair = SystemDao
						.getInstance().getConfigEntry(entry.getRepositoryId(), entry.getTenantId(), tenantContext);
				tenantInfo = configEntryTenantPair.getSecond();
				keyForContentStore = RepositoryDao.getRepositoryDao(tenantContext, entry.getRepositoryId())
						.getRepositoryInfo().getKeyForContentStore();

			} catch (CmisObjectNotFoundException e) {
				// tenantInfo == null
			}
			MongoDbTaskBlockingManager.reblock(block, tenantContext);

			// The job is valid only while the tenant still uses the job's content DB; otherwise it
			// is deactivated instead of replicated.
			if (tenantInfo != null && tenantInfo.getContentDbName().equals(entry.getContentDbName())) {
				// Start is checked before replicate, and the job is marked as started only after
				// the remote start call returns.
				if (entry.isStart()) {
					DisasterRecoveryRemoteCallsHandler.startReplication(disasterRecoveryInfo, entry, keyForContentStore);
					MongoDbTaskBlockingManager.reblock(block, tenantContext);
					DisasterRecoveryTenantRepoManager.setOnStartReplicate(entry, tenantContext);
				} else if (entry.isReplicate()) {
					try {
						doReplication(disasterRecoveryInfo, entry, block, until, keyForContentStore, tenantContext);
					} catch (CmisServiceUnavailableException e) {
						Tracer.logWarning(logger, "DR interrupted", e, null);
					}
				} else {
					Tracer.logError(logger, "could not happen", new CmisRuntimeException(), null, null);
				}
			} else {
				DisasterRecoveryTenantRepoManager.deactivateForTenantRepo(entry, tenantContext);
			}
		}
	}

	/**
	 * Progress is tracked as the last replicated ContentIdInfo plus a list of items whose writing
	 * had not finished when they were seen.
	 */
	private void doReplication(DisasterRecoveryInfo disasterRecoveryInfo, DisasterRecoveryTenantRepoInfo entry,
			TaskBlock block, long until, String keyForContentStore, EcmContext tenantContext) throws NoSuchBlockException, AlreadyBlockedException {

		logDelays(entry);
		MongoDbTaskBlockingManager.reblock(block, tenantContext);

		// before starting processing other, also try replicating of unfinished
		// ones
		entry = handleUnfinished(disasterRecoveryInfo, entry, block, keyForContentStore, tenantContext);

		// Read from the entry returned by handleUnfinished so that it reflects the retries just
		// saved.
		ContentIdInfo lastReplicated = entry.getLastReplicatedContentIdInfo();
		List<ContentIdInfo> unfinishedList = entry.getUnfinishedContentIdInfos();
		MongoDbTaskBlockingManager.reblock(block, tenantContext);

		ContentIdInfoIterator contentIdInfos = DisasterRecoveryRemoteCallsHandler
				.getDocumentsIterator(entry.getContentDbName(), lastReplicated, until, tenantContext);

		int counter = 0;
		try {

			while (contentIdInfos.hasNext()) {
				if (!shouldExecute()) {
					throw new CmisServiceUnavailableException("Disaster Recovery disabled or run on main server");
				}
				ContentIdInfo nextContentInfo = contentIdInfos.next();

				MongoDbTaskBlockingManager.reblock(block, tenantContext);

				// Checked before the next item is added, so a list holding 101 items stops the run
				// on the next pass.
				if (unfinishedList != null && unfinishedList.size() > 100) {
					throw new CmisRuntimeException(
							new StringBuilder("too many unfinished writes: ").append(entry).toString());
				}

				MongoDbTaskBlockingManager.reblock(block, tenantContext);

				// Content still being written is deferred to the unfinished list, and
				// lastReplicated still moves past it so the iterator does not return it again.
				if (!nextContentInfo.isWritingFinished()) {
					if (unfinishedList == null) {
						unfinishedList = new LinkedList<ContentIdInfo>();
					}
					unfinishedList.add(nextContentInfo);
				} else {

					DisasterRecoveryRemoteCallsHandler.replicate(disasterRecoveryInfo, entry, nextContentInfo, block,
							keyForContentStore, tenantContext);
				}
				lastReplicated = nextContentInfo;
				MongoDbTaskBlockingManager.reblock(block, tenantContext);

				counter++;
				// The counter passes 10 on the eleventh item, so progress is saved once every 11
				// items.
				if (counter > 10) {
					entry = DisasterRecoveryTenantRepoManager.setOnContinueReplicate(entry, lastReplicated,
							unfinishedList, tenantContext);
					counter = 0;
				}
			}

			// Only reached after the iterator is used up; on an exception the last processed item
			// is what gets saved.
			lastReplicated = contentIdInfos.getResumptionInfo();
		} finally {
			MongoDbTaskBlockingManager.reblock(block, tenantContext);
			// Runs on every exit so that items already replicated are not fetched again on the
			// next run.
			DisasterRecoveryTenantRepoManager.setOnContinueReplicate(entry, lastReplicated, unfinishedList,
					tenantContext);
		}
	}

	/**
	 * Only jobs created more than 24 hours ago are checked. A missing marker or a lag over one
	 * hour is logged as an error, a lag over 30 minutes as a warning, and failures are only
	 * logged.
	 */
	private void logDelays(DisasterRecoveryTenantRepoInfo entry) {

		if (entry == null)
			return;
		
		try {
			long currentTime = System.currentTimeMillis();
			if (entry.getCreationTime() < currentTime - 24 * 60 * 60 * 1000) {
			ContentIdInfo lastReplicatedContentIdInfo = entry.getLastReplicatedContentIdInfo();
			if (lastReplicatedContentIdInfo == null) {
				String msg = new StringBuilder("Replication has no lastReplicatedContentIdInfo: ")
						.append(entry.toReadableString()).toString();
				Tracer.logError(logger, msg, null, null, null);
			} else if (lastReplicatedContentIdInfo.getStartTimeOfInterval() < currentTime - 60 * 60 * 1000) {
				String msg = new StringBuilder("Replication more than 1 hour delayed: ").append(entry.toReadableString())
						.toString();
				Tracer.logError(logger, msg, null, null, null);
			} else if (lastReplicatedContentIdInfo.getStartTimeOfInterval() < currentTime - 30 * 60 * 1000) {
				String msg = new StringBuilder("Replication more than 30 minutes delayed: ")
						.append(entry.toReadableString()).toString();
				Tracer.logWarning(logger, msg, null);
			}
			}
		} catch (RuntimeException e) {
			Tracer.logError(logger, "replication problem", e, null, null);
		}
	}

	/**
	 * Turned off by a job cap of zero or less, and otherwise allowed only when not on the main
	 * server or when running in test mode.
	 */
	private boolean shouldExecute() {
		if (getMaxNumberOfActiveJobs() <= 0)
			return false;

		if (mainServerSynchonizer.notIsMainServerOrRunsInTestMode()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * For each unfinished item: null from checkUnfinished removes it, finished writing replicates
	 * and removes it, a very old item is dropped, and anything else stays for a later run.
	 */
	private DisasterRecoveryTenantRepoInfo handleUnfinished(
			DisasterRecoveryInfo disasterRecoveryInfo, DisasterRecoveryTenantRepoInfo entry, TaskBlock block,
			String keyForContentStore, EcmContext tenantContext)
			throws NoSuchBlockException, AlreadyBlockedException {

		MongoDbTaskBlockingManager.reblock(block, tenantContext);
		List<ContentIdInfo> unfinishedList = entry.getUnfinishedContentIdInfos();
		if (unfinishedList != null && unfinishedList.isEmpty() == false) {

			int counter = 0;
			try {

				Iterator<ContentIdInfo> iterator = unfinishedList.iterator();
				while (iterator.hasNext()) {
					if (!shouldExecute()) {
						throw new CmisServiceUnavailableException("Disaster Recovery disabled or run on main server");
					}
					MongoDbTaskBlockingManager.reblock(block, tenantContext);

					ContentIdInfo nextUnfinished = iterator.next();
					ContentIdInfo nextUpdatedUnfinished = DisasterRecoveryRemoteCallsHandler
							.checkUnfinished(entry.getContentDbName(), nextUnfinished, tenantContext);
					MongoDbTaskBlockingManager.reblock(block, tenantContext);

					if (nextUpdatedUnfinished == null) {
						iterator.remove();
					} else if (nextUpdatedUnfinished.isWritingFinished()) {
						DisasterRecoveryRemoteCallsHandler.replicate(disasterRecoveryInfo, entry,
								nextUpdatedUnfinished, block, keyForContentStore, tenantContext);
						iterator.remove();
					} else if (isVeryOld(nextUpdatedUnfinished)) {
						iterator.remove();
					} else {
						// nothing to do, just try later again
					}
					
					MongoDbTaskBlockingManager.reblock(block, tenantContext);
					
					counter++;
					if (counter > 10) {
						// Saves the list every 11 items, keeping the last replicated marker
						// unchanged.
						entry = DisasterRecoveryTenantRepoManager.setOnContinueReplicate(entry,
								entry.getLastReplicatedContentIdInfo(), unfinishedList, tenantContext);
						counter = 0;
					}
				}
			} finally {
				MongoDbTaskBlockingManager.reblock(block, tenantContext);

				// A counter above zero means changes made since the last save, so the finally
				// block saves them even when the loop throws.
				if (counter > 0) {
					entry = DisasterRecoveryTenantRepoManager.setOnContinueReplicate(entry,
							entry.getLastReplicatedContentIdInfo(), unfinishedList, tenantContext);
				}
			}
			
			return entry;
		} else {
			return entry;
		}
	}

	/**
	 * Very old means older than the data cleaner's long-creation buffer plus three hours
	 * (10,800,000 ms).
	 */
	private boolean isVeryOld(ContentIdInfo nextUpdatedUnfinished) {

		long currentTime = System.currentTimeMillis();
		if ((currentTime - nextUpdatedUnfinished.getStartTimeOfInterval()) > DataCleanerSynchronizer.TIME_BUFFER_FOR_LONG_CONTENT_CREATION
				+ 3 * 60 * 60 * 1000) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Adds this synchronizer's run count, last run time and last run duration in milliseconds to
	 * the status text.
	 */
	protected String getStatusOfSubclass() {
		return new StringBuilder(String.valueOf(RETURN_L1)).append("Base Numbers: numActiveRuns: ").append(numActiveRuns)
				.append(" - lastActiveRun: ").append(EcmUtils.formatDate(lastActiveRun)).append(" - durationActiveRun: ")
				.append(durationActiveRun).toString();
	}
}
