/*
 * Starts and controls the backend's background work through static state shared by all instances.
 * initEcmConfig, under the startSync lock, loads the configuration if needed, synchronises the
 * stored settings once, then builds and starts a fixed list of synchronizer threads, most of which
 * are given the main server synchronizer; stopBackgroundProcesses empties that list again. The
 * other static methods find threads by name, enable or disable them and report which have ended.
 * The instance methods answer main-server and statistics questions for the subclasses.
 */
package com.sap.ecm.gateway.mongo.repository;

import com.sap.ecm.gateway.clustergroup.ClusterGroupSynchronizer;
import com.sap.ecm.gateway.clustergrouprepo.ClusterGroupRepoSynchronizer;
import com.sap.ecm.gateway.clustergrouprepo.transport.ClusterGroupRepoTransportSynchronizer;
import com.sap.ecm.gateway.dr.DisasterRecoveryActivationSynchronizer;
import com.sap.ecm.gateway.dr.DisasterRecoverySynchronizer;
import com.sap.ecm.gateway.dr.DisasterRecoveryTakeoverSynchronizer;
import com.sap.ecm.gateway.mongo.fulltext.HanaPersistenceSynchronizer;
import com.sap.ecm.gateway.mongo.fulltext.HanaProblemSynchronizer;
import com.sap.ecm.gateway.mongo.fulltext.HanaSearchFromHereSynchronizer;
import com.sap.ecm.gateway.multidc.MultiDcSynchronizer;
import com.sap.ecm.gateway.simpledr.SimpleDrSynchronizer;
import com.sap.ecm.gateway.transfer.TransferSynchronizer;
import com.sap.ecm.gateway.cmis.services.RemoveOutdatedRetentionsSynchronizer;
import com.sap.ecm.gateway.commons.util.Synchronizer;
import com.sap.ecm.gateway.data.api.DbStatistic;
import com.sap.ecm.gateway.mongo.accessors.BaseSettingsSynchronizer;
import com.sap.ecm.gateway.mongo.accessors.DbAndConfigAccessor;
import com.sap.ecm.gateway.mongo.accessors.EcmSystemDataSynchronizer;
import com.sap.ecm.gateway.mongo.accessors.GeneralCleanupSynchronizer;
import com.sap.ecm.gateway.mongo.accessors.MainServerSynchronizer;
import com.sap.ecm.gateway.mongo.accessors.RepositoriesSyncEntriesSynchronizer;
import com.sap.ecm.gateway.mongo.accessors.ResourceControlSynchronizer;
import com.sap.ecm.gateway.mongo.db.MainServerInfo;
import com.sap.ecm.gateway.mongo.db.MongoDbMainServerHelper;
import com.sap.ecm.gateway.mongo.fulltext.ElasticSearchPersistenceSynchronizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;

/**
 * Base of the data access objects. Owns the start-up of the backend: configuration, the first
 * synchronisation of the settings stored in MongoDB and the background synchronizer threads.
 */
public abstract class BackendDao {

	private static Logger logger = Logger.getLogger(BackendDao.class);

	/**
	 * Lock held by initEcmConfig, stopBackgroundProcesses and every method that walks the
	 * synchronizer list, so none of them sees the list half built or half cleared.
	 */
	private static final Object startSync = new Object();
	/**
	 * Volatile so isStarted can read it without taking startSync.
	 */
	private static volatile boolean started = false;
	/**
	 * Kept apart from the list because most synchronizers receive it in their constructor and
	 * isMainServer asks it directly; null before start and after stop.
	 */
	private static MainServerSynchronizer mainServerSynchronizer = null;
	/**
	 * Set on each start so getElasticSearchPersistenceSynchronizer can hand out the running
	 * instance.
	 */
	private static ElasticSearchPersistenceSynchronizer elasticSearchPersistenceSynchronizer = null;
	/**
	 * Every synchronizer thread in start order; filled only by initEcmConfig and cleared only by
	 * stopBackgroundProcesses.
	 */
	private static final List<Synchronizer> synchronizers = new ArrayList<Synchronizer>();

