/*
 * Periodically copies content of every tenant repository from the local source zone to the remote
 * zone. runOnce checks whether multi-DC replication is running, then execute walks each repository
 * config entry and its tenants. For each tenant it finds or creates the tracking entry and takes a
 * Mongo task block. While holding the block it first retries entries in the unfinished collection,
 * then goes through newer local content from the stored resume point. After all tenants, tracking
 * entries unchanged for thirty days are removed or updated. The counters are per instance, but the
 * main-server field is static and shared by all instances.
 */
package com.sap.ecm.gateway.multidc;

import com.sap.ecm.gateway.commons.api.TenantInfo;
import com.sap.ecm.gateway.commons.mongo.MongoDbTaskBlockingManager;
import com.sap.ecm.gateway.commons.mongo.MongoDbTaskBlockingManager.AlreadyBlockedException;
import com.sap.ecm.gateway.commons.mongo.MongoDbTaskBlockingManager.NoSuchBlockException;
import com.sap.ecm.gateway.commons.mongo.TaskBlock;
import com.sap.ecm.gateway.commons.mongo.TaskBlockNamespace;
import com.sap.ecm.gateway.commons.mongobasic.ConstDbsAndCollections;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Synchronizer;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.content.ContentDispatcher;
import com.sap.ecm.gateway.data.api.RepositoryConfigEntry;
import com.sap.ecm.gateway.data.repositorydata.CacheInfo;
import com.sap.ecm.gateway.filecontent.store.ContentIdInfo;
import com.sap.ecm.gateway.filecontent.store.ContentIdInfoIterator;
import com.sap.ecm.gateway.mongo.accessors.MainServerSynchronizer;
import com.sap.ecm.gateway.mongo.db.MainServerInfoContext;
import com.sap.ecm.gateway.mongo.repository.DataCleanerSynchronizer;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;
import com.sap.ecm.gateway.mongo.repository.SystemDao;

import java.io.InputStream;
import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.impl.IOUtils;
import org.apache.log4j.Logger;

/**
 * This class is responsible for doing the cloud internal replication of content
 * from the source zone to the target zone.
 * 
 * This class is multi instance enabled, not singleton
 * 
 */

public class MultiDcSynchronizer extends Synchronizer {
	/**
	 * Safety margin of 600,000 ms: a run starting at time T only looks at local content up to T −
	 * 600,000.
	 */
	public static final long TIME_BUFFER = 10 * 60 * 1000;

	/**
	 * Age limit for content whose writing never finished: once its interval start is more than
	 * this far behind now, handleUnfinishedDocument drops it from the unfinished collection. It is
	 * the data cleaner's buffer plus 10,800,000 ms.
	 */
	public static final long VERY_OLD_AGE = DataCleanerSynchronizer.TIME_BUFFER_FOR_LONG_CONTENT_CREATION + 3 * 60 * 60 * 1000; // 3 hours longer than TIME_BUFFER
																																// for content creation

	private static Logger logger = Logger.getLogger(MultiDcSynchronizer.class); //$NON-NLS-1$

	/**
	 * Static, so each constructor call overwrites it for every instance in the JVM.
	 */
	private static MainServerSynchronizer mainServerSynchonizer = null;

	/**
	 * Counts runs that passed the activity checks in runOnce and reached execute; shown by
	 * getStatusOfSubclass.
	 */
	private int numActiveRuns = 0;

	/**
	 * Set when execute starts, not when it ends.
	 */
	private long lastActiveRun = 0; // time of last active run,
									// in milliseconds

	private long durationActiveRun = 0; // duration last active run,
										// in milliseconds

	private MultiDcManager multiDcManager = MultiDcManager.getInstance();

	/**
	 * constructor with arguments
	 * 
	 * @param mainserversync
	 *            server sync to ask if active
	 * @param multiDcManager
	 *            MultiDcManager instance to be used as client for source and
	 *            target zone
	 */
	public MultiDcSynchronizer(MainServerSynchronizer mainserversync, MultiDcManager multiDcManager) {
		super("EcmMultiDcSynchronizer");
		// A null argument is replaced by a fresh MainServerSynchronizer, so the static field is
		// never null after construction.
		if (mainserversync == null) {
			MultiDcSynchronizer.mainServerSynchonizer = new MainServerSynchronizer();
		} else {
			MultiDcSynchronizer.mainServerSynchonizer = mainserversync;
		}

		// Replaces the singleton assigned by the field initializer, so a caller can supply its own
		// manager.
		this.multiDcManager = multiDcManager;
	}

