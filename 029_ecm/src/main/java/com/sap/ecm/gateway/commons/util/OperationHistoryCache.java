/*
 * Records, per user key, when metadata and content were last changed, and for a time afterwards
 * tells callers whether reads must go to the master instead of slaves. setChanges records
 * timestamps under the write lock. getMasterSlaveIndicator compares those timestamps against two
 * configured windows under the read lock. Both methods log a warning when a call takes more than
 * 10 ms. Entries whose two windows have both passed are pruned only inside setChanges, and only
 * when the map holds more than maxEntries and clearInterval has elapsed since the last prune.
 */
package com.sap.ecm.gateway.commons.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

public class OperationHistoryCache {
	/**
	 * Each constant holds two flags: true means that kind of data may be read from a slave, and
	 * false means it must come from the master.
	 */
	public enum MasterSlaveIndicator {
		READ_FROM_MASTER_OR_SALVES(true, true),
		READ_METADATA_FROM_MASTER(false, true),
		READ_CONTENT_FROM_MASTER(true, false),
		READ_BOTH_FROM_MASTER(false, false);

		private boolean readMetadataFromSlave;
		private boolean readContentFromSlave;

		private MasterSlaveIndicator(boolean readMetadataFromSlave, boolean readContentFromSlave) {
			this.readMetadataFromSlave = readMetadataFromSlave;
			this.readContentFromSlave = readContentFromSlave;
		}

		public boolean readMetadataFromSlave() {
			return readMetadataFromSlave;
		}

		public boolean readContentFromSlave() {
			return readContentFromSlave;
		}
	}

	private static Logger logger = Logger.getLogger(OperationHistoryCache.class);

	/**
	 * Keyed by the result of getKey. It is only changed while the write lock is held.
	 */
	private final Map<String, OperationTimestamps> cache;
	private final int maxEntries;
	/**
	 * Milliseconds after a metadata change during which metadata must be read from the master.
	 * contentMasterReadTime plays the same role for content.
	 */
	private final long metadataMasterReadTime;
	private final long contentMasterReadTime;
	/**
	 * Time of the last prune, 0 until the first one. It is read and written only under the write
	 * lock.
	 */
	private long lastClearTime = 0;
	private final long clearInterval;
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	public OperationHistoryCache(int maxEntries, long metadataMasterReadTime, long contentMasterReadTime,
			long clearInterval) {
		super();
		cache = new HashMap<String, OperationTimestamps>();
		this.maxEntries = maxEntries;
		this.metadataMasterReadTime = metadataMasterReadTime;
		this.contentMasterReadTime = contentMasterReadTime;
		this.clearInterval = clearInterval;
	}

	public MasterSlaveIndicator getMasterSlaveIndicator(String repositoryId, String userId) {
		long timestamp = System.currentTimeMillis();
		String key = getKey(repositoryId, userId);
		MasterSlaveIndicator result = getMasterSlaveIndicatorPrivate(key);
		long duration = System.currentTimeMillis() - timestamp;
		if (duration > 10) {
			String message = "OperationHistoryCache get duration: " + duration;
			Tracer.logWarning(logger, message, null);
		}

		return result;
	}

	/**
	 * Returns the user id alone, so for most users one entry covers all repositories. Only the
	 * built-in anonymous and admin ids get the repository appended after an underscore, giving
	 * them one entry per repository. A null user id gives a null key.
	 */
	private String getKey(String repositoryId, String userId) {
		if ((repositoryId != null) && (userId != null)) {
			// anonymous and admin users get a separate cache entry per repository
			if (userId.equals("{sap:builtin}anonymous") || userId.equals("{sap:builtin}admin")) {
				return userId + "_" + repositoryId;
			}
		}

		return userId;
	}

