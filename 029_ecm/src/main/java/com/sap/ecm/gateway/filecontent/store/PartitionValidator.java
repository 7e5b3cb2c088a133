/*
 * Writes and checks the metadata properties file that marks a mounted partition as belonging to a
 * cluster. markPartition builds the properties and markPartitionWith stores them. The write holds
 * a ".lock" file beside the metadata file, writes a temporary file, then deletes the original and
 * renames the temporary file into its place, while an open stream on the lock file tells whether
 * the partition was lost. The check and query methods each reload the metadata file through the
 * PropertyFileManager and compare its values with this instance's cluster id or the expected
 * partition, mode or mount point.
 */
package com.sap.ecm.gateway.filecontent.store;

import com.sap.ecm.gateway.commons.mongobasic.ConstDbsAndCollections;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Important information: The functions "is..." and "can..." are not allowed to throw an exception caused due wrong user input!
 */
public class PartitionValidator {

	private static final Logger LOGGER = Logger.getLogger(PartitionManager.class);
	
	/**
	 * Property keys of the metadata file; markPartition writes all five, and the check methods
	 * read them back.
	 */
	public static final String PARTITION_KEY = "partition";
	public static final String CLUSTER_ID_KEY = "clusterId";
	public static final String CREATION_TIMESTAMP_KEY = "created";
	public static final String CHECK = "check";
	public static final String MODE = "mode";

	/**
	 * Compared with the cluster id stored in each metadata file by checkCorrectCluster and with a
	 * passed id by checkClusterId.
	 */
	private String clusterId;
	private PropertyFileManager propertyFileManager;
	
	public PartitionValidator(PropertyFileManager propertyFileManager, String clusterId) {
		this.propertyFileManager = propertyFileManager;
		this.clusterId = clusterId;
	}

	// in case or error or lost partition try to do proper clean up...
	public synchronized void markPartition(String partitionPath, String partition, boolean forced, PartitionManager.Mode mode) throws IOException {
		Map<String, String> props = new HashMap<String, String>();
		props.put(PARTITION_KEY, partition);
		props.put(CLUSTER_ID_KEY, clusterId);
		props.put(CREATION_TIMESTAMP_KEY, new Date().toString());
		// Stored inverted, so a forced mark writes check=false and checkBackupEnabled then skips
		// the snapshot check for that partition.
		props.put(CHECK, Boolean.toString(!forced)); // write the opposite of parameter forced
		props.put(MODE, mode.name());
		markPartitionWith(partitionPath, partition, props);
	}
	
	protected synchronized void markPartitionWith(String partitionPath, String partition, Map<String, String> props) throws IOException {
		// The lock file name is this file's absolute path plus ".lock".
		File propertiesFile = propertyFileManager.createDefaultMetadataFile(partitionPath);
		// lock file
		File lock = lock(propertiesFile);
		// A null lock means the lock file already exists. The synchronized modifier only covers
		// callers of this instance, while the lock file is seen by any process sharing the
		// partition.
		if (lock != null) {
			try {
				// protect access to temporaryPartitionMetaFile by activation lock, fail if partition cannot be activated
				// no protection for lost partition during property file de(serialization)!
				FileOutputStream protector = protect(partitionPath, lock);
				try {
					// create property file a temporary partition info
					File tmpFile = propertyFileManager.createTemporaryMetadataFile(partitionPath);
					// The temporary file is fully written before the original is touched, so a
					// failure here leaves the existing metadata as it was.
					propertyFileManager.writeMetaFile(tmpFile, props);
					// if partition get lost -> remove temporary info
					if (wasTriggered(protector)) { // protector was triggered -> lost partition
						LOGGER.error(lostPartitionAfterWritingTemporaryPartitionInfo(partition));
						deleteTemporaryPartitionInfo(tmpFile);
						throw new IOException(lostPartitionAfterWritingTemporaryPartitionInfo(partition));
					}
					// delete original partition info
					deleteOriginalPartitionInfo(propertiesFile, tmpFile);
					// rename temporary info to partition info
					renameTemporaryToActualPartitionInfo(tmpFile, propertiesFile);
					// if partition get lost -> log and fail
					if (wasTriggered(protector)) { // protector was triggered -> lost partition
						LOGGER.error(lostPartitionAfterRenamingTemporaryToActualPartitionInfo(partition));
						throw new IOException(lostPartitionAfterRenamingTemporaryToActualPartitionInfo(partition));
					}
				} finally {
					// partition still alive -> unprotect partition meta file
					unprotect(protector);
				}
			} finally {
				// unlock partition meta file
				unlock(lock);
			}
		} else {
			// This waits only so that a competing writer can finish. The attempt fails even when
			// the file appears, because the other writer's properties win.
			waitForPartitionInfoComplete(propertiesFile);
			LOGGER.error(parallelPartitionActivationAttemptEncountered(partition));
			throw new IOException(parallelPartitionActivationAttemptEncountered(partition));
		}
	}