	/**
	 * Idempotent: loads the configuration when none is set yet, reads the settings stored in
	 * MongoDB and starts the background synchronizers.
	 */
	public static void initEcmConfig() {
		synchronized (startSync) {
			// A second caller, including one that was waiting on startSync while the first started
			// the backend, returns here without doing anything.
			if (started) {
				return;
			}
			// Loads only when no configuration is set, so one set earlier is kept. A read failure
			// becomes a CmisRuntimeException and started stays false, so a later call tries again.
			if (SystemDao.getConfig() == null) {
				try {
					EcmConfigurationData.init();
				} catch (IOException e) {
					throw new CmisRuntimeException("could not read the configuration", e);
				}
			}
			// the server's settings file (config_master), also over the bundle's configuration
			EcmConfigurationData.update(null);
			// Runs the first settings synchronisation in the calling thread, before any of the
			// threads below exist.
			DbAndConfigAccessor.syncOperationsAlsoForStartup(true, true);

			// Created first because most of the synchronizers that follow take it in their
			// constructor.
			mainServerSynchronizer = new MainServerSynchronizer();
			synchronizers.add(mainServerSynchronizer);
			synchronizers.add(new BaseSettingsSynchronizer(mainServerSynchronizer));
			synchronizers.add(new EcmMongoDbSynchronizer());
			synchronizers.add(new EcmServerTimeSynchronizer());
			synchronizers.add(new EcmSystemDataSynchronizer());
			synchronizers.add(new StatisticsCacheSynchronizer(mainServerSynchronizer));
			synchronizers.add(new ContentStoreStatisticsSynchronizer(mainServerSynchronizer));
			synchronizers.add(new DataCleanerSynchronizer(mainServerSynchronizer));
			synchronizers.add(new DbCleanerSynchronizer(mainServerSynchronizer));
			synchronizers.add(new UpgradeSynchronizer(mainServerSynchronizer));
			synchronizers.add(new ChangeMasterPasswordSynchronizer(mainServerSynchronizer));
			synchronizers.add(new GeneralCleanupSynchronizer(mainServerSynchronizer));
			synchronizers.add(new ResourceControlSynchronizer(mainServerSynchronizer));
			synchronizers.add(new RepositoriesSyncEntriesSynchronizer(mainServerSynchronizer));
			synchronizers.add(new RemoveOutdatedRetentionsSynchronizer(mainServerSynchronizer));
			// Also kept in its own field so getElasticSearchPersistenceSynchronizer can return it.
			elasticSearchPersistenceSynchronizer = new ElasticSearchPersistenceSynchronizer(mainServerSynchronizer);
			synchronizers.add(elasticSearchPersistenceSynchronizer);
			synchronizers.add(new HanaPersistenceSynchronizer(mainServerSynchronizer));
			synchronizers.add(new HanaProblemSynchronizer(mainServerSynchronizer));
			synchronizers.add(new HanaSearchFromHereSynchronizer(mainServerSynchronizer));
			synchronizers.add(new SimpleDrSynchronizer(mainServerSynchronizer));
			synchronizers.add(new TransferSynchronizer(mainServerSynchronizer));
			synchronizers.add(new MultiDcSynchronizer(mainServerSynchronizer));
			synchronizers.add(new DisasterRecoverySynchronizer(mainServerSynchronizer));
			synchronizers.add(new DisasterRecoveryActivationSynchronizer(mainServerSynchronizer));
			synchronizers.add(new DisasterRecoveryTakeoverSynchronizer());
			synchronizers.add(new ClusterGroupSynchronizer());
			synchronizers.add(new ClusterGroupRepoSynchronizer());
			synchronizers.add(new ClusterGroupRepoTransportSynchronizer(mainServerSynchronizer));
			// The threads are started only after the whole list is built; as daemons they do not
			// keep the JVM running at shutdown.
			for (Synchronizer next : synchronizers) {
				next.setDaemon(true);
				next.start();
			}
			// Set last, after every thread has been started.
			started = true;
			logger.info("backend started with " + synchronizers.size() + " synchronizers");
		}
	}

	public static boolean isStarted() {
		return started;
	}

