/*
 * Runs as a background worker that drives the active repository transport through its states, one
 * step per pass. A pass does work only on the main server outside local and cloud runtimes. It
 * loads the local cluster entry and global context and stops unless a transport is active and this
 * cluster is its source or target. handleTransport then picks the single branch whose state and
 * responsible cluster match, re-reads the entry after replication, does that step's work and
 * writes the next state. In this way the two clusters take turns advancing the shared entry.
 */
package com.sap.ecm.gateway.clustergrouprepo.transport;

import com.sap.ecm.gateway.api.wrapper.MongoServiceCommandWrapper;
import com.sap.ecm.gateway.clustergrouprepo.ClusterGroupRepoLocalEntry;
import com.sap.ecm.gateway.clustergrouprepo.ClusterGroupRepoLocalEntryHelper;
import com.sap.ecm.gateway.clustergrouprepo.mongo.ClusterGroupRepoGlobalContext;
import com.sap.ecm.gateway.clustergrouprepo.mongo.ClusterGroupRepoLocalContext;
import com.sap.ecm.gateway.clustergrouprepo.mongo.ClusterGroupRepoMongoData;
import com.sap.ecm.gateway.clustergrouprepo.mongo.ClusterGroupRepoMongoDb;
import com.sap.ecm.gateway.clustergrouprepo.transport.ClusterGroupRepoTransportEntryHelper.ClusterGroupRepoTransportEntry;
import com.sap.ecm.gateway.clustergrouprepo.transport.ClusterGroupRepoTransportLocalEntriesHelper.ClusterGroupRepoTransportLocalEntry;
import com.sap.ecm.gateway.commons.api.TenantInfo;
import com.sap.ecm.gateway.commons.mongobasic.ConstDbsAndCollections;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Synchronizer;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.api.RepositoryConfigEntry;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.mongo.accessors.MainServerSynchronizer;
import com.sap.ecm.gateway.mongo.db.RepConfigFetchInfo;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;
import com.sap.ecm.gateway.mongo.repository.SystemDao;

import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;

public class ClusterGroupRepoTransportSynchronizer extends Synchronizer {

	private static Logger logger = Logger.getLogger(ClusterGroupRepoTransportSynchronizer.class);

	/**
	 * Interval in milliseconds: 60 * 1000 = 60,000.
	 */
	private static final long ONE_MINUTE = 60 * 1000;
	
	/**
	 * Every pass skips execute() when isMainServer() returns false.
	 */
	private MainServerSynchronizer mainServerSynchonizer;
	
	/**
	 * Uses the given main-server checker; the no-argument constructor below builds a new
	 * MainServerSynchronizer instead, and both register the same synchronizer name.
	 */
	public ClusterGroupRepoTransportSynchronizer(MainServerSynchronizer msSync) {
		super("EcmClusterGroupRepoSynchronizer");
		mainServerSynchonizer = msSync;
	}

	public ClusterGroupRepoTransportSynchronizer() {
		super("EcmClusterGroupRepoSynchronizer");
		mainServerSynchonizer = new MainServerSynchronizer();
	}
	
	/**
	 * Hands control to runLoop with a 60,000 ms sleep time, and sleepFirst false requests no sleep
	 * before the first pass.
	 */
	@Override
	public void run() {
		String stackInfo = "EcmClusterGroupRepoTransportSynchronizer.run()";
		long timeToSleep = ONE_MINUTE;
		boolean sleepFirst = false;
		runLoop(stackInfo, timeToSleep, sleepFirst);
	}
	
	/**
	 * Records the start time and runs one pass when the conditions below hold. Statistics are then
	 * recorded with the error flag false on success and true when a RuntimeException escapes. The
	 * exception is rethrown after the statistics update, so the caller still sees it.
	 */
	@Override
	public long runOnce() {
		try{
			setStartTime();
			// Transport work happens only on a non-local, non-cloud-runtime deployment and only on
			// the main server; otherwise the pass just records statistics.
			if (!EcmConfig.runsLocal()
			    && !ConstDbsAndCollections.isCloudFoundryRuntime()
			    && mainServerSynchonizer.isMainServer() ){
				execute();
			}
			adaptStatData(false);
			return -1;
		}
		catch (RuntimeException ex) {
			adaptStatData(true);
			throw ex;
		}
	}

