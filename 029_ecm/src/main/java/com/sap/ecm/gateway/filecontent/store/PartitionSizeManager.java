package com.sap.ecm.gateway.filecontent.store;

import com.sap.ecm.gateway.commons.util.EcmUtilsCommands;
import com.sap.ecm.gateway.commons.util.Tracer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * PartitionSizeManager provide functions to check the sizes of all managed partitions. When necessary partitions are marked as ReadOnly
 * To find out the sizes the command "df -B 1000000000" is executed, executeDiskFreeCommand() must be overwritten, if another command is used.
 * This class also contains the algorithm when to set partitions to ReadOnly
 */
public class PartitionSizeManager {

	private static Logger LOGGER = Logger.getLogger(PartitionSizeManager.class);

	/**
	 * Checks the sizes of all managed partitions and adopts the partition mode if necessary
	 * 
	 * @param partitionManager
	 * @param partitionSizeConfiguration
	 * @return a list of all actions done (e.g. set a partition to ReadOnly) in human readable form
	 * @throws IOException if the disk-free command fails
	 */
	public List<String> checkPartitionSizesAndAdjustPartitionModes(PartitionManager partitionManager, PartitionSizeConfiguration partitionSizeConfiguration) throws IOException {
		List<String> messages = new ArrayList<String>();
		Map<String, PartitionSize> partitionSizes = readPartitionSizes(partitionManager, partitionSizeConfiguration);
		List<String> partitions = new ArrayList<String>(partitionManager.getPartitions());
		// Sorted so the returned messages come out in a stable, predictable order.
		Collections.sort(partitions);
		for (String partition : partitions) {
			// May be null when df listed no matching mount for this partition; the mode check
			// receives that null.
			PartitionSize partitionSize = partitionSizes.get(partition);
			partitionManager.checkPartitionSizeAndAdjustPartitionMode(partition, partitionSize, partitionSizeConfiguration, messages);
		}
		return messages;
	}

	/**
	 * Reads the sizes of all managed partitions.
	 * 
	 * The returned partitions get thresholds either depending on total size of partition (computed with formula) or user settings (if given)
	 * 
	 * @param partitionManager
	 * @param partitionSizeConfiguration
	 * @return a map with an entry for every managed partition
	 * @throws IOException if the disk-free command fails
	 */
	public Map<String, PartitionSize> readPartitionSizes(PartitionManager partitionManager, PartitionSizeConfiguration partitionSizeConfiguration) throws IOException {
		// Contains only partitions whose mount point was found in the df output, so the map can
		// lack entries for managed partitions.
		Map<String, PartitionSize> partitionSizeMap = readPartitionSizeMap(partitionManager);
		// A null configuration keeps the computed thresholds.
		if (partitionSizeConfiguration != null) {
			setCustomThresholds(partitionSizeMap, partitionSizeConfiguration);
		}
		return partitionSizeMap;
	}

	private static void setCustomThresholds(Map<String, PartitionSize> partitionSizeMap, PartitionSizeConfiguration partitionSizeConfiguration) {
		for (Map.Entry<String, PartitionSize> entry: partitionSizeMap.entrySet()) {
			Long upperCustomThresholdGB = partitionSizeConfiguration.getUpperCustomThreshold(entry.getKey());
			if (upperCustomThresholdGB != null) {
				entry.getValue().setUpperThresholdGB(upperCustomThresholdGB);
			}
		}
	}

	private Map<String, PartitionSize> readPartitionSizeMap(PartitionManager partitionManager) throws IOException {
		Map<String, PartitionSize> partitionSizeMap = new HashMap<String, PartitionSize>();
		List<String> lines = executeDiskFreeCommand();
		List<String> pendingCells = null;
		for (String line : lines) {
			List<String> cells = splitLine(line);
			if (cells != null && cells.size() == 1) {
				pendingCells = cells;
				continue;
			}
			if (pendingCells != null && cells != null && cells.size() == 5) {
				pendingCells.addAll(cells);
				cells = pendingCells;
			}
			pendingCells = null;
			PartitionSize partitionSize = parseCells(cells, partitionManager);
			if (partitionSize != null) {
				partitionSizeMap.put(partitionSize.getPartition(), partitionSize);
			}
		}
		return partitionSizeMap;
	}

	protected List<String> executeDiskFreeCommand() throws IOException {
		// Block size 1000000000 makes df report decimal gigabytes, e.g. 500107862016 bytes shows
		// as 501 (df rounds up).
		return EcmUtilsCommands.executeCommand("df", "-B", "1000000000");
	}

	private static List<String> splitLine(String line) {
		if (line == null) {
			return null;
		}
		List<String> cells = new LinkedList<String>(Arrays.asList(line.split(" ")));
		// Runs of spaces that align df columns leave empty strings after split; removing them
		// gives index-stable cells.
		cells.removeAll(Collections.singleton("")); // remove empty strings
		return cells;
	}

	private static PartitionSize parseCells(List<String> cells, PartitionManager partitionManager) {
		if (cells == null) {
			return null;
			
		}
		// Expects df columns filesystem, size, used, available, use%, mounted on; the header line
		// has 7 cells and passes, then fails the mount check. A device name long enough to wrap
		// onto its own line is joined with the following line before it reaches here.
		if (cells.size() < 6) {
			String message = String.format("Error when parsing the result of a disk-free command. Found line with only %s items. ", cells.size());
			Tracer.logError(LOGGER, message, null, null, null);
			return null;
		}
		// A mount path containing spaces splits into more cells, and only its first piece is read
		// here.
		String mountedOn = cells.get(5); 
		String partitionNumber = parsePartitionNumber(mountedOn, partitionManager);
		if (partitionNumber == null) {
			return null;
		}
		try {
			// Non-numeric values such as the header's size column end here with a logged error and
			// no entry.
			long totalSizeGB = Long.parseLong(cells.get(1));
			long usedSizeGB = Long.parseLong(cells.get(2));
			long availableSizeGB = Long.parseLong(cells.get(3));
			return new PartitionSize(partitionNumber, totalSizeGB, usedSizeGB, availableSizeGB);
			
		} catch (NumberFormatException e) {
			Tracer.logError(LOGGER, "NumberFormatException when parsing the result of a disk-free command. ", e, null, null);
			return null;
		}
	}

	private static String parsePartitionNumber(String mountedOn, PartitionManager partitionManager) {
		// The partition number is taken as the last 4 characters of the mount path, e.g.
		// "/data/0001" gives "0001"; it counts only if getRoot maps it back to exactly the same
		// path.
		int index = mountedOn.length() - 4;
		if (index >= 0) {
			String partitionNumber = mountedOn.substring(index);
			String partitionPath = partitionManager.getRoot(partitionNumber);
			if (mountedOn.equals(partitionPath)) {
				return partitionNumber;
			}
		}
		return null;
	}

}
