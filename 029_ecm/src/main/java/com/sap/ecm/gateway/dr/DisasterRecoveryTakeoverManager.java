/*
 * Runs a disaster-recovery takeover that turns the recovery landscape into the active one, and is
 * rejected on Cloud Foundry or outside a recovery landscape. takeOver first reconfigures MongoDB
 * and polls until all configured mongos, the replica set and the master connection look
 * consistent, then takes a task block and runs doTakeover under it. doTakeover is a resumable
 * chain of steps whose progress is stored through DisasterRecoveryTakeoverStateHelper, so a rerun
 * after a failure continues from the last recorded step. The block is released in a finally
 * clause, while the stored state survives failures.
 */
package com.sap.ecm.gateway.dr;

import com.mongodb.BasicDBObject;
import com.mongodb.Mongo;
import com.mongodb.ServerAddress;
import com.sap.ecm.gateway.clustergrouprepo.ClusterGroupRepoLocalEntry;
import com.sap.ecm.gateway.clustergrouprepo.ClusterGroupRepoLocalEntryHelper;
import com.sap.ecm.gateway.commands.EcmCommandInterpreter;
import com.sap.ecm.gateway.commons.api.TenantInfo;
import com.sap.ecm.gateway.commons.mongo.MongoDbTaskBlockingManager;
import com.sap.ecm.gateway.commons.mongo.MongoDbTaskBlockingManager.AlreadyBlockedException;
import com.sap.ecm.gateway.commons.mongo.MongoDbTaskBlockingManager.NoSuchBlockException;
import com.sap.ecm.gateway.commons.mongo.TaskBlock;
import com.sap.ecm.gateway.commons.mongo.TaskBlockNamespace;
import com.sap.ecm.gateway.commons.mongobasic.ConstDbsAndCollections;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.Member;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbAdminReader;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbAdminWriter;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbUtils;
import com.sap.ecm.gateway.commons.mongobasic.MongoDbWriteAnalyzer;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.api.RepositoryConfigEntry;
import com.sap.ecm.gateway.mongo.repository.SystemDao;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;

public class DisasterRecoveryTakeoverManager {

	private static Logger logger = Logger.getLogger(DisasterRecoveryTakeoverManager.class);
	

	/**
	 * The time argument must lie within five minutes of the server clock, as checked by checkTime.
	 * Order matters: MongoDB is reconfigured and verified before the block is taken, since the
	 * block itself lives in MongoDB. The finally clause releases the block on success and on
	 * failure alike.
	 */
	public static void takeOver(long time, EcmCommandInterpreter intr)
			throws AlreadyBlockedException, NoSuchBlockException {

		checkTime(time);
		
		if (ConstDbsAndCollections.isCloudFoundryRuntime()) {
			throw new CmisInvalidArgumentException("not implemented for CF");
		}
		
		DisasterRecoveryLandscapeIndicator.throwExceptionIfNotRecoveryLandscape();

		// A null user makes removeSourceMongoUser fall back to the source landscape user stored in
		// the DR info.
		EcmContext context = reconfigureMongoDb(null, intr);

		context.getAdditionalContextInfo().setDisasterRecoveryTakeover(true);

		TaskBlock block = block("command_owner", context);
		try {
			doTakeover(block, intr, context);
		} catch (RuntimeException e) {
			Tracer.logError(logger, "error takeOver", e, null, null);
			throw e;
		} finally {
			MongoDbTaskBlockingManager.unblock(block, context);
		}
	}

	/**
	 * Each check below polls until it passes or times out with a CmisRuntimeException. Only after
	 * all three checks pass is the source landscape's mongo user removed, using the admin context
	 * returned by checkMaster.
	 */
	public static EcmContext reconfigureMongoDb(String userToRemove, EcmCommandInterpreter intr) {

		MongoDbAdminWriter.reconfigureMongoDbForTakeover();
		printToIntr(intr, "mongo db reconfigured");

		checkStateOfAllMongos(intr);
		printToIntr(intr, "mongo dbs checked");

		checkReplSet(intr);
		printToIntr(intr, "replset checked");

		EcmContext context = checkMaster(intr);

		context.getAdditionalContextInfo().setDisasterRecoveryTakeover(true);

		printToIntr(intr, "master checked");

		removeSourceMongoUser(userToRemove, context);

		return context;
	}