	/**
	 * Loads what it needs and exits quietly when this cluster has nothing to do: no cluster group
	 * entry, no active transport, or a transport whose source and target URLs both differ from
	 * this cluster's URL.
	 */
	private void execute() {

		EcmContext ecmContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		boolean throwExceptionIfNull = true;
		ClusterGroupRepoLocalEntry localEntry = 
				ClusterGroupRepoLocalEntryHelper.getLocalEntry(throwExceptionIfNull, ecmContext);
		if (localEntry == null) {
			// no cluster group enabled
			return;
		}
		ClusterGroupRepoGlobalContext clusterContext = ClusterGroupRepoMongoDb.initAndGetGlobalClusterContext(localEntry);

		ClusterGroupRepoTransportEntry transportEntry = 
				ClusterGroupRepoTransportEntryHelper.getActiveTransportEntry(localEntry, clusterContext);
		if (transportEntry == null) {
			// no transport in progress
			return;
		}
		String sourceClusterUrl = transportEntry.getSourceClusterUrl();
		String targetClusterUrl = transportEntry.getTargetClusterUrl();

		// The nested checks return only when the local URL matches neither end. A match on either
		// end continues, and handleTransport then decides whether the current state belongs to
		// this side.
		if (!(sourceClusterUrl.equals(localEntry.getClusterUrl()))) {
			if (!(targetClusterUrl.equals(localEntry.getClusterUrl()))) {
				// the current cluster is not affected by the transport
				return;
			}
		}

		// Built only after the early exits, so clusters outside the transport never initialise a
		// local context.
		ClusterGroupRepoLocalContext localClusterContext = ClusterGroupRepoMongoDb.initAndGetLocalClusterContext();

		handleTransport(
				localEntry,
				transportEntry,
				clusterContext,
				localClusterContext);
	}

	/**
	 * Guards each step against acting on a stale copy of the entry. It waits for replication in
	 * the global context, then looks the entry up again by its change token. A null result means
	 * no entry with that token exists any more, and the CmisRuntimeException ends the pass before
	 * any step work is done. The next pass starts again from a fresh read.
	 */
	private void checkDurabilityOfTransportEntry(
			ClusterGroupRepoLocalEntry localEntry,
			ClusterGroupRepoTransportEntry transportEntry,
			ClusterGroupRepoGlobalContext clusterContext)
	{
		ClusterGroupRepoMongoDb.waitForReplication(localEntry.getMongoData(), clusterContext);

		ClusterGroupRepoTransportEntry refetchedTransportEntry = 
				ClusterGroupRepoTransportEntryHelper.getEntryByChangeToken(localEntry, transportEntry.getChangeToken(), clusterContext);
		if (refetchedTransportEntry == null) {
			throw new CmisRuntimeException("transport entry changed");
		}
	}