	private static File lock(File file) throws IOException {
		File result = new File(file.getAbsolutePath() + ".lock");
		// createNewFile returns false when the file already exists, so a lock file left behind
		// blocks every later mark until it is removed by hand.
		if (result.createNewFile()) {
			return result;
		} else {
			return null;
		}
	}
	
	private static void unlock(File lock) {
		// A failed delete is only logged, but the leftover lock sends the next markPartitionWith
		// down the parallel-activation path.
		boolean ok = lock.delete();
		if (!ok) {
			LOGGER.error("Could not delete lock file with path '"+ lock.getAbsolutePath() + "'");
		}
	}

	private FileOutputStream protect(String partitionPath, File protectorFile) throws IOException {
		// The stream is opened on the lock file, and wasTriggered tests its file descriptor while
		// the metadata is replaced.
		FileOutputStream protector = new FileOutputStream(protectorFile);
		try {
			checkIsAttached(partitionPath); // check if partition is mounted
			// If checkIsAttached passed, the descriptor is tested once more before the caller
			// relies on the protector.
			if (wasTriggered(protector)) {
				throw new IOException("No partition attached at mount point '" + partitionPath +"'");
			}
		} catch (IOException e) {
			try {
				// Closing on failure keeps the descriptor from leaking when the IOException leaves
				// this method.
				protector.close(); // close protector on lost partition to enable later protector to be established
			} catch (IOException e1) {
			}
			// propagate IOException of unavailable partition
			throw e;
		}
		return protector;
	}

	private static boolean wasTriggered(FileOutputStream protector) throws IOException {
		// A FileDescriptor becomes invalid once its stream is closed, so true means the protector
		// was closed.
		return !protector.getFD().valid(); // closed protectorEnds are invalid
	}
	
	private static void unprotect(FileOutputStream protector) {
		try {
			protector.close();
		} catch (IOException e) {
		}
	}

	private static void deleteOriginalPartitionInfo(File propertiesFile, File tmpFile) throws IOException {
		// existed is read first because delete also returns false for a missing file, and a
		// missing original (first mark) is not an error.
		boolean existed = propertiesFile.exists();
		boolean deleted = propertiesFile.delete();
		if (existed && !deleted) {
			LOGGER.error(originalPartitionInfoCouldNotBeDeleted(propertiesFile));
			// to interrupt partition activation, delete the temporary partition info
			deleteTemporaryPartitionInfo(tmpFile);
			// propagate to fail partition activation
			throw new IOException(originalPartitionInfoCouldNotBeDeleted(propertiesFile));
		}
	}

	private static void deleteTemporaryPartitionInfo(File tmpFile) {
		boolean ok = tmpFile.delete();
		if (!ok) {
			LOGGER.error("Deletion of temporary partition info failed with path '"+ tmpFile.getAbsolutePath() + "'");
		}
	}

	private static void renameTemporaryToActualPartitionInfo(File tmpFile, File propertiesFile) throws IOException {
		// renameTo reports failure by returning false instead of throwing. By this point the
		// original file has already been deleted.
		boolean ok = tmpFile.renameTo(propertiesFile);
		if (!ok) {
			LOGGER.error(temporaryPartitionInfoCouldNotBeRenamed(tmpFile, propertiesFile));
			// interrupt, and don't update partition info
			deleteTemporaryPartitionInfo(tmpFile);
			throw new IOException(temporaryPartitionInfoCouldNotBeRenamed(tmpFile, propertiesFile));
		}
	}
	