	/**
	 * Resets the cached master, fetches a fresh admin context and accepts it only if the first
	 * address of the master-only connection, once normalized, is one of the configured hosts. Any
	 * RuntimeException leads to a retry after one second. The five-minute limit is checked before
	 * each try, so a slow try can run past it.
	 */
	private static EcmContext checkMaster(EcmCommandInterpreter intr) {
		long startTime = System.currentTimeMillis();
		while (true) {
			printToIntr(intr, "try checkMaster");
			if (System.currentTimeMillis() - startTime > (5 * 60 * 1000)) {
				throw new CmisRuntimeException("takeover: failed due to timeout");
			}
			try {
				EcmContext contextForMasterReset = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();

				EcmConfigForMongoDbMaster.resetMaster(contextForMasterReset);

				EcmContext newContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();

				Mongo mongoMetaDataMasterOnly = EcmConfigForMongoDbMaster.getMongoMetaDataMasterOnly(newContext);

				// Only the first address is compared; the master-only connection is expected to
				// point at one server.
				ServerAddress serverAddress = mongoMetaDataMasterOnly.getAllAddress().get(0);

				String host = serverAddress.getHost() + ":" + serverAddress.getPort();
				host = MongoDbUtils.normalizeMongoAddress(host);
				Set<String> normalizedHosts = EcmConfig.getNormalizedHosts();
				if (!normalizedHosts.contains(host)) {
					throw new CmisRuntimeException("takeover: master not correct");
				}
				return newContext;

			} catch (RuntimeException e) {

				Tracer.logError(logger, "takeover: master not available", e, null, null);
				EcmUtils.sleep(1000);
			}
		}
	}

	/**
	 * Polls the replica set member list, retrying every second for up to five minutes. It passes
	 * when the member count equals the configured host count, every member is a configured host,
	 * and every member is in state 1 (primary) or 2 (secondary), with at least one primary.
	 */
	private static void checkReplSet(EcmCommandInterpreter intr) {
		long startTime = System.currentTimeMillis();
		while (true) {
			printToIntr(intr, "try checkReplSet");
			if (System.currentTimeMillis() - startTime > (5 * 60 * 1000)) {
				throw new CmisRuntimeException("takeover: failed due to timeout");
			}
			try {
				// Closes the slave-ok connection first, so the member list is not read through a
				// connection opened before the reconfiguration.
				EcmConfig.closeSlaveOkMongoConnectionSync();

				List<Member> member = MongoDbWriteAnalyzer.getMemberObjects(false);

				Set<String> normalizedHosts = EcmConfig.getNormalizedHosts();

				// Because the sizes must match and each member must be a configured host, an old
				// host still in the set fails here or in the loop. For example, with 3 configured
				// hosts and 4 members, the size check fails.
				if (normalizedHosts.size() != member.size()) {
					throw new CmisRuntimeException("takeover: new memberset size wrong");
				}

				boolean masterAvailable = false;
				for (Member nextMember : member) {
					String nextMemberName = nextMember.getName();
					nextMemberName = MongoDbUtils.normalizeMongoAddress(nextMemberName);
					if (!normalizedHosts.contains(nextMemberName)) {
						throw new CmisRuntimeException("takeover: old mongo still in replset");
					}
					if (nextMember.getState() == 1) {
						masterAvailable = true;
					} else if (nextMember.getState() != 2) {
						throw new CmisRuntimeException(
								"takeover: mongo db not in corrrect state: " + nextMember.getState());
					}
				}
				if (!masterAvailable) {
					throw new CmisRuntimeException("takeover: no master available");
				}
				return;

			} catch (RuntimeException e) {

				Tracer.logError(logger, "takeover: failure after reconfiguration", e, null, null);
				EcmUtils.sleep(1000);
			}
		}
	}