	/**
	 * Runs at most one transition per call, and each branch requires both the current state and
	 * the cluster responsible for it. INITIALIZED, CONTENT_COPIED, REPO_UNBLOCKED_IN_TARGET,
	 * START_CLEAN_UP and TARGET_SERVER_CLEANED_UP are handled on the source; every other non-final
	 * state is handled on the target. A state owned by the other cluster, or FINISHED, matches no
	 * branch and does nothing. For example, the source cluster leaves
	 * COMPLETE_REPO_BLOCK_IN_SOURCE untouched until the target advances the entry.
	 */
	private void handleTransport(
			ClusterGroupRepoLocalEntry localEntry,
			ClusterGroupRepoTransportEntry transportEntry,
			ClusterGroupRepoGlobalContext clusterContext,
			ClusterGroupRepoLocalContext localClusterContext)
	{
		// The called method writes the next state itself, which is either
		// COMPLETE_REPO_BLOCK_IN_SOURCE or START_CLEAN_UP with a reason.
		if (transportEntry.getState() == ClusterGroupRepoTransportState.INITIALIZED
				&& localEntry.getClusterUrl().equals(transportEntry.getSourceClusterUrl()))
		{
			// update state COMPLETE_REPO_BLOCK_IN_SOURCE in source cluster
			
			checkDurabilityOfTransportEntry(localEntry, transportEntry, clusterContext);
			
			sourceClusterBlockOpsAndCheckRepoExists(
					localEntry,
					transportEntry,
					clusterContext,
					localClusterContext);

			return;
		}

		// The target side blocks changes and checks that the target repository id is free; the
		// called method writes the next state.
		if (transportEntry.getState() == ClusterGroupRepoTransportState.COMPLETE_REPO_BLOCK_IN_SOURCE
				&& localEntry.getClusterUrl().equals(transportEntry.getTargetClusterUrl()))
		{
			// update state COMPLETE_REPO_BLOCK_IN_TARGET in target cluster
			
			checkDurabilityOfTransportEntry(localEntry, transportEntry, clusterContext);
			
			targetClusterBlockOpsAndCheckRepoExists(
					localEntry,
					transportEntry,
					clusterContext,
					localClusterContext);

			return;
		}

		if (transportEntry.getState() == ClusterGroupRepoTransportState.COMPLETE_REPO_BLOCK_IN_TARGET
				&& localEntry.getClusterUrl().equals(transportEntry.getTargetClusterUrl()))
		{
			checkDurabilityOfTransportEntry(localEntry, transportEntry, clusterContext);
		
			// create repo in the dummy account of the target cluster
			targetClusterCreateRepoInDummyAccount(localEntry, transportEntry, clusterContext);

			// update state REPO_CREATED_IN_TARGET in target cluster
			
			ClusterGroupRepoTransportEntryHelper.updateActiveEntry(
					localEntry, transportEntry,
					ClusterGroupRepoTransportState.REPO_CREATED_IN_TARGET,
					null,
					clusterContext);
			return;
		}

		// From here on, each branch consists of the durability check followed by one state update
		// with no info value, alternating between the clusters as the state requires.
		if (transportEntry.getState() == ClusterGroupRepoTransportState.REPO_CREATED_IN_TARGET
				&& localEntry.getClusterUrl().equals(transportEntry.getTargetClusterUrl()))
		{
			checkDurabilityOfTransportEntry(localEntry, transportEntry, clusterContext);
			
			// update state CONTENT_COPIED in target cluster
			
			ClusterGroupRepoTransportEntryHelper.updateActiveEntry(
					localEntry, transportEntry,
					ClusterGroupRepoTransportState.CONTENT_COPIED,
					null,
					clusterContext);
			return;
		}
		
		if (transportEntry.getState() == ClusterGroupRepoTransportState.CONTENT_COPIED
				&& localEntry.getClusterUrl().equals(transportEntry.getSourceClusterUrl()))
		{
			checkDurabilityOfTransportEntry(localEntry, transportEntry, clusterContext);
			
			ClusterGroupRepoTransportEntryHelper.updateActiveEntry(
					localEntry, transportEntry,
					ClusterGroupRepoTransportState.REPO_ACCOUNT_CHANGED_IN_SOURCE,
					null,
					clusterContext);
			return;
		}

		if (transportEntry.getState() == ClusterGroupRepoTransportState.REPO_ACCOUNT_CHANGED_IN_SOURCE
				&& localEntry.getClusterUrl().equals(transportEntry.getTargetClusterUrl()))
		{
			checkDurabilityOfTransportEntry(localEntry, transportEntry, clusterContext);
			
			ClusterGroupRepoTransportEntryHelper.updateActiveEntry(
					localEntry, transportEntry,
					ClusterGroupRepoTransportState.REPO_ACCOUNT_CHANGED_IN_TARGET,
					null,
					clusterContext);
			return;
		}

		if (transportEntry.getState() == ClusterGroupRepoTransportState.REPO_ACCOUNT_CHANGED_IN_TARGET
				&& localEntry.getClusterUrl().equals(transportEntry.getTargetClusterUrl()))
		{
			checkDurabilityOfTransportEntry(localEntry, transportEntry, clusterContext);
			
			ClusterGroupRepoTransportEntryHelper.updateActiveEntry(
					localEntry, transportEntry,
					ClusterGroupRepoTransportState.REPO_UNBLOCKED_IN_TARGET,
					null,
					clusterContext);
			return;
		}

		if (transportEntry.getState() == ClusterGroupRepoTransportState.REPO_UNBLOCKED_IN_TARGET
				&& localEntry.getClusterUrl().equals(transportEntry.getSourceClusterUrl()))
		{
			checkDurabilityOfTransportEntry(localEntry, transportEntry, clusterContext);
			
			ClusterGroupRepoTransportEntryHelper.updateActiveEntry(
					localEntry, transportEntry,
					ClusterGroupRepoTransportState.START_CLEAN_UP,
					null,
					clusterContext);
			return;
		}
		
		if (transportEntry.getState() == ClusterGroupRepoTransportState.START_CLEAN_UP
				&& localEntry.getClusterUrl().equals(transportEntry.getSourceClusterUrl()))
		{
			checkDurabilityOfTransportEntry(localEntry, transportEntry, clusterContext);
			
			ClusterGroupRepoTransportEntryHelper.updateActiveEntry(
					localEntry, transportEntry,
					ClusterGroupRepoTransportState.SOURCE_SERVER_CLEANED_UP,
					null,
					clusterContext);
			return;
		}

		if (transportEntry.getState() == ClusterGroupRepoTransportState.SOURCE_SERVER_CLEANED_UP
				&& localEntry.getClusterUrl().equals(transportEntry.getTargetClusterUrl()))
		{
			checkDurabilityOfTransportEntry(localEntry, transportEntry, clusterContext);
			
			ClusterGroupRepoTransportEntryHelper.updateActiveEntry(
					localEntry, transportEntry,
					ClusterGroupRepoTransportState.TARGET_SERVER_CLEANED_UP,
					null,
					clusterContext);
			return;
		}

		// The last step runs on the source and passes the entry to finishTransport rather than to
		// updateActiveEntry.
		if (transportEntry.getState() == ClusterGroupRepoTransportState.TARGET_SERVER_CLEANED_UP
				&& localEntry.getClusterUrl().equals(transportEntry.getSourceClusterUrl()))
		{
			checkDurabilityOfTransportEntry(localEntry, transportEntry, clusterContext);
		
			// update entry state to FINISHED
			ClusterGroupRepoTransportEntryHelper.finishTransport(
					localEntry, transportEntry, clusterContext);
			return;
		}
	}

