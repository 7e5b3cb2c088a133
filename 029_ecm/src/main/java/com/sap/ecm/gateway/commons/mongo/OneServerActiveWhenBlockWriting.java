/*
 * Uses one internal config entry per block key, in namespace "n_one_server_block", as a lease that
 * lets a single server act at a time. The entry's values list holds the owning server identifier
 * and the millisecond time of the last block. block() creates, refreshes or takes over that lease,
 * and getBlockEntry reads it. The check and the write are separate calls, so two servers racing
 * are separated only by what MongoDbInternalConfigHelper rejects, and any such RuntimeException
 * makes block() return false.
 */
package com.sap.ecm.gateway.commons.mongo;

import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Tracer;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class OneServerActiveWhenBlockWriting {


	private static Logger logger = Logger
			.getLogger(OneServerActiveWhenBlockWriting.class);

	/**
	 * In-memory form of the stored lease: who holds the block and when it was last set.
	 */
	public static class OneServerBlockEntry {
		private String serverIdentifier;
		private long blockDate;

		public OneServerBlockEntry(String serverIdentifier, long blockDate) {
			this.serverIdentifier = serverIdentifier;
			this.blockDate = blockDate;
		}

		public String getServerIdentifier() {
			return serverIdentifier;
		}

		public long getBlockDate() {
			return blockDate;
		}

	}

	public static OneServerBlockEntry getBlockEntry(String blockKey,
			EcmContext context) {
		InternalConfigEntry entry = getEntry(blockKey, context);
		if (entry == null) {
			return null;
		}
		return fromInternalToBlockEntry(entry);
	}

	/**
	 * Returns true only when this call wrote the lease. If there is no entry, it inserts one. The
	 * owner refreshes only once reblockTime has passed, and anyone takes over once blockTimeOut
	 * has passed. Example with reblockTime 20000 and blockTimeOut 60000: the owner's 30 s old
	 * lease is refreshed, its 10 s old lease returns false, and another server's 70 s old lease is
	 * taken over. The update receives the old entry as well as the new one.
	 */
	public static boolean block(String serverIdentifier, String blockKey,
			long blockTimeOut, long reblockTime, EcmContext context) {
		boolean success = false;

		InternalConfigEntry entry = getEntry(blockKey, context);

		try {
			if (entry == null) {
				OneServerBlockEntry newBlockEntry = new OneServerBlockEntry(
						serverIdentifier, System.currentTimeMillis());
				InternalConfigEntry newConfigEntry = toInternalConfigEntry(
						newBlockEntry, blockKey);
				MongoDbInternalConfigHelper.insert(newConfigEntry, context);
				success = true;
			} else {
				InternalConfigEntry oldConfigEntry = entry;
				OneServerBlockEntry oldBlockEntry = fromInternalToBlockEntry(oldConfigEntry);

				if (oldBlockEntry.getServerIdentifier().equals(
						serverIdentifier)
						&& System.currentTimeMillis()
								- oldBlockEntry.getBlockDate() > reblockTime) {

					// refresh the block date of our own block
					OneServerBlockEntry newBlockEntry = new OneServerBlockEntry(
							serverIdentifier, System.currentTimeMillis());
					InternalConfigEntry newConfigEntry = toInternalConfigEntry(
							newBlockEntry, blockKey);
					MongoDbInternalConfigHelper.update(oldConfigEntry,
							newConfigEntry, context);
					success = true;

				} else if (System.currentTimeMillis()
						- oldBlockEntry.getBlockDate() > blockTimeOut) {
					OneServerBlockEntry newBlockEntry = new OneServerBlockEntry(
							serverIdentifier, System.currentTimeMillis());
					InternalConfigEntry newConfigEntry = toInternalConfigEntry(
							newBlockEntry, blockKey);
					MongoDbInternalConfigHelper.update(oldConfigEntry,
							newConfigEntry, context);
					success = true;
				}

			}
		} catch (RuntimeException exceptionExists) {
			Tracer.logWarning(logger, "error updating one server block",
					exceptionExists, context);
		}
		return success;

	}

	/**
	 * Only the first entry found for the key is used.
	 */
	private static InternalConfigEntry getEntry(String blockKey,
			EcmContext context) {
		List<InternalConfigEntry> entries = MongoDbInternalConfigHelper
				.getEntries("n_one_server_block", blockKey, null,
						context);
		if (entries.isEmpty()) {
			return null;
		}
		return entries.get(0);
	}

	/**
	 * Expects at least two values, the server id first and the decimal millisecond time second. A
	 * shorter list throws IndexOutOfBoundsException, and a non-numeric time throws
	 * NumberFormatException.
	 */
	private static OneServerBlockEntry fromInternalToBlockEntry(
			InternalConfigEntry internalConfigEntry) {
		List<String> values = internalConfigEntry.getValues();
		String serverIdentifier = values.get(0);
		long blockDate = new Long(values.get(1));
		return new OneServerBlockEntry(serverIdentifier, blockDate);
	}

	/**
	 * String.valueOf turns a null server identifier into the text "null".
	 */
	private static InternalConfigEntry toInternalConfigEntry(
			OneServerBlockEntry blockEntry, String blockKey) {
		List<String> values = new ArrayList<String>();
		InternalConfigEntry.addValue(values,
				String.valueOf(blockEntry.getServerIdentifier()));
		InternalConfigEntry.addValue(values,
				String.valueOf(blockEntry.getBlockDate()));
		InternalConfigEntry configEntry = new InternalConfigEntry(
				"n_one_server_block", blockKey, values);
		return configEntry;
	}

	

}