	/**
	 * constructor
	 * 
	 * @param mainserversync
	 *            threading sync
	 */
	public MultiDcSynchronizer(MainServerSynchronizer mainserversync) {
		// Uses the shared MultiDcManager singleton as the source and target client.
		this(mainserversync, MultiDcManager.getInstance());
	}

	@Override
	public void run() {
		String methodName = "EcmMultiDcSynchronizer.run()"; //$NON-NLS-1$
		long timeBetweenRuns = 3 * 60 * 1000; // 3 minutes
		boolean sleepBeforeFirstRun = false;
		// The superclass loop runs runOnce every 180,000 ms and starts the first run without
		// waiting.
		runLoop(methodName, timeBetweenRuns, sleepBeforeFirstRun);
	}

	/**
	 * makes a run
	 * 
	 * takes all repositories and calls executeForTenantRepo(...) for each tenant
	 */
	@Override
	public long runOnce() {
		// Run statistics are recorded on both paths: a RuntimeException is counted as an error and
		// then rethrown.
		try {
			boolean hadError = false;
			setStartTime();

			EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();

			// Replication happens only outside the Cloud Foundry runtime, when multi-DC is active
			// and the manager is started and not interrupted. Otherwise the run is recorded as
			// having no error.
			if (!ConstDbsAndCollections.isCloudFoundryRuntime()
					&& MultiDcManager.isActive()
					&& multiDcManager.isStartedAndNotInterrupted(context)) {
				long untilTime = getUntilTime();

				hadError = execute(untilTime);
			}

			adaptStatData(hadError);
		} catch (RuntimeException e) {
			adaptStatData(true);
			throw e;
		}
		// Always returns -1, whether or not anything was replicated.
		return -1;
	}

	private long getUntilTime() { // now - a buffer of 10 minutes
		return System.currentTimeMillis() - TIME_BUFFER;
	}

	/**
	 * Returns true if any tenant repository failed. Failures are caught per tenant so the
	 * remaining tenants still run. A failure while loading config entries or during cleanup
	 * propagates instead.
	 */
	private boolean execute(long untilTime) {
		boolean hadError = false;

		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();

		numActiveRuns++;
		lastActiveRun = System.currentTimeMillis();
		// Passed down as startTime. A tracking entry modified after this moment is skipped,
		// because it has already been updated since this run began.
		long startTime = System.currentTimeMillis();
		try {

			// get repositories
			List<RepositoryConfigEntry> allRepConfigEntries = SystemDao.getInstance().getAllConfigEntries(true, context);

			// check and adapt replication specific repo info
			for (RepositoryConfigEntry nextConfigEntry : allRepConfigEntries) {

				// A config entry with null tenant infos is skipped.
				List<TenantInfo> tenantInfos = nextConfigEntry.getTenantInfos();

				if (tenantInfos != null) {
					for (TenantInfo tenantInfo : tenantInfos) {
						try {
							executeForTenantRepo(nextConfigEntry.getRepositoryId(), tenantInfo, untilTime, startTime);
						} catch (Exception e) {
							hadError = true;
							Tracer.logError(
									logger,
									"multi dc replication failed for repo " + nextConfigEntry.getRepositoryId() + " and tenant " + tenantInfo.getTenantId(), e,
									null, null);
						}
					}
				}
			}

			allRepConfigEntries.clear();

			// Runs after all tenant repositories, only if the loop itself did not throw.
			checkAndRemoveOldInvalidEntries(context);

		} finally {
			// In finally, so the duration is recorded even when execute throws.
			durationActiveRun = System.currentTimeMillis() - startTime;
		}

		return hadError;
	}

