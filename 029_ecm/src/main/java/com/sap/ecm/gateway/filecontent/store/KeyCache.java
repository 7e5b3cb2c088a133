package com.sap.ecm.gateway.filecontent.store;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Least recently used cache of decrypted keys with a fixed maximum size.
 */
public class KeyCache extends LinkedHashMap<String, byte[]> {

	private static final long serialVersionUID = 1L;

	private final int maxSize;

	public KeyCache(int maxSize) {
		// Access order: every get moves the key to the end, so the eldest entry is the least
		// recently used.
		super(16, 0.75f, true);
		this.maxSize = maxSize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
		// Each insert removes at most one entry. A maxSize of 0 keeps nothing, because the new
		// entry is removed at once.
		return size() > maxSize;
	}
}