	/** Asks every synchronizer to stop; the next start needs a new initEcmConfig. */
	public static void stopBackgroundProcesses() {
		synchronized (startSync) {
			// setStop asks each loop to end, and interrupt also breaks a thread out of a blocking
			// sleep or wait.
			for (Synchronizer next : synchronizers) {
				next.setStop();
				next.interrupt();
			}
			// Does not wait for the threads to end, so they may still be finishing when this
			// returns; with started false, the next initEcmConfig builds a new set.
			synchronizers.clear();
			mainServerSynchronizer = null;
			started = false;
		}
	}

	/** Enables or disables the background processes except the main server synchronizer. */
	public static void enableBackProcs(boolean enabled) {
		synchronized (startSync) {
			for (Synchronizer next : synchronizers) {
				// Skips the main server synchronizer by identity, so it stays enabled whatever the
				// flag.
				if (next != mainServerSynchronizer) {
					next.setEnabled(enabled);
				}
			}
		}
	}

	/** The process names ecmHelpInternal gives for ecmBackProcessRun, by their synchronizer's thread name. */
	private static final Map<String, String> PROCESS_NAMES = Map.of("baseSynchronizer", "EcmBaseSettingsSynchronizer",
			"dataCleaner", "EcmDataCleanerSynchronizer", "contentStoreStat", "EcmContentStoreStatisticsSynchronizer",
			"statisticsCache", "EcmStatisticsCacheSynchronizer");

	/** Runs one pass of the background process with the given name (as the help gives it, or the thread name) now. */
	public static void backProcessRun(String process) {
		Synchronizer found = null;
		synchronized (startSync) {
			for (Synchronizer next : synchronizers) {
				// The name is first looked up in PROCESS_NAMES, and a name not found there is
				// compared as the thread name itself; for example "dataCleaner" matches the thread
				// named EcmDataCleanerSynchronizer. If several threads share a name, the last one
				// in the list is taken.
				if (next.getName().equals(PROCESS_NAMES.getOrDefault(process, process))) {
					found = next;
				}
			}
		}
		// An unknown name, or any name before start, ends in IllegalArgumentException.
		if (found == null) {
			throw new IllegalArgumentException("no background process named " + process);
		}
		// Called after startSync is released, so start, stop and status calls are not held up
		// while runOnce runs.
		found.runOnce();
	}

	/** Adds the names of the background processes whose thread has ended; true if there are none. */
	public static boolean backProcessesAreRunning(List<String> failedProcesses) {
		// Appends to the caller's list without clearing it, so entries it already holds make the
		// result false.
		synchronized (startSync) {
			for (Synchronizer next : synchronizers) {
				// isAlive is false both for a thread that has ended and for one that was never
				// started.
				if (!next.isAlive()) {
					failedProcesses.add(next.getName());
				}
			}
		}
		return failedProcesses.isEmpty();
	}

	/**
	 * One line per synchronizer, as its thread name, a colon and its status text, in start order;
	 * empty before start.
	 */
	public static List<String> getSynchronizerStatus() {
		List<String> result = new ArrayList<String>();
		synchronized (startSync) {
			for (Synchronizer next : synchronizers) {
				result.add(next.getName() + ": " + next.getStatus());
			}
		}
		return result;
	}

	/**
	 * Null before the first initEcmConfig.
	 */
	public static ElasticSearchPersistenceSynchronizer getElasticSearchPersistenceSynchronizer() {
		return elasticSearchPersistenceSynchronizer;
	}

	public static SystemDao getSystemDao() {
		return SystemDao.getInstance();
	}

	public boolean isMainServer() {
		// Read into a local once, so a concurrent stop that nulls the field cannot cause a
		// NullPointerException between the check and the call; false before start and after stop.
		MainServerSynchronizer sync = mainServerSynchronizer;
		return sync != null && sync.isMainServer();
	}

	public String getMainServerId() {
		// Does not use mainServerSynchronizer; returns null when getMainServerInfo gives no info.
		MainServerInfo info = MongoDbMainServerHelper.getMainServerInfo();
		return info == null ? null : info.getServerIdentifier();
	}

	/** The statistics of one repository, per tenant. */
	public HashMap<String, List<DbStatistic>> getTenantStatisticData(String repositoryId) {
		// Reads the cached statistics through a new StatisticsCacheSynchronizer built with the
		// no-argument constructor, not through the running thread.
		return new StatisticsCacheSynchronizer().getStatisticFromCacheForTenants(repositoryId);
	}
}
