/*
 * Stores and loads the disaster recovery settings as an internal config entry through
 * MongoDbInternalConfigHelper, under namespace n_disaster_recovery and key
 * k_disaster_recovery_info. Starting builds a DisasterRecoveryInfo stamped with the current time
 * and inserts it, stopping removes the entry, and reading converts the first stored entry back.
 * The entry is a positional list of five strings, so toInternalConfigEntry and
 * toDisasterRecoveryInfo must keep the same order.
 */
package com.sap.ecm.gateway.dr;

import com.sap.ecm.gateway.commons.mongo.InternalConfigEntry;
import com.sap.ecm.gateway.commons.mongo.MongoDbInternalConfigHelper;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;

import java.util.ArrayList;
import java.util.List;

public class DisasterRecoveryInfoHelper {

	public static void startDisasterRecovery(String targetSystemUrl, String proxyHost, String proxyPort, String sourceLandscapeMongoUser, EcmContext context) {
		DisasterRecoveryInfo info = new DisasterRecoveryInfo(targetSystemUrl, proxyHost, proxyPort, sourceLandscapeMongoUser);
		InternalConfigEntry entry = toInternalConfigEntry(info);
		MongoDbInternalConfigHelper.insert(entry, context);
	}

	public static void stopDisasterRecovery(EcmContext context) {
		// Removes the stored entry by the same namespace and key that startDisasterRecovery
		// writes.
		MongoDbInternalConfigHelper
				.remove("n_disaster_recovery", "k_disaster_recovery_info", false, context);
	}

	public static DisasterRecoveryInfo getDisasterRecoveryInfo() {
		// Uses the admin context rather than one supplied by the caller; with no entry it returns
		// null, and with several it uses only the first.
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		List<InternalConfigEntry> entries = MongoDbInternalConfigHelper.getEntries("n_disaster_recovery",
				"k_disaster_recovery_info", null, context);
		if ((entries == null) || (entries.isEmpty())) {
			return null;
		}
		InternalConfigEntry internalConfigEntry = entries.get(0);
		return toDisasterRecoveryInfo(internalConfigEntry);
	}

	private static DisasterRecoveryInfo toDisasterRecoveryInfo(InternalConfigEntry internalConfigEntry) {
		List<String> values = internalConfigEntry.getValues();
		String targetSystemUrl = values.get(0);
		// Index 1 holds the start time as decimal milliseconds; text that is not a number fails
		// here with NumberFormatException.
		long startTime = new Long(values.get(1)).longValue();
		// The optional fields at indexes 2 to 4 are read through EcmUtils.fromValueOrNullString,
		// the counterpart of EcmUtils.valueOrNull used when writing.
		String proxyHost = EcmUtils.fromValueOrNullString(values.get(2));
		String proxyPort = EcmUtils.fromValueOrNullString(values.get(3));
		String sourceLandscapeMongoUser = EcmUtils.fromValueOrNullString(values
				.get(4));
		DisasterRecoveryInfo result = new DisasterRecoveryInfo(targetSystemUrl, startTime, proxyHost, proxyPort, sourceLandscapeMongoUser);
		return result;
	}

	private static InternalConfigEntry toInternalConfigEntry(DisasterRecoveryInfo info) {
		List<String> values = new ArrayList<String>();
		// Order: 0 URL, 1 start time, 2 proxy host, 3 proxy port, 4 source Mongo user;
		// toDisasterRecoveryInfo reads by these indexes.
		values.add(info.getTargetSystemUrl());
		values.add(new Long(info.getStartTime()).toString());
		values.add(EcmUtils.valueOrNull(info.getProxyHost()));
		values.add(EcmUtils.valueOrNull(info.getProxyPort()));
		values.add(EcmUtils.valueOrNull(info.getSourceLandscapeMongoUser()));
		InternalConfigEntry result = new InternalConfigEntry("n_disaster_recovery", "k_disaster_recovery_info", values);
		return result;
	}

}
