/*
 * Stores per-partition automation and threshold settings as internal config entries, and rebuilds
 * a PartitionSizeConfiguration from them for the content store. automatePartition picks the
 * partitions, applies any automation change, then any threshold change, and returns one message
 * per partition per change. Automation is the default: a partition is excluded only while an entry
 * under "n_partition_automation" with value "off" exists for it, so enabling deletes that marker
 * and disabling inserts it. Thresholds are kept as decimal strings under "n_partition_threshold",
 * and a negative request deletes the entry. getConfiguration reads all entries back on every call,
 * and both partition-size methods use it.
 */
package com.sap.ecm.gateway.commons.resourcecontrol;

import com.sap.ecm.gateway.commons.mongo.InternalConfigEntry;
import com.sap.ecm.gateway.commons.mongo.MongoDbInternalConfigHelper;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.filecontent.ContentStoreHelper;
import com.sap.ecm.gateway.filecontent.store.PartitionSize;
import com.sap.ecm.gateway.filecontent.store.PartitionSizeConfiguration;
import com.sap.ecm.gateway.filecontent.store.Store;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

public class PartitionAutomator {


	/**
	 * Marker value for a partition excluded from automation; it is written, removed, matched in
	 * lookups and compared when building the exclusion set.
	 */
	private static final String	OFF	= "off";

	/**
	 * A null auto or threshold leaves that setting unchanged, and both can change in one call. "*"
	 * expands to every partition the content store reports, so with no content store it yields no
	 * partitions and no messages. Messages keep the order of the steps: all automation messages
	 * come first, then all threshold messages.
	 */
	public List<String> automatePartition(String partition, Boolean auto, Long threshold, EcmContext ecmContext) {
		List<String> partitions = "*".equals(partition) ? getPartitionList(ecmContext) : Collections
				.singletonList(partition);
		List<String> messages = new LinkedList<String>();
		if (auto != null) {
			setAutomation(partitions, auto, ecmContext, messages);
		}
		if (threshold != null) {
			if (threshold < 0) {
				resetThreshold(partitions, ecmContext, messages);
			} else {
				setThreshold(partitions, threshold, ecmContext, messages);
			}
		}
		return messages;
	}

	/**
	 * Sorted so that "*" handles partitions, and lists their messages, in a stable alphabetical
	 * order.
	 */
	private List<String> getPartitionList(EcmContext ecmContext) {
		Set<String> partitionSet = getPartitionSizes(ecmContext).keySet();
		List<String> partitionList = new ArrayList<String>(partitionSet);
		Collections.sort(partitionList);
		return partitionList;
	}

	/**
	 * The lookup decides between update and insert, so repeated calls for one partition change the
	 * stored value rather than adding another entry. The message states the unit as GB.
	 */
	private void setThreshold(List<String> partitions, Long threshold, EcmContext ecmContext, List<String> messages) {
		for (String partition : partitions) {
			InternalConfigEntry entry = new InternalConfigEntry(
					"n_partition_threshold", partition, threshold.toString());
			if (hasThreshold(partition, ecmContext)) {
				MongoDbInternalConfigHelper.update(entry, ecmContext);
			} else {
				MongoDbInternalConfigHelper.insert(entry, ecmContext);
			}
			messages.add(String.format("Threshold of partition %s set to %s GB", partition, threshold));
		}
	}

	/**
	 * The reset message is added even when no threshold was stored, so a partition with no
	 * threshold still reports a reset.
	 */
	private void resetThreshold(List<String> partitions, EcmContext ecmContext, List<String> messages) {
		for (String partition : partitions) {
			InternalConfigEntry entry = getThresholdEntry(partition, ecmContext);
			if (entry != null) {
				MongoDbInternalConfigHelper.remove(entry, ecmContext);
			}
			messages.add(String.format("Threshold of partition %s has been reset", partition));
		}
	}