	/**
	 * Does nothing if no tracking entry exists or can be created, or if the entry was modified
	 * after startTime. Otherwise it replicates under the global block.
	 */
	public void executeForTenantRepo(String repositoryId, TenantInfo tenantInfo, long untilTime, long startTime)
			throws NoSuchBlockException, AlreadyBlockedException {
		EcmContext tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenantInfo.getTenantId());

		MultiDcTenantRepoInfo tenantRepoInfo = getOrCreateTenantRepoInfo(repositoryId, tenantInfo, tenantContext);

		if (tenantRepoInfo == null || tenantRepoInfo.getLastModificationTime() > startTime) {
			return;
		}

		blockAndReplicate(tenantRepoInfo, untilTime, startTime, tenantContext);
	}

	/**
	 * Looks up the active entry for this source zone, repository, tenant and content database. If
	 * there is none, it creates one only when the repository uses the content store and its stored
	 * content database name equals the tenant's. In every other case it returns null.
	 */
	private MultiDcTenantRepoInfo getOrCreateTenantRepoInfo(String repositoryId, TenantInfo tenantInfo, EcmContext tenantContext) {
		String sourceZone = multiDcManager.getSourceZoneFromLocalConfig();
		String tenantId = tenantInfo.getTenantId();
		String contentDbName = tenantInfo.getContentDbName();
		MultiDcTenantRepoInfo tenantRepoInfo = MultiDcTenantRepoInfoHelper.getActiveTenantRepo(sourceZone, repositoryId, tenantId, contentDbName,
				tenantContext);
		if (tenantRepoInfo == null) {
			// get tenant repo association
			RepositoryDao repositoryDao = RepositoryDao.getRepositoryDao(tenantContext, repositoryId);
			Boolean useContentStore = repositoryDao.getRepositoryInfo().getUseContentStore();
			String storedContentDbName = repositoryDao.getCacheInfo().getTenantInfo().getContentDbName();

			if (useContentStore && storedContentDbName.equals(contentDbName)) {
				tenantRepoInfo = MultiDcTenantRepoInfoHelper.insert(sourceZone, repositoryId, tenantId, contentDbName, tenantContext);
			}
		}
		return tenantRepoInfo;
	}

	/**
	 * The block task key joins zone, repository, tenant and content database with '#', e.g.
	 * "z#r#t#d". The owner is this server's identifier. If another owner already holds the block,
	 * the method returns silently. The block is released in finally only when it was actually
	 * acquired.
	 */
	private void blockAndReplicate(MultiDcTenantRepoInfo activeTenantRepo, long untilTime, long startTime, EcmContext tenantContext)
			throws NoSuchBlockException, AlreadyBlockedException {
		// global block
		String task = activeTenantRepo.getSourceZone() + "#" + activeTenantRepo.getRepositoryId() + "#" + activeTenantRepo.getTenantId() + "#"
				+ activeTenantRepo.getContentDbName();
		String owner = MainServerInfoContext.getInstance().getServerIdentifier();

		TaskBlock block = null;
		try {
			try {
				block = MongoDbTaskBlockingManager.block(TaskBlockNamespace.TASK_MULTI_DC_REPLICATE, task, owner, tenantContext);
			} catch (AlreadyBlockedException e) {
				return;
			}

			replicate(activeTenantRepo, block, startTime, untilTime, tenantContext);

		} catch (RuntimeException e) {
			Tracer.logError(logger, "error replication in executeForTenantRepo", e, null, null);
			throw e;
		} finally {
			if (block != null) {
				MongoDbTaskBlockingManager.unblock(block, tenantContext);
			}
		}
	}

	/**
	 * Re-reads the tracking entry after the block is held, since it may have been removed or
	 * updated after the unblocked check in executeForTenantRepo. The same null and startTime test
	 * is then applied again.
	 */
	private void replicate(MultiDcTenantRepoInfo activeTenantRepo, TaskBlock block, long startTime, long untilTime, EcmContext tenantContext)
			throws NoSuchBlockException, AlreadyBlockedException {
		String sourceZone = multiDcManager.getSourceZoneFromLocalConfig();
		activeTenantRepo = MultiDcTenantRepoInfoHelper.getActiveTenantRepo(sourceZone, activeTenantRepo.getRepositoryId(),
				activeTenantRepo.getTenantId(), activeTenantRepo.getContentDbName(), tenantContext);

		if (activeTenantRepo == null || activeTenantRepo.getLastModificationTime() > startTime) {
			Tracer.logWarning(logger, "Multi DC job deleted of just modified", tenantContext);
			return;
		}

		logDelays(activeTenantRepo);

		// Reblocks before each phase. Unfinished entries are processed before new content, so the
		// items recorded in earlier runs are retried first.
		MongoDbTaskBlockingManager.reblock(block, tenantContext);

		// first handle unfinished collection
		handleUnfinished(activeTenantRepo, block, tenantContext);

		MongoDbTaskBlockingManager.reblock(block, tenantContext);

		// now handle finished
		handleFinished(activeTenantRepo, block, untilTime, tenantContext);
	}

	/**
	 * Walks local content after the stored resume point up to untilTime. Each processed item
	 * becomes the new resume point in memory. Worked example: with 25 items, counter passes 10 on
	 * the 11th and 22nd items, so the entry is stored after those items and once more in finally.
	 */
	private void handleFinished(MultiDcTenantRepoInfo tenantRepoInfo, TaskBlock block, long untilTime, EcmContext tenantContext)
			throws NoSuchBlockException, AlreadyBlockedException {
		MongoDbTaskBlockingManager.reblock(block, tenantContext);

		ContentIdInfoIterator contentIdInfos = multiDcManager.getLocalContentIdInfoIterator(tenantRepoInfo.getContentDbName(),
				tenantRepoInfo.getLastReplicatedContentIdInfo(), untilTime, tenantContext);

		int counter = 0;
		try {
			while (contentIdInfos.hasNext()) {
				ContentIdInfo contentIdInfo = contentIdInfos.next();

				MongoDbTaskBlockingManager.reblock(block, tenantContext);

				handleFinishedDocument(tenantRepoInfo, contentIdInfo, block, tenantContext);

				// Advanced only after handleFinishedDocument returns. If that call throws, the
				// failed item becomes the start point for the next run.
				tenantRepoInfo.setLastReplicatedContentIdInfo(contentIdInfo);

				MongoDbTaskBlockingManager.reblock(block, tenantContext);

				// store resumefrom
				counter++;
				if (counter > 10) {
					// update returns the stored entry, which replaces the local reference for the
					// following items.
					tenantRepoInfo = MultiDcTenantRepoInfoHelper.update(tenantRepoInfo, tenantContext);
					counter = 0;
				}
			}

			// After the last item, the iterator's own resumption info replaces the last processed
			// item as the resume point.
			tenantRepoInfo.setLastReplicatedContentIdInfo(contentIdInfos.getResumptionInfo());
		} finally {
			// In finally, so progress made before an exception is still saved.
			MongoDbTaskBlockingManager.reblock(block, tenantContext);

			// update resumption info
			MultiDcTenantRepoInfoHelper.update(tenantRepoInfo, tenantContext);
		}
	}

	/**
	 * Writing finished and remote copy present: nothing to do. Writing finished with a metadata
	 * node or delete-collection entry: copy now. Writing finished with neither, or writing not
	 * finished: record once in the unfinished collection so handleUnfinished retries it in a later
	 * run.
	 */
	private void handleFinishedDocument(MultiDcTenantRepoInfo tenantRepoInfo, ContentIdInfo contentIdInfo, TaskBlock block, EcmContext tenantContext) {
		String zone = tenantRepoInfo.getSourceZone();
		String repositoryId = tenantRepoInfo.getRepositoryId();
		String contentDbName = tenantRepoInfo.getContentDbName();
		String contentId = contentIdInfo.getContentId();

		if (contentIdInfo.isWritingFinished()) {
			if (multiDcManager.existsRemoteContent(contentDbName, contentId, tenantContext)) {
				return;
			}

			if (existMetadataOrDeleteCollectionEntry(repositoryId, contentId, tenantContext)) {
				replicateContent(tenantRepoInfo, contentIdInfo, block, tenantContext);
			} else if (!MultiDcUnfinishedHelper.exists(zone, contentDbName, contentId, tenantContext)) {
				MultiDcUnfinishedHelper.insert(zone, contentDbName, contentId, tenantContext);
			}
		} else {
			if (!MultiDcUnfinishedHelper.exists(zone, contentDbName, contentId, tenantContext)) {
				MultiDcUnfinishedHelper.insert(zone, contentDbName, contentId, tenantContext);
			}
		}
	}

	/**
	 * Pages through the unfinished entries of this zone and content database, 20 at a time,
	 * starting from a null content id. Each next page starts after the last content id of the
	 * previous page, so entries removed while a page is processed do not shift the paging. An
	 * empty page ends the loop.
	 */
	private void handleUnfinished(MultiDcTenantRepoInfo tenantRepoInfo, TaskBlock block, EcmContext tenantContext) throws NoSuchBlockException,
			AlreadyBlockedException {
		MongoDbTaskBlockingManager.reblock(block, tenantContext);

		String zone = tenantRepoInfo.getSourceZone();
		String contentDbName = tenantRepoInfo.getContentDbName();
		int pageSize = 20;
		List<MultiDcUnfinished> unfinishedList = MultiDcUnfinishedHelper.getEntriesAfterContentId(zone, contentDbName, null, pageSize, tenantContext);
		while (!unfinishedList.isEmpty()) {
			MongoDbTaskBlockingManager.reblock(block, tenantContext);

			for (MultiDcUnfinished unfinished : unfinishedList) {
				handleUnfinishedDocument(tenantRepoInfo, unfinished, block, tenantContext);
			}

			MongoDbTaskBlockingManager.reblock(block, tenantContext);

			MultiDcUnfinished lastEntry = unfinishedList.get(unfinishedList.size() - 1);

			unfinishedList = MultiDcUnfinishedHelper.getEntriesAfterContentId(zone, contentDbName, lastEntry.getContentId(), pageSize, tenantContext);
		}
	}

	/**
	 * Removes the entry in any of these cases: the local content info is gone, the remote copy
	 * already exists, the content was just copied, or writing never finished and isVeryOld holds.
	 * A finished item without metadata, or a young unfinished item, stays for a later run.
	 */
	private void handleUnfinishedDocument(MultiDcTenantRepoInfo tenantRepoInfo, MultiDcUnfinished unfinished, TaskBlock block, EcmContext tenantContext) {
		String repositoryId = tenantRepoInfo.getRepositoryId();
		String contentDbName = tenantRepoInfo.getContentDbName();

		String contentId = unfinished.getContentId();

		ContentIdInfo contentIdInfo = multiDcManager.getLocalContentIdInfo(contentDbName, contentId, tenantContext);

		if (contentIdInfo == null) {
			MultiDcUnfinishedHelper.remove(unfinished, tenantContext);
			return;
		}

		if (contentIdInfo.isWritingFinished()) {
			if (multiDcManager.existsRemoteContent(contentDbName, contentId, tenantContext)) {
				MultiDcUnfinishedHelper.remove(unfinished, tenantContext);
			} else if (existMetadataOrDeleteCollectionEntry(repositoryId, contentId, tenantContext)) {
				replicateContent(tenantRepoInfo, contentIdInfo, block, tenantContext);
				// Removed only after the copy returns, so an exception from replicateContent
				// leaves the entry in place for a retry.
				MultiDcUnfinishedHelper.remove(unfinished, tenantContext);
			}
		} else if (isVeryOld(contentIdInfo)) {
			MultiDcUnfinishedHelper.remove(unfinished, tenantContext);
		}
	}

	/**
	 * Fetches the content-store key first. That step throws CmisObjectNotFoundException when the
	 * repository now points to another content database, so nothing is copied in that case. The
	 * local stream is wrapped in MultiDcInputStream together with the block before it is handed to
	 * createRemoteContent.
	 */
	private void replicateContent(MultiDcTenantRepoInfo tenantRepoInfo, ContentIdInfo contentIdInfo, TaskBlock block, EcmContext tenantContext) {
		String keyForContentStore = checkTenantRepoAndFetchKey(tenantRepoInfo, tenantContext);

		InputStream contentStream = null;

		MultiDcInputStream reblockingInputStream = null;

		try {

			contentStream = getLocalContentStream(tenantRepoInfo.getContentDbName(), contentIdInfo.getContentId(), keyForContentStore, tenantContext);
			reblockingInputStream = new MultiDcInputStream(contentStream, block, tenantContext);

			multiDcManager.createRemoteContent(tenantRepoInfo.getRepositoryId(), tenantRepoInfo.getTenantId(), tenantRepoInfo.getContentDbName(),
					contentIdInfo.getContentId(), contentIdInfo.getCompression(), reblockingInputStream, keyForContentStore, tenantContext);
		} finally {
			// Only the wrapping stream is closed here.
			IOUtils.closeQuietly(reblockingInputStream);
		}
	}

	private String checkTenantRepoAndFetchKey(MultiDcTenantRepoInfo tenantRepoInfo, EcmContext tenantContext) {
		RepositoryDao repositoryDao = RepositoryDao.getRepositoryDao(tenantContext, tenantRepoInfo.getRepositoryId());
		CacheInfo cacheInfo = repositoryDao.getCacheInfo();
		String contentDbName = cacheInfo.getTenantInfo().getContentDbName();

		// Compares the repository's current content database with the one recorded in the tracking
		// entry.
		if (!contentDbName.equals(tenantRepoInfo.getContentDbName())) {
			throw new CmisObjectNotFoundException("tenant repo with same tenant changed - old: " + tenantRepoInfo.getContentDbName() + " - new: "
					+ contentDbName);
		}
		return cacheInfo.getRepInfo().getKeyForContentStore();
	}

	/**
	 * TO BE OVERWRITTEN ***
	 * 
	 * @param contentDbName
	 * @param contentId
	 * @param keyForContentStore
	 * @param tenantContext
	 * @return
	 */
	protected InputStream getLocalContentStream(String contentDbName, String contentId, String keyForContentStore, EcmContext tenantContext) {
		// Protected so a subclass can supply content differently. The content store is always
		// requested here.
		boolean useContentStore = true;
		return ContentDispatcher.findContent(contentDbName, contentId, null, null, null, useContentStore, keyForContentStore, tenantContext);
	}

	/**
	 * TO BE OVERWRITTEN ***
	 * 
	 * @param repositoryId
	 * @param contentId
	 * @param context
	 * @return
	 */
	protected boolean existMetadataOrDeleteCollectionEntry(String repositoryId, String contentId, EcmContext context) {
		// True when a node with this content id exists, or when the delete collection still has an
		// entry for it. A missing node with no delete entry gives false.
		RepositoryDao repDao = RepositoryDao.getRepositoryDao(context, repositoryId);
		try {
			repDao.getNodeWithContentId(contentId);
			return true;
		} catch (CmisObjectNotFoundException e) {
			if (repDao.getDeleteCollEntry(contentId) != null) {
				return true;
			}
		}
		return false;
	}

	// might be that there are long living entries which cannot be deleted
	// automatically by code: repos/tenants deleted
	private void checkAndRemoveOldInvalidEntries(EcmContext context) {
		long now = System.currentTimeMillis();
		// 30 days is 2,592,000,000 ms, which exceeds the int maximum of 2,147,483,647. The long
		// literal 1000l makes the product long and avoids overflow.
		long thirtyDays = 1000l * 3600 * 24 * 30;
		long timeBorder = now - thirtyDays;
		int pageSize = 10;
		// Each page is queried again from the start. The loop ends only if handleOldEntry removes
		// or updates every entry, so that it no longer counts as modified before timeBorder.
		List<MultiDcTenantRepoInfo> entries = MultiDcTenantRepoInfoHelper.getEntriesModifiedBefore(timeBorder, pageSize, context);
		while (!entries.isEmpty()) {
			for (MultiDcTenantRepoInfo oldEntry : entries) {

				// 1: check if tenant exists: if not => remove tenant
				// 2: check if repository of given tenantId is still associated
				// one with contentDbName
				// 2.1: if yes (that seems to be impossible) => update
				handleOldEntry(oldEntry, context);
			}

			entries = MultiDcTenantRepoInfoHelper.getEntriesModifiedBefore(timeBorder, pageSize, context);
		}
	}

	/**
	 * If the tenant config no longer exists, or now names another content database, both the
	 * unfinished entries for that database and the tracking entry are removed. Otherwise the entry
	 * is only updated.
	 */
	private void handleOldEntry(MultiDcTenantRepoInfo tenantRepoInfo, EcmContext context) {
		TenantInfoMongo tenantInfo = getTenantInfo(tenantRepoInfo, context);
		if (tenantInfo == null || !tenantInfo.getContentDbName().equals(tenantRepoInfo.getContentDbName())) {
			// tenant and/or repository seems to be deleted => clean up expected
			MultiDcUnfinishedHelper.removeEntriesForContentDbName(tenantRepoInfo.getSourceZone(), tenantRepoInfo.getContentDbName(), context);
			MultiDcTenantRepoInfoHelper.remove(tenantRepoInfo, context);
		} else {
			MultiDcTenantRepoInfoHelper.update(tenantRepoInfo, context);
		}
	}

	/**
	 * Returns null when SystemDao reports no config entry for this repository and tenant.
	 */
	private TenantInfoMongo getTenantInfo(MultiDcTenantRepoInfo tenantRepoInfo, EcmContext context) {
		try {
			return (TenantInfoMongo) SystemDao.getInstance().getConfigEntry(tenantRepoInfo.getRepositoryId(), tenantRepoInfo.getTenantId(), context)
					.getSecond();
		} catch (CmisObjectNotFoundException e) {
			return null;
		}
	}

	/**
	 * Checks only tracking entries created more than 86,400,000 ms ago. It logs an error when
	 * there is no resume point, or when the resume point's interval start is over an hour behind.
	 * It logs a warning when that start is over 30 minutes behind; e.g. 45 minutes behind gives a
	 * warning. Runtime errors are only logged, so delay reporting never stops replication.
	 */
	private void logDelays(MultiDcTenantRepoInfo activeTenantRepo) {
		if (activeTenantRepo == null) {
			return;
		}

		try {
			long now = getCurrentTime();

			if (activeTenantRepo.getCreationTime() < now - 1000 * 60 * 60 * 24) {
				ContentIdInfo lastReplicatedContentIdInfo = activeTenantRepo.getLastReplicatedContentIdInfo();
				if (lastReplicatedContentIdInfo == null) {
					Tracer.logError(logger, "Replication has no lastReplicatedContentIdInfo: " + activeTenantRepo.toString(), null, null, null);
				} else if (lastReplicatedContentIdInfo.getStartTimeOfInterval() < now - 1000 * 60 * 60) {
					Tracer.logError(logger, "Replication more than 1 hour delayed: " + activeTenantRepo.toString(), null, null, null);
				} else if (lastReplicatedContentIdInfo.getStartTimeOfInterval() < now - 1000 * 60 * 30) {
					Tracer.logWarning(logger, "Replication more than 30 minutes delayed: " + activeTenantRepo.toString(), null);
				}
			}
		} catch (RuntimeException e) {
			Tracer.logError(logger, "replication problem", e, null, null);
		}
	}

	/**
	 * True only when strictly more than VERY_OLD_AGE ms have passed since the interval start.
	 */
	private boolean isVeryOld(ContentIdInfo contentIdInfo) {
		long now = getCurrentTime();

		if (now - contentIdInfo.getStartTimeOfInterval() > VERY_OLD_AGE) {
			return true;
		}

		return false;
	}

	/**
	 * Overridable clock used by logDelays and isVeryOld. getUntilTime and the run timing call
	 * System.currentTimeMillis directly.
	 */
	protected long getCurrentTime() {
		return System.currentTimeMillis();
	}

	@Override
	protected String getStatusOfSubclass() {
		return RETURN_L1 + "Base Numbers: numActiveRuns: " + numActiveRuns + " - lastActiveRun: " + EcmUtils.formatDate(lastActiveRun)
				+ " - durationActiveRun: " + durationActiveRun;
	}

}