	private static String originalPartitionInfoCouldNotBeDeleted(File propertiesFile) {return "Could not delete original partition info with path '"+ propertiesFile.getAbsolutePath() + "' - nothing changed";}
	private static String temporaryPartitionInfoCouldNotBeRenamed(File tmpFile, File propertiesFile) {return "Could not rename temporary partition info with path '"+ tmpFile.getAbsolutePath() + "' to actual partition info with path '"+ propertiesFile.getAbsolutePath() + "'";}
	private static String lostPartitionAfterWritingTemporaryPartitionInfo(String partition) {return "After writing temporary info, partition '" + partition +  "' was lost - partition info could be inconsistent";}
	private static String lostPartitionAfterRenamingTemporaryToActualPartitionInfo(String partition) {return "After renaming temporary to actual partition info, partition '" + partition +  "' was lost - partition info could be inconsistent";}
	private static String parallelPartitionActivationAttemptEncountered(String partition) {return "Parallel activation attempt of partition '" + partition + "' encountered - nothing changed";}

	public void checkBackupEnabled(String partitionPath) throws IOException {
		Map<String, String> propertiesMap = getPartitionInfo(partitionPath);
		// parseBoolean gives false for a missing key, so metadata without a check entry skips the
		// snapshot test.
		boolean check = Boolean.parseBoolean(propertiesMap.get(CHECK));
		if (check) {
			checkAlwaysBackupEnabled(partitionPath);
		}
	}

	public void checkAlwaysBackupEnabled(String partitionPath) throws IOException {
		try {
		// For a partition path "/data/p1" the directory looked for is "/data/p1/.snapshot".
		File snapshots = new File(partitionPath + File.separator + ".snapshot");
		if (!snapshots.exists()) { throw new IOException("Backup is not enabled for partition at mount point '"+ partitionPath +"' - no '.snapshot' directory"); }
		return;
		} catch(IOException e) {
			LOGGER.info(e.getMessage(), e);
			throw e;
		}
	}

	public void checkIsActive(String partitionPath) throws IOException {
		try {
			// A partition counts as active when its metadata file can be loaded, and any
			// IOException from loading propagates after being logged.
			getPartitionInfo(partitionPath);
			return;
		} catch(IOException e) {
			LOGGER.info(e.getMessage(), e);
			throw e;
		}
	}

	public void checkClusterId(String clusterId) throws IOException {
		// Unlike the other checks, this one throws without logging.
		if (!this.clusterId.equals(clusterId)) {
			String message = "Wrong cluster id used, DiasterRecovery passed id: "+clusterId+" expected was: "+this.clusterId;
			throw new IOException(message);
		}
	}

	public void checkIsAttached(String partitionPath) throws IOException {
		try {
			// In local runs and on the Cloud Foundry runtime the mount table is not read and every
			// path counts as attached.
			if (EcmConfig.runsLocal() || ConstDbsAndCollections.isCloudFoundryRuntime()) {
				return;
			}
			String content;
			try (InputStreamReader reader = new InputStreamReader(new FileInputStream("/proc/mounts"), Charset.defaultCharset())) {
				content = IOUtils.toString(reader);
			} catch (IOException exc) {
				throw new IOException("System file '/proc/mounts' not found - no partition information available", exc);
			}
			if (!isMountPoint(content, partitionPath)) {
				throw new IOException("No partition attached at mount point '"+ partitionPath + "'");
			} // no partition present
		} catch(IOException e) {
			LOGGER.info(e.getMessage(), e);
			throw e;
		}
	}
	
	/**
	 * Whether a line of the mount table (the text of /proc/mounts) has exactly this path as its mount point.
	 */
	public static boolean isMountPoint(String mounts, String path) {
		// The second whitespace-separated field is the mount point. For the line "/dev/sdb1
		// /data/p1 ext4 rw 0 0" fields[1] is "/data/p1". The comparison is exact, so "/data/p1/"
		// would not match, and lines with fewer than two fields are skipped.
		for (String line : mounts.split("\n")) {
			String[] fields = line.trim().split("\\s+");
			if (fields.length > 1 && fields[1].equals(path)) {
				return true;
			}
		}
		return false;
	}