	/**
	 * Blocks changes on the source cluster, then decides whether the transport can continue. After
	 * the block is durable, the transport goes to START_CLEAN_UP with a reason if the
	 * configuration is missing or any tenant's repository does not use the content store.
	 * Otherwise the state becomes COMPLETE_REPO_BLOCK_IN_SOURCE.
	 */
	private void sourceClusterBlockOpsAndCheckRepoExists(
			ClusterGroupRepoLocalEntry localEntry,
			ClusterGroupRepoTransportEntry transportEntry,
			ClusterGroupRepoGlobalContext clusterContext,
			ClusterGroupRepoLocalContext localClusterContext)
	{
		ClusterGroupRepoTransportLocalEntry localTransportEntry = 
			ClusterGroupRepoTransportLocalEntriesHelper.getEntry(localClusterContext);
		// At most one local transport entry is expected here, so a leftover one is logged and
		// removed by its change token before the new block is inserted.
		if (localTransportEntry != null) {
			Tracer.logError(logger, ("local transportEntry must be null:" + localTransportEntry.toString()), null, null, null);
			ClusterGroupRepoTransportLocalEntriesHelper.remove(localTransportEntry.getChangeToken(), localClusterContext);
		}
		
		// insert local entry to block processing of all operations that change the repository
		localTransportEntry = ClusterGroupRepoTransportLocalEntriesHelper
				.sourceClusterInsertBlockRepoChanges(
					transportEntry.getSourceRepositoryId(),
					localClusterContext
				);
		
		// Taken right after the insert, so the durability wait below is measured from when the
		// block was written, including the time spent in the following check.
		long timeAfterInsert = System.currentTimeMillis();
		
		ClusterGroupRepoTransportLocalEntriesHelper
				.checkDurabilityOfLocalTransportEntry(localTransportEntry, localClusterContext);

		// wait for the block to be durable
		while (!(ClusterGroupRepoTransportBlockControl.isBlockSettingDurable(timeAfterInsert))) {
			// Polls every 5,000 ms, with no upper limit, until the block counts as durable for the
			// recorded time.
			EcmUtils.sleep(5000L);
		}

		// check if the repository still exists
		EcmContext mainContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		// Read only once the block is durable, with a fresh admin context, to see whether the
		// source repository still exists.
		RepositoryConfigEntry config = 
				SystemDao.getInstance().getConfigEntry(transportEntry.getSourceRepositoryId(), mainContext);
		if (config == null) {
			// source repo is missing
			ClusterGroupRepoTransportEntryHelper.updateActiveEntry(
					localEntry,
					transportEntry,
					ClusterGroupRepoTransportState.START_CLEAN_UP,
					ClusterGroupRepoTransportInfo.SOURCE_REPO_MISSING,
					clusterContext);
			return;
		}
		
		RepositoryConfigEntryMongo configEntryMongo = (RepositoryConfigEntryMongo) config;
		List<TenantInfo> tenantInfos = configEntryMongo.getTenantInfos();
		boolean allReposUseContentStore = true;
		// A null tenant list leaves the flag true, so the transport continues. Otherwise each
		// tenant gets an admin context copied from the main one, and the first repository that
		// does not use the content store stops the loop. With tenants A, B and C where B does not,
		// C is never checked.
		if (tenantInfos != null) {
			for (TenantInfo info : tenantInfos) {
				EcmContext ecmContext = EcmConfigForMongoDbMaster.getAdminContextWithCopiedMasterCounter(info.getTenantId(), mainContext);
				RepositoryDao repoDao = RepositoryDao.getRepositoryDao(ecmContext, config.getRepositoryId());
				if (!(repoDao.useContentStore())) {
					allReposUseContentStore = false;
					break;
				}
			}
		}
		
		if (!(allReposUseContentStore)) {
			// content stored in MongoDB: abort the transport
			ClusterGroupRepoTransportEntryHelper.updateActiveEntry(
					localEntry,
					transportEntry,
					ClusterGroupRepoTransportState.START_CLEAN_UP,
					ClusterGroupRepoTransportInfo.SOURCE_REPO_CONTENT_IN_MONGODB,
					clusterContext);
			return;
		}
			
		// The local database data is set on the entry object before that object is passed to the
		// state update below.
		ClusterGroupRepoMongoData mongoData = localClusterContext.getLocalMongoData();

		transportEntry.setSourceMongoData(mongoData);
		
		ClusterGroupRepoTransportEntryHelper.updateActiveEntry(
				localEntry,
				transportEntry,
				ClusterGroupRepoTransportState.COMPLETE_REPO_BLOCK_IN_SOURCE,
				null,
				clusterContext);
	}

