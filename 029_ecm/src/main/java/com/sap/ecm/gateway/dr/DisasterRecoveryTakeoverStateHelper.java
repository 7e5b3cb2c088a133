/*
 * Stores the takeover state as a single internal config entry under namespace n_disaster_recovery
 * and key k_disaster_takeover_state. The entry's values are the state name followed by the update
 * time in milliseconds as a decimal string, for example ["START", "12345"]. All writes ask for
 * majority acknowledgement, so a resumed takeover after failover reads the last confirmed step.
 */
package com.sap.ecm.gateway.dr;

import com.sap.ecm.gateway.commons.mongo.InternalConfigEntry;
import com.sap.ecm.gateway.commons.mongo.MongoDbInternalConfigHelper;
import com.sap.ecm.gateway.commons.util.EcmContext;

import java.util.ArrayList;
import java.util.List;

public class DisasterRecoveryTakeoverStateHelper {

	public static DisasterRecoveryTakeoverState insert(EcmContext context) {

		DisasterRecoveryTakeoverState info = new DisasterRecoveryTakeoverState();
		InternalConfigEntry entry = toInternalConfigEntry(info);
		boolean writeToMajority = true;
		MongoDbInternalConfigHelper.insert(entry, writeToMajority, context);

		return info;
	}

	/**
	 * Returns null when no entry exists, which doTakeover treats as a takeover not yet begun. Only
	 * the first entry is read.
	 */
	public static DisasterRecoveryTakeoverState getState(EcmContext context) {
		List<InternalConfigEntry> entries = MongoDbInternalConfigHelper.getEntries("n_disaster_recovery",
				"k_disaster_takeover_state", null, context);
		if (!(entries == null) && !entries.isEmpty()) {
			return toDisasterRecoveryTakeoverState(entries.get(0));
		} else {
			return null;
		}
	}

	/**
	 * Builds a new state stamped with the current time. It passes the old and new entries to the
	 * internal config update, then returns the new state for the caller to use as the old entry of
	 * the next update.
	 */
	public static DisasterRecoveryTakeoverState update(DisasterRecoveryTakeoverState oldEntry,
			DisasterRecoveryTakeoverState.State state, EcmContext context) {
		DisasterRecoveryTakeoverState newEntry = new DisasterRecoveryTakeoverState(state, System.currentTimeMillis());
		InternalConfigEntry oldInternalEntry = toInternalConfigEntry(oldEntry);
		InternalConfigEntry newInternalEntry = toInternalConfigEntry(newEntry);
		boolean writeToMajority = true;
		MongoDbInternalConfigHelper.update(oldInternalEntry, newInternalEntry, writeToMajority, context);
		return newEntry;
	}
	
	public static void remove(EcmContext context) {
		boolean writeToMajority = true;
		MongoDbInternalConfigHelper.remove("n_disaster_recovery", 
				"k_disaster_takeover_state", writeToMajority, context);
	}

	private static DisasterRecoveryTakeoverState toDisasterRecoveryTakeoverState(InternalConfigEntry internalConfigEntry) {
		List<String> values = internalConfigEntry.getValues();
		// valueOf throws for an unknown name, and the Long conversion throws for a non-numeric
		// time, so a malformed stored entry fails the read.
		DisasterRecoveryTakeoverState.State state = DisasterRecoveryTakeoverState.State.valueOf(values.get(0));
		long updateTime = new Long(values.get(1));
		DisasterRecoveryTakeoverState result = new DisasterRecoveryTakeoverState(state, updateTime);
		return result;
	}

	private static InternalConfigEntry toInternalConfigEntry(DisasterRecoveryTakeoverState info) {
		ArrayList<String> values = new ArrayList<String>();
		values.add(info.getState().toString());
		values.add(new Long(info.getUpdateTime()).toString());
		InternalConfigEntry result = new InternalConfigEntry("n_disaster_recovery", "k_disaster_takeover_state",
				values);
		return result;
	}
}