	public boolean isWritable(String partitionPath) throws IOException {
		try {
			Map<String, String> propertiesMap = getPartitionInfo(partitionPath);
			String modeStr = propertiesMap.get(MODE);
			// A missing mode counts as READWRITE. An unknown name makes valueOf throw
			// IllegalArgumentException, which is logged as an error and rethrown.
			PartitionManager.Mode mode = (modeStr == null) ? PartitionManager.Mode.READWRITE : PartitionManager.Mode.valueOf(modeStr);
			if (mode == PartitionManager.Mode.READWRITE) { return true; }
			return false;
		} catch (IllegalArgumentException e) {
			LOGGER.error("Illegal value in "+MODE+" property of partition properties", e);
			throw e;
		} catch (IOException e) {
			LOGGER.info(e.getMessage(), e);
			throw e;
		}
	}

	public boolean canDelete(String partitionPath) throws IOException {
		try {
			Map<String, String> propertiesMap = getPartitionInfo(partitionPath);
			String modeStr = propertiesMap.get(MODE);
			PartitionManager.Mode mode = (modeStr == null) ? PartitionManager.Mode.READWRITE : PartitionManager.Mode.valueOf(modeStr);
			// Deletion is allowed in READWRITE and NOWRITE, and every other mode gives false.
			if (mode == PartitionManager.Mode.READWRITE || mode == PartitionManager.Mode.NOWRITE) { return true; }
			return false;
		} catch (IllegalArgumentException e) {
			LOGGER.error("Illegal value in "+MODE+" property of partition properties", e);
			throw e;
		} catch (IOException e) {
			LOGGER.info(e.getMessage(), e);
			throw e;
		}
	}

	public void checkCorrectCluster(String partitionPath) throws IOException {
		try {
			Map<String, String> propertiesMap = getPartitionInfo(partitionPath);
			String storedClusterId = propertiesMap.get(CLUSTER_ID_KEY);
			// A missing stored id is null, which never equals clusterId, so the message then shows
			// "null".
			if (!clusterId.equals(storedClusterId)) { throw new IOException("Partition from a different cluster attached at mount point '"+ partitionPath +"' - stored cluster id '"+ storedClusterId +"' does not match expected id '"+ clusterId +"'"); } // wrong clusterId
		} catch(IOException e) {
			LOGGER.info(e.getMessage(), e);
			throw e;
		}
	}

	public void checkCorrectPartition(String partitionPath, String partition) throws IOException {
		try {
			Map<String, String> propertiesMap = getPartitionInfo(partitionPath);
			String storedPartition = propertiesMap.get(PARTITION_KEY);
			// The expected partition must not be null, because equals is called on it.
			if (!partition.equals(storedPartition)) { throw new IOException("Partition attached to wrong mount point '"+ partitionPath + "' - originally mounted as partition '"+ storedPartition +"'"); } // wrong partition
		} catch(IOException e) {
			LOGGER.info(e.getMessage(), e);
			throw e;
		}
	}

	public String getClusterId() {
		return clusterId;
	}

	private Map<String, String> getPartitionInfo(String partitionPath)
			throws IOException {
		// Every call reads the file again from disk, so each check sees the latest metadata.
		File propertiesFile = propertyFileManager.createDefaultMetadataFile(partitionPath);
		Map<String, String> propertiesMap = propertyFileManager.loadMetaFile(propertiesFile);
		return propertiesMap;
	}

	// waits for 3 intervals: 500, 1000, 2000 => 3.5s
	private static void waitForPartitionInfoComplete(File propertiesFile) throws IOException {
		boolean found = false;
		int waitTime = 500;
		int i = 0;
		while (i < 3 && !found) {
			// An interrupted sleep is logged but does not advance i or double the wait, so that
			// interval is tried again.
			try {
				Thread.sleep(waitTime);
				waitTime = waitTime * 2;
				i++;
				// Existence is tested only after each sleep, so at least 500 ms pass even when the
				// file already exists.
				found = propertiesFile.exists();
			} catch (InterruptedException e) {
				LOGGER.info("Exception while waiting for completion of partition info "+propertiesFile+". ", e);
			}
		}
		if (!found) {
			throw new IOException("Failed to find partition info file '"+propertiesFile.getAbsolutePath()+"' after three attempts."
					+ "Check if there is an orphaned .lock file. This can be caused by a server crash.");
		}
	}
}