	/**
	 * Target-side counterpart of the source block: it clears any leftover local entry, blocks the
	 * target repository id and waits until the block is durable. It then requires that no
	 * repository with the target id exists yet. An existing one sends the transport to
	 * START_CLEAN_UP with TARGET_REPO_ALREADY_EXISTS; otherwise the state becomes
	 * COMPLETE_REPO_BLOCK_IN_TARGET.
	 */
	private void targetClusterBlockOpsAndCheckRepoExists(
			ClusterGroupRepoLocalEntry localEntry,
			ClusterGroupRepoTransportEntry transportEntry,
			ClusterGroupRepoGlobalContext clusterContext,
			ClusterGroupRepoLocalContext localClusterContext)
	{
		ClusterGroupRepoTransportLocalEntry localTransportEntry = 
			ClusterGroupRepoTransportLocalEntriesHelper.getEntry(localClusterContext);
		if (localTransportEntry != null) {
			Tracer.logError(logger, ("local transportEntry must be null:" + localTransportEntry.toString()), null, null, null);
			ClusterGroupRepoTransportLocalEntriesHelper.remove(localTransportEntry.getChangeToken(), localClusterContext);
		}
		
		// insert local entry to block processing of all operations that change the repository
		localTransportEntry = ClusterGroupRepoTransportLocalEntriesHelper
				.targetClusterInsertBlockRepoChanges(
					transportEntry.getTargetRepositoryId(),
					localClusterContext
				);
		
		long timeAfterInsert = System.currentTimeMillis();
		
		ClusterGroupRepoTransportLocalEntriesHelper
				.checkDurabilityOfLocalTransportEntry(localTransportEntry, localClusterContext);

		// wait for the block to be durable
		while (!(ClusterGroupRepoTransportBlockControl.isBlockSettingDurable(timeAfterInsert))) {
			EcmUtils.sleep(5000L);
		}

		// Check, if a repository with the target repository id already exists
		RepositoryConfigEntry config = 
				MongoServiceCommandWrapper.getRepositoryConfigEntry(transportEntry.getTargetRepositoryId());

		if (config != null) {
			// repository already exists
			ClusterGroupRepoTransportEntryHelper.updateActiveEntry(
					localEntry,
					transportEntry,
					ClusterGroupRepoTransportState.START_CLEAN_UP,
					ClusterGroupRepoTransportInfo.TARGET_REPO_ALREADY_EXISTS,
					clusterContext);
		} else {
			// repo can be created
			ClusterGroupRepoTransportEntryHelper.updateActiveEntry(
					localEntry,
					transportEntry,
					ClusterGroupRepoTransportState.COMPLETE_REPO_BLOCK_IN_TARGET,
					null,
					clusterContext);
		}
	}
	
