package com.sap.cloud.runtime.impl.util.connectivity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map that evicts the least recently accessed entry once its capacity is
 * exceeded.
 */
final class LruCache<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;
	
	private static final int INITIAL_CAPACITY = 2;
	private static final float LOAD_FACTOR = .75f; // Provided by HashMap sources
	/**
	 * Access order makes get move an entry to the tail, so eviction drops the least recently read
	 * entry rather than the oldest insert.
	 */
	private static final boolean ACCESS_ORDER = true;

	// Number of cached destinations to be kept in memory
	private final int capacity;

	/**
	 * Constructor
	 * 
	 * @param capacity
	 *            number of elements to be kept in cache
	 */
	public LruCache(final int capacity) {
		super(INITIAL_CAPACITY, LOAD_FACTOR, ACCESS_ORDER);
		// Zero or negative capacity is rejected; with capacity 8 a ninth put evicts one entry.
		if(0 >= capacity) {
			throw new IllegalArgumentException("Invalid cache capacity: " + capacity);
		}
		this.capacity = capacity;
	}
	
	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > capacity;
	}

	@Override
	public String toString() {
		return "LruCache [capacity=" + capacity + ", toString()="
				+ super.toString() + "]";
	}
	
}