	/**
	 * For example, with metadataMasterReadTime 5000 and contentMasterReadTime 2000, a change to
	 * both made 3000 ms ago leaves metadata fresh and content expired, so the result is
	 * READ_METADATA_FROM_MASTER. A missing entry, or both parts expired, allows slaves for both.
	 */
	private MasterSlaveIndicator getMasterSlaveIndicatorPrivate(String key) {
		long timestamp = System.currentTimeMillis();
		OperationTimestamps ot = null;

		lock.readLock().lock();
		try {
			ot = cache.get(key);
			if (ot == null) {
				return MasterSlaveIndicator.READ_FROM_MASTER_OR_SALVES;
			}

			// A timestamp that was never set stays 0, so that part counts as expired against any
			// current clock value.
			boolean metadataExpired = timestamp - ot.getMetadataTimestamp() > metadataMasterReadTime;
			boolean contentExpired = timestamp - ot.getContentTimestamp() > contentMasterReadTime;

			if (metadataExpired && contentExpired) {
				return MasterSlaveIndicator.READ_FROM_MASTER_OR_SALVES;
			}

			if (! metadataExpired && ! contentExpired) {
				return MasterSlaveIndicator.READ_BOTH_FROM_MASTER;
			}
			
			if (! metadataExpired) {
				// content expired
				return MasterSlaveIndicator.READ_METADATA_FROM_MASTER;
			}
			
			// metadata expired
			return MasterSlaveIndicator.READ_CONTENT_FROM_MASTER;
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * A false change flag leaves the earlier timestamp for that part untouched, and a new entry
	 * starts with both timestamps at 0.
	 */
	public void setChanges(String repositoryId, String userId, boolean metadataChange, boolean contentChange) {
		String key = getKey(repositoryId, userId);
		long timestamp = System.currentTimeMillis();
		boolean includeClear = false;
		int tmpCacheSize = -1;

		lock.writeLock().lock();
		try {
			OperationTimestamps ot = cache.get(key);
			if (ot == null) {
				ot = new OperationTimestamps();
				cache.put(key, ot);
			}

			if (metadataChange) {
				ot.setMetadataTimestamp(timestamp);
			}

			if (contentChange) {
				ot.setContentTimestamp(timestamp);
			}

			// only clear expired entries if the cache has too many entries and the
			// clear interval has passed since the last clearing
			tmpCacheSize = cache.size();
			// The prune runs while the write lock is still held, so readers wait until it
			// finishes. Throttling by clearInterval keeps a map that stays above maxEntries from
			// being scanned on every change.
			if ((tmpCacheSize > maxEntries) && ((timestamp - lastClearTime) > clearInterval)) {
				clear(timestamp);
				lastClearTime = timestamp;
				includeClear = true;
			}
		} finally {
			lock.writeLock().unlock();
		}

		long duration = System.currentTimeMillis() - timestamp;
		if (duration > 10) {
			String message = "OperationHistoryCache set duration: " + duration + " - includeClear: " + includeClear
					+ " - tmpCacheSize: " + tmpCacheSize;
			Tracer.logWarning(logger, message, null);
		}
	}
	
	/**
	 * Removes only entries whose metadata and content windows have both passed. An entry with
	 * either part still fresh is kept, even if that leaves the map above maxEntries.
	 */
	private void clear(long timestamp) {
		Iterator<Map.Entry<String, OperationTimestamps>> iter = cache.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, OperationTimestamps> entry = iter.next();
			
			boolean metadataExpired = timestamp - entry.getValue().getMetadataTimestamp() > metadataMasterReadTime;
			boolean contentExpired = timestamp - entry.getValue().getContentTimestamp() > contentMasterReadTime;
			
			if (metadataExpired && contentExpired) {
				iter.remove();
			}
		}
	}

	private static class OperationTimestamps {
		private long metadataTimestamp;
		private long contentTimestamp;

		public OperationTimestamps() {
		}

		public long getMetadataTimestamp() {
			return metadataTimestamp;
		}

		public void setMetadataTimestamp(long timestamp) {
			this.metadataTimestamp = timestamp;
		}

		public long getContentTimestamp() {
			return contentTimestamp;
		}

		public void setContentTimestamp(long timestamp) {
			this.contentTimestamp = timestamp;
		}
	}
}
