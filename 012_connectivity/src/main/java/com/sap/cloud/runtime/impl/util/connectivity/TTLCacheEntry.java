/*
 * Holds a value with its creation time so callers can tell when it is older than a given age; it
 * is immutable and never refreshes.
 */
package com.sap.cloud.runtime.impl.util.connectivity;

final class TTLCacheEntry<T> {

	private final long creationTime;
	private final long maxAgeMillis;
	private final T value;

	/**
	 * Constructor
	 * 
	 * @param value
	 *            Value for this TTLCacheEntry object
	 */
	public TTLCacheEntry(final T value) {
		// A max age of 0 makes the entry expire once at least one millisecond has passed.
		this(value, 0);
	}

	public TTLCacheEntry(final T value, final long maxAgeMillis) {
		this.value = value;
		this.maxAgeMillis = maxAgeMillis;
		this.creationTime = System.currentTimeMillis();
	}

	public T getValue() {
		return value;
	}

	public boolean hasExpired() {
		return System.currentTimeMillis() - creationTime > maxAgeMillis;
	}

	@Override
	public String toString() {
		return "TTLCacheEntry [creationTime=" + creationTime + ", maxAgeMillis=" + maxAgeMillis + ", value=" + value
				+ "]";
	}

}
