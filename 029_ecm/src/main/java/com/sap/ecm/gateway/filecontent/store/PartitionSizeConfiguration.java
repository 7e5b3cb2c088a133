package com.sap.ecm.gateway.filecontent.store;

import java.util.Map;
import java.util.Set;

/**
 * Class with config that is needed for calculation of what partition state should be set.
 * This config is not expected to change during processing so it could be set once on creation and should remain so.
 * Current usage in example:
 *  - setting different thresholds for partitions
 *  - excluding partitions from check
 *  
 */
public class PartitionSizeConfiguration {
	/**
	 * Sets are held as given, not copied; a null set or map makes the lookups below throw
	 * NullPointerException.
	 */
	private Set<String> excludedPartitions;
	private Map<String, Long> thresholds;

	public PartitionSizeConfiguration(Set<String> excludedPartitions, Map<String, Long> thresholds) {
		this.excludedPartitions = excludedPartitions;
		this.thresholds = thresholds;
	}

	/**
	 * Checks if the given partition should be excluded from checks and should be always writeable
	 * 
	 * @param partition identifier
	 * @return <code>true</code> if partition should be excluded from check and will be always writable
	 */
	public boolean isExcludedFromSizeCheck(String partition) {
		return excludedPartitions.contains(partition);
	}

	/**
	 * Gets custom threshold for given partition
	 * 
	 * @param partition identifier
	 * @return <code>Long</code> if custom threshold is set or <code>null</code> otherwise
	 */
	public Long getUpperCustomThreshold(String partition) {
		// Values are in gigabytes, the same unit as the df output; a partition with no entry falls
		// back to the computed threshold.
		return thresholds.get(partition);
	}
}