	/**
	 * Asks every configured mongo for its replication status, retrying every five seconds for up
	 * to two minutes. The failure reason is also printed to the interpreter. It passes when there
	 * is one status per host, none is hidden, all name the same primary, that primary is a
	 * configured host, and exactly one status reports ismaster.
	 */
	private static void checkStateOfAllMongos(EcmCommandInterpreter intr) {
		long startTime = System.currentTimeMillis();
		while (true) {
			printToIntr(intr, "try checkStateOfAllMongos");
			if (System.currentTimeMillis() - startTime > (2 * 60 * 1000)) {
				throw new CmisRuntimeException("takeover: failed due to timeout");
			}
			try {
				Set<String> normalizedHosts = EcmConfig.getNormalizedHosts();

				List<BasicDBObject> replStatusList = MongoDbAdminReader.getReplStatusOfAllConfiguredMongos();

				if (normalizedHosts.size() != replStatusList.size()) {
					throw new CmisRuntimeException("takeover: invalid number of replStatusList: " + replStatusList);
				}

				// The first entry's primary is the reference that every other entry must match.
				// The size check above guarantees the list is not empty here.
				BasicDBObject firstBasicDBObject = replStatusList.get(0);
				String keyPrimary = "primary";
				String firstPrimary = (String) firstBasicDBObject.get(keyPrimary);
				firstPrimary = MongoDbUtils.normalizeMongoAddress(firstPrimary);

				if (!normalizedHosts.contains(firstPrimary)) {
					throw new CmisRuntimeException("takeover: primary not correct: " + replStatusList);
				}

				int masterCounter = 0;

				for (BasicDBObject basicDBObject : replStatusList) {
					Boolean isHidden = (Boolean) basicDBObject.get("hidden");

					if (Boolean.TRUE.equals(isHidden)) {
						throw new CmisRuntimeException("takeover: member still hidden: " + replStatusList);
					}

					String nextPrimary = (String) basicDBObject.get(keyPrimary);
					nextPrimary = MongoDbUtils.normalizeMongoAddress(nextPrimary);
					if (!nextPrimary.equals(firstPrimary)) {
						throw new CmisRuntimeException(
								"takeover: member with different primaries: " + replStatusList);
					}

					Boolean isMaster = (Boolean) basicDBObject.get("ismaster");
					if (Boolean.TRUE.equals(isMaster)) {
						masterCounter++;
					}
				}
				// A count of 0 or of 2 or more fails; for example, two mongos both reporting
				// ismaster during a split fails and is retried.
				if (masterCounter != 1) {
					throw new CmisRuntimeException("takeover: invalid number of masters: " + replStatusList);
				}
				return;

			} catch (RuntimeException e) {

				Tracer.logError(logger, "takeover: failure after reconfiguration", e, null, null);
				printToIntr(intr, "try checkStateOfAllMongos failed: " + e.getMessage());
				EcmUtils.sleep(5000);
			}
		}
	}

