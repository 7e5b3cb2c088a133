/*
 * Reports backup freshness for each content-store partition as a JMX bean. The last-modified time
 * of each partition's .snapshot directory is taken as its backup time. getBackupPaths builds one
 * such directory per partition from the content path and the PartitionManager.
 * getHoursSinceLastBackup reduces these times to the age of the oldest one, while getBackupStatus
 * grades each partition against the 8 and 16 hour thresholds. Directories that do not exist report
 * time 0 and both methods skip them.
 */
package com.sap.ecm.gateway.monitoring;

import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.filecontent.store.PartitionManager;
import com.sap.ecm.server.internal.EcmConfigApi;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BackupChecks implements BackupChecksMBean {

	public static final String PREFIX_OK = "OK";
	public static final String PREFIX_WARNING = "WARNING - ";
	public static final String PREFIX_CRITICAL = "CRITICAL - ";
	private static final String SEPARATOR = ", ";

	public static final long THRESHOLD_WARNING_HOURS = 8;
	public static final long THRESHOLD_CRITICAL_HOURS = 16;

	/**
	 * Holds the clock reading from the latest age computation and is overwritten on each call.
	 */
	protected long systemTime = 0;

	/**
	 * Method scans for backups in [contentPath]/part[partitionId]/.snapshot
	 * 
	 * It returns the difference in hours between the oldest backup creation
	 * date and the current date, or -1 if no backup was found
	 */
	@Override
	public long getHoursSinceLastBackup() {
		List<Long> backupTimesOfAllPartitions = new ArrayList<Long>();

		Set<String> backupPathsForAllPartitions = getBackupPaths();
		for (String backupPath : backupPathsForAllPartitions) {
			long partitionBackupTime = getBackupTimeOfPartition(backupPath);
			if (partitionBackupTime != 0)
				backupTimesOfAllPartitions.add(partitionBackupTime);
		}

		long timeSinceLastUpdate = computeTimeSinceLastBackup(backupTimesOfAllPartitions);
		if (timeSinceLastUpdate == -1)
			return timeSinceLastUpdate;
		// Integer division truncates, so 9,000,000 ms (2.5 h) is reported as 2.
		return timeSinceLastUpdate / 1000 / 60 / 60;
	}

	protected long computeTimeSinceLastBackup(List<Long> backupTimesOfAllPartitions) {
		long timeSinceLastUpdate;
		if (backupTimesOfAllPartitions.isEmpty()) {
			timeSinceLastUpdate = -1;
		} else {
			// The oldest backup sets the age, so one stale partition outweighs any number of
			// recent ones.
			long backupTime = getTimeOfOldestBackup(backupTimesOfAllPartitions);

			systemTime = System.currentTimeMillis();
			timeSinceLastUpdate = systemTime - backupTime;
		}
		return timeSinceLastUpdate;
	}

	protected Set<String> getBackupPaths() {
		String rootPath = EcmConfig.getContentPath();
		String clusterId = EcmConfigApi.getGeneralSystemInfoFromCache().getContentStoreIdentifier();

		PartitionManager manager = new PartitionManager(rootPath, clusterId);
		Set<String> partitions = manager.getPartitions();

		Set<String> backupPaths = new HashSet<String>();
		for (String partition : partitions) {
			// E.g. content path /data and partition 3 give /data/part3/.snapshot/.
			String backupDirectoryPath = rootPath + "/part" + partition + "/.snapshot/";
			backupPaths.add(backupDirectoryPath);
		}
		return backupPaths;
	}

	private long getTimeOfOldestBackup(List<Long> backupTimes) {
		// Starting from the current time means a backup time later than now is never chosen as the
		// oldest.
		long oldestBackupTime = System.currentTimeMillis();
		for (long time : backupTimes) {
			if (time < oldestBackupTime) {
				oldestBackupTime = time;
			}
		}
		return oldestBackupTime;
	}

	private long getBackupTimeOfPartition(String backupPath) {
		File backupDirectory = new File(backupPath);
		// the last modification time of the snapshot directory is taken as
		// backup time (0 if it does not exist)
		long backupTime = backupDirectory.lastModified();

		return backupTime;
	}

	@Override
	public String getBackupStatus() {
		// to achieve that the critical message is shown first message strings
		// are
		// build separately and first all critical partitions have to be checked
		String warningMessage = null;
		String criticalMessage = null;

		Set<String> backupPathsForAllPartitions = getBackupPaths();
		for (String backupPath : backupPathsForAllPartitions) {
			long partitionBackupTime = getBackupTimeOfPartition(backupPath);
			if (partitionBackupTime != 0) {
				systemTime = System.currentTimeMillis();
				// Hours are truncated as in getHoursSinceLastBackup, so a directory modified 15.9
				// h ago counts as 15 and is only a warning.
				long timeSinceLastBackupHours = (systemTime - partitionBackupTime) / 1000 / 60 / 60;

				if (timeSinceLastBackupHours >= THRESHOLD_CRITICAL_HOURS) {
					criticalMessage = addPartitionToMessage(criticalMessage, backupPath, timeSinceLastBackupHours);
				} else if (timeSinceLastBackupHours >= THRESHOLD_WARNING_HOURS) {
					warningMessage = addPartitionToMessage(warningMessage, backupPath, timeSinceLastBackupHours);
				}
			}
		}
		if (criticalMessage != null) {
			// Critical entries come first and any warnings follow after the separator, e.g.
			// "CRITICAL - /d/part1/.snapshot/(20h), /d/part2/.snapshot/(9h)". Within each group
			// the order follows set iteration and is not fixed.
			return PREFIX_CRITICAL + criticalMessage + (warningMessage != null ? SEPARATOR + warningMessage : "");
		} else if (warningMessage != null) {
			return PREFIX_WARNING + warningMessage;
		}
		// Also returned when there are no partitions or none has a snapshot directory.
		return PREFIX_OK;
	}

	private String addPartitionToMessage(String message, String backupPath, long partitionBackupTimeHours) {
		String failedBackup = backupPath + "(" + partitionBackupTimeHours + "h)";
		if (message != null) {
			return message + SEPARATOR + failedBackup;
		}
		return failedBackup;
	}

}