	private boolean hasThreshold(String partition, EcmContext ecmContext) {
		if (getThresholdEntry(partition, ecmContext) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Only the first matching entry is used, and null is returned when there are none;
	 * hasThreshold and resetThreshold both rely on that null.
	 */
	private InternalConfigEntry getThresholdEntry(String partition, EcmContext ecmContext) {
		List<InternalConfigEntry> entries = MongoDbInternalConfigHelper.getEntries(
				"n_partition_threshold", partition, null, ecmContext);
		return entries.isEmpty() ? null : entries.get(0);
	}

	private void setAutomation(List<String> partitions, Boolean auto, EcmContext ecmContext, List<String> messages) {
		for (String partition : partitions) {
			if (auto) {
				enableAutomation(partition, ecmContext, messages);
			} else {
				disableAutomation(partition, ecmContext, messages);
			}
		}
	}

	/**
	 * Removal is issued without checking for a marker first, so enabling a partition that is
	 * already automated still reports success.
	 */
	private void enableAutomation(String partitionId, EcmContext ecmContext, List<String> messages) {
		InternalConfigEntry entry = new InternalConfigEntry(
				"n_partition_automation", partitionId, OFF);
		MongoDbInternalConfigHelper.remove(entry, ecmContext);
		messages.add(String.format("Automation of partition %s switched on. ", partitionId));
	}

	/**
	 * The marker is inserted only while none exists, so repeated disabling does not add duplicate
	 * "off" entries.
	 */
	private void disableAutomation(String partition, EcmContext ecmContext, List<String> messages) {
		if (isAutomated(partition, ecmContext)) {
			InternalConfigEntry entry = new InternalConfigEntry(
					"n_partition_automation", partition, OFF);
			MongoDbInternalConfigHelper.insert(entry, ecmContext);
		}
		messages.add(String.format("Automation of partition %s switched off. ", partition));
	}

	/**
	 * A partition counts as automated exactly when no "off" marker exists for it.
	 */
	private boolean isAutomated(String partition, EcmContext ecmContext) {
		List<InternalConfigEntry> entries = MongoDbInternalConfigHelper
				.getEntries("n_partition_automation", partition, OFF, ecmContext);
		return entries.isEmpty();
	}

	/**
	 * Built fresh from the stored entries on each call, so changes made through automatePartition
	 * apply to the next size check.
	 */
	public static PartitionSizeConfiguration getConfiguration(EcmContext ecmContext) {
		return new PartitionSizeConfiguration(getExcludedPartitions(ecmContext), getThresholds(ecmContext));
	}

	/**
	 * Each entry's key is the partition id, and only entries whose value equals "off" count as
	 * exclusions.
	 */
	private static Set<String> getExcludedPartitions(EcmContext ecmContext) {
		Set<String> excludesPartitions = new HashSet<String>();
		List<InternalConfigEntry> entries = MongoDbInternalConfigHelper.getEntries(
				"n_partition_automation", null, null, ecmContext);
		for (InternalConfigEntry entry : entries) {
			if (OFF.equals(entry.getValue())) {
				excludesPartitions.add(entry.getKey());
			}
		}
		return excludesPartitions;
	}

	private static Map<String, Long> getThresholds(EcmContext ecmContext) {
		Map<String, Long> thresholds = new HashMap<String, Long>();
		List<InternalConfigEntry> entries = MongoDbInternalConfigHelper.getEntries(
				"n_partition_threshold", null, null, ecmContext);
		for (InternalConfigEntry entry : entries) {
			String thresholdString = entry.getValue();
			Long threshold = parseThreshold(thresholdString);
			if (threshold != null) {
				thresholds.put(entry.getKey(), threshold);
			}
		}
		return thresholds;
	}

	/**
	 * NumberFormatException extends IllegalArgumentException, so a value such as "abc" yields null
	 * and getThresholds drops that partition. An integer string such as "20" yields 20.
	 */
	private static Long parseThreshold(String thresholdString) {
		if (thresholdString == null) {
			return null;
		}
		try {
			return Long.parseLong(thresholdString);
		} catch (IllegalArgumentException e) {
			// ignore: This entry is not correctly formatted.
			return null;
		}

	}

	/**
	 * Any IOException from the content-store check is rethrown as a CmisRuntimeException that
	 * carries the original message and cause.
	 */
	public static List<String> checkPartitionSizesAndAdjustPartitionModes(EcmContext ecmContext)
			throws CmisRuntimeException {
		try {
			return ContentStoreHelper.checkPartitionSizesAndAdjustPartitionModes(getConfiguration(ecmContext));
		} catch (IOException e) {
			throw new CmisRuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Returns an empty map when no content store is available, which is why "*" can expand to
	 * nothing.
	 */
	public Map<String, PartitionSize> getPartitionSizes(EcmContext ecmContext) {
		try {
			Store cs = ContentStoreHelper.getContentStore();
			if (cs == null) {
				return Collections.emptyMap();
			}
			return cs.getPartitionSizes(getConfiguration(ecmContext));
		} catch (IOException e) {
			throw new CmisRuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Uses the admin context from EcmConfigForMongoDbMaster for callers that have no context of
	 * their own.
	 */
	public Map<String, PartitionSize> getPartitionSizes() {
		EcmContext adminContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		return getPartitionSizes(adminContext);
	}
}