	/**
	 * Creates the target repository configuration in the dummy account named by the transport
	 * entry, then advances to REPO_CREATED_IN_TARGET. The insert happens only when no
	 * configuration is found, so repeating this step after an earlier partial run does not insert
	 * a second one.
	 */
	private void targetClusterCreateRepoInDummyAccount(
			ClusterGroupRepoLocalEntry localEntry,
			ClusterGroupRepoTransportEntry transportEntry,
			ClusterGroupRepoGlobalContext clusterContext) {
		
		String sourceRepositoryId = transportEntry.getSourceRepositoryId();
		String targetRepositoryId = transportEntry.getTargetRepositoryId();
		
		EcmContext mainContextWithDummyAccount =
				EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(transportEntry.getTargetDummyAccount());
		
		RepConfigFetchInfo fetchInfo = new RepConfigFetchInfo();
		boolean configInDummyAccountExists = false;
		// Existence is probed through the exception: CmisObjectNotFoundException means absent and
		// a normal return means present. Any other exception propagates and ends the pass.
		try {
			SystemDao.getInstance().getConfigEntry(targetRepositoryId, fetchInfo, mainContextWithDummyAccount);
			configInDummyAccountExists = true;
		} catch (CmisObjectNotFoundException exc) {
			configInDummyAccountExists = false;
		}
		
		if (!configInDummyAccountExists) {
			
			// The configuration comes from the remote-configuration helper using the transport
			// entry and the target id, and it is inserted together with both repository ids.
			RepositoryConfigEntryMongo remoteRepConfigEntry = 
					ClusterGroupRepoRemoteRepositoryConfigHelper.getRepositoryConfigEntryByRepositoryId(transportEntry, targetRepositoryId);

			SystemDao.getInstance().insertRepositoryForTransport(
					remoteRepConfigEntry,
					sourceRepositoryId,
					targetRepositoryId,
					mainContextWithDummyAccount);
		}
		
		// Local replication is awaited so that the re-read below sees the inserted configuration.
		ClusterGroupRepoLocalContext localClusterContext = ClusterGroupRepoMongoDb.initAndGetLocalClusterContext();
		ClusterGroupRepoTransportLocalEntriesHelper.waitForLocalReplication(localClusterContext);

		// This second read sits outside any try block. If the configuration is still not found,
		// the exception ends the pass before the state update, and the next pass repeats this
		// step.
		fetchInfo = new RepConfigFetchInfo();
		// check if the repository entry really exists
		SystemDao.getInstance().getConfigEntry(targetRepositoryId, fetchInfo, mainContextWithDummyAccount);
		
		ClusterGroupRepoTransportEntryHelper.updateActiveEntry(
				localEntry,
				transportEntry,
				ClusterGroupRepoTransportState.REPO_CREATED_IN_TARGET,
				null,
				clusterContext);
	}
}