	/**
	 * A resumable state machine. Each if block runs one step and then stores the next state, so
	 * the progression is START, CLUSTER_GROUP_INFO_REMOVED, TENANT_REPOS_REMOVED, DR_INFO_REMOVED,
	 * FINISHED_WITH_DR_APPLICATION_ID_REPLACED. This differs from the enum's declaration order.
	 * Because the blocks are sequential ifs rather than else-ifs, a fresh run falls through all of
	 * them. A run that resumes at, say, TENANT_REPOS_REMOVED skips the first two steps. A step
	 * that failed before its update is redone on the next run, so each step must tolerate being
	 * repeated.
	 */
	static void doTakeover(TaskBlock block, EcmCommandInterpreter intr, EcmContext context)
			throws NoSuchBlockException, AlreadyBlockedException {

		boolean takeOverAlreadyFinished = isTakeoverAlreadyFinished(context);
		DisasterRecoveryTakeoverState disasterRecoveryTakeoverState = DisasterRecoveryTakeoverStateHelper.getState(context);

		// A completed takeover is reported as an error, and any leftover state record is removed
		// first, so it cannot trigger a resume later.
		if (takeOverAlreadyFinished) {
			if (disasterRecoveryTakeoverState != null) {
				DisasterRecoveryTakeoverStateHelper.remove(context);
			}
			throw new CmisRuntimeException("take over already finished");
		}

		if (disasterRecoveryTakeoverState == null) {
			disasterRecoveryTakeoverState = DisasterRecoveryTakeoverStateHelper.insert(context);
		}

		printToIntr(intr, "takeover started");

		if (disasterRecoveryTakeoverState.getState() == DisasterRecoveryTakeoverState.State.START) {

			// reblock on the same block runs before each step and inside the long repository loop.
			// It can also raise the declared block exceptions and stop the chain before the next
			// change.
			MongoDbTaskBlockingManager.reblock(block, context);

			printToIntr(intr, "start removing cluster group info");
			removeOptionalClusterGroupInfo(context);

			disasterRecoveryTakeoverState = DisasterRecoveryTakeoverStateHelper.update(disasterRecoveryTakeoverState,
					DisasterRecoveryTakeoverState.State.CLUSTER_GROUP_INFO_REMOVED, context);
		}
		if (disasterRecoveryTakeoverState
				.getState() == DisasterRecoveryTakeoverState.State.CLUSTER_GROUP_INFO_REMOVED) {

			MongoDbTaskBlockingManager.reblock(block, context);

			printToIntr(intr, "start removing not replicated repos");
			removeNotReplicateTenantRepos(block, intr, context);

			disasterRecoveryTakeoverState = DisasterRecoveryTakeoverStateHelper.update(disasterRecoveryTakeoverState,
					DisasterRecoveryTakeoverState.State.TENANT_REPOS_REMOVED, context);

		}
		if (disasterRecoveryTakeoverState
				.getState() == DisasterRecoveryTakeoverState.State.TENANT_REPOS_REMOVED) {

			MongoDbTaskBlockingManager.reblock(block, context);

			printToIntr(intr, "start removing all DR info");
			removeAllDrInfo(context);

			MongoDbTaskBlockingManager.reblock(block, context);

			// Runs after removeAllDrInfo. A failure between the two calls repeats the whole step
			// on the next run, because the state is stored only afterwards.
			DisasterRecoveryActivationSynchronizer.removeAllBlocksAndFrees(context);

			MongoDbTaskBlockingManager.reblock(block, context);
			disasterRecoveryTakeoverState = DisasterRecoveryTakeoverStateHelper.update(disasterRecoveryTakeoverState,
					DisasterRecoveryTakeoverState.State.DR_INFO_REMOVED, context);

		}
		if (disasterRecoveryTakeoverState
				.getState() == DisasterRecoveryTakeoverState.State.DR_INFO_REMOVED) {

			MongoDbTaskBlockingManager.reblock(block, context);

			printToIntr(intr, "start replacing stored DR Application ID");

			replaceStoredDrApplicationId(context);

			disasterRecoveryTakeoverState = DisasterRecoveryTakeoverStateHelper.update(disasterRecoveryTakeoverState,
					DisasterRecoveryTakeoverState.State.FINISHED_WITH_DR_APPLICATION_ID_REPLACED, context);
		}
		// The final state only triggers removal of the record. A run that failed after storing it
		// resumes here, and then isTakeoverAlreadyFinished stops later runs.
		if (disasterRecoveryTakeoverState
				.getState() == DisasterRecoveryTakeoverState.State.FINISHED_WITH_DR_APPLICATION_ID_REPLACED) {
			MongoDbTaskBlockingManager.reblock(block, context);
			DisasterRecoveryTakeoverStateHelper.remove(context);
		}		
	}

	private static void removeSourceMongoUser(String userToRemove, EcmContext context) {
		if (userToRemove == null) {
			userToRemove = DisasterRecoveryInfoHelper.getDisasterRecoveryInfo().getSourceLandscapeMongoUser();
		}
		MongoDbAdminWriter.removeMongoUser(userToRemove, context);
	}

	/**
	 * A null interpreter means silent operation. Each message is prefixed with the current server
	 * time.
	 */
	private static void printToIntr(EcmCommandInterpreter intr, String message) {
		if (intr != null) {
			Date date = new Date(System.currentTimeMillis());
			intr.println(date.toString() + ": " + message);
		}
	}

	/**
	 * The stored landscape entry is replaced first and the indicator is then reinitialized from
	 * it. After this, isTakeoverAlreadyFinished returns true.
	 */
	private static void replaceStoredDrApplicationId(EcmContext context) {
		DisasterRecoveryLandscapeIndicator.getInstance().replaceStoredLandscapeEntry(context);

		DisasterRecoveryLandscapeIndicator.getInstance().init(false, context);

	}

	/**
	 * The cluster group entry is optional, so a missing entry is not an error and the step still
	 * succeeds.
	 */
	private static void removeOptionalClusterGroupInfo(EcmContext context) {
		ClusterGroupRepoLocalEntry localEntry = ClusterGroupRepoLocalEntryHelper.getLocalEntry(false, context);
		if (localEntry != null) {
			ClusterGroupRepoLocalEntryHelper.remove(localEntry, context);
		}
	}

	private static void removeAllDrInfo(EcmContext context) {

		DisasterRecoveryManager.stopDisasterRecovery(context, System.currentTimeMillis());
	}

	/**
	 * Keeps only tenants whose content database belongs to an active DR tenant repository.
	 * Repository entries with no tenants are deleted entirely. For tenanted entries, each tenant
	 * whose content DB name is not in the replicated set is removed from its repository.
	 */
	private static void removeNotReplicateTenantRepos(TaskBlock block, EcmCommandInterpreter intr, EcmContext context)
			throws NoSuchBlockException, AlreadyBlockedException {

		List<DisasterRecoveryTenantRepoInfo> activeTenantRepos = DisasterRecoveryTenantRepoInfoHelper
				.getActiveTenantRepos(null, null, null, context);
		HashSet<String> replicatedContentDbNameSet = new HashSet<String>();
		for (DisasterRecoveryTenantRepoInfo disasterRecoveryTenantRepoInfo : activeTenantRepos) {
			replicatedContentDbNameSet.add(disasterRecoveryTenantRepoInfo.getContentDbName());
		}
		List<RepositoryConfigEntry> entries = SystemDao.getInstance().getAllConfigEntries(true, context);

		// The counter counts tenants and tenantless repositories, not repositories. A progress
		// line is printed once it exceeds 100, for example on reaching 101, and then the counter
		// restarts at 0.
		int counter = 0;
		for (RepositoryConfigEntry repositoryConfigEntry : entries) {
			List<TenantInfo> tenantInfos = repositoryConfigEntry.getTenantInfos();

			if (tenantInfos == null || tenantInfos.isEmpty()) {
				counter++;
				MongoDbTaskBlockingManager.reblock(block, context);
				SystemDao.getInstance().deleteRepositoryEntry(repositoryConfigEntry.getRepositoryId(),
						context);
			} else {
				for (TenantInfo tenantInfo : tenantInfos) {
					counter++;
					MongoDbTaskBlockingManager.reblock(block, context);
					if (!replicatedContentDbNameSet.contains(tenantInfo.getContentDbName())) {
						SystemDao.getInstance().removeTenant(repositoryConfigEntry.getRepositoryId(),
								tenantInfo.getTenantId(), context);
					}
				}
			}

			if (counter > 100) {
				printToIntr(intr, "next 100 repos checked");
				counter = 0;
			}
		}
	}

	/**
	 * Compares this application's URL with the stored landscape entry's value. Equality is taken
	 * to mean the takeover already completed, since the last step replaces that stored entry.
	 */
	private static boolean isTakeoverAlreadyFinished(EcmContext context) {
		boolean takeOverAlreadyFinished = false;

		String localApplicationUrl = DisasterRecoveryLandscapeIndicator.getInstance().getApplicationUrl();
		String storedApplicationUrl = DisasterRecoveryLandscapeIndicator.getInstance().getStoredLandscapeEntry(context)
				.getValue();
		if (localApplicationUrl.equals(storedApplicationUrl)) {
			takeOverAlreadyFinished = true;
		} else {
			takeOverAlreadyFinished = false;
		}
		return takeOverAlreadyFinished;
	}

	/**
	 * The namespace's own name serves as the block key, so every takeover request competes for one
	 * single block. A second concurrent caller gets AlreadyBlockedException.
	 */
	public static TaskBlock block(String owner, EcmContext context)
			throws AlreadyBlockedException {

		return MongoDbTaskBlockingManager.block(TaskBlockNamespace.DISASTER_RECOVERY_TAKEOVER,
				TaskBlockNamespace.DISASTER_RECOVERY_TAKEOVER.toString(), owner, context);
	}
	
	/**
	 * Accepts only times within five minutes either way of the server clock. With a current time
	 * of 1,000,000 ms, values from 700,000 to 1,300,000 pass. The error message echoes the server
	 * time for the caller to resend.
	 */
	private static void checkTime(long time) {
		long currentTime = System.currentTimeMillis();
		long border = 5 * 60 * 1000;
		if (time < (currentTime - border) || time > (currentTime + border)) {
			throw new CmisInvalidArgumentException("time provided out of scope please use " + currentTime);
		}
	}

}
