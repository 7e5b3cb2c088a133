/*
 * Wraps MongoDbInternalConfigHelper for one fixed namespace and adds a cache of existence flags
 * keyed by the whole entry (namespace, key and value). Only getCachedEntry reads or fills that
 * cache. getEntry, getEntries, getKeys, insert and remove go straight to the database and leave
 * the cache alone, so a cached flag can stay stale after those writes until clearCache empties it.
 */
package com.sap.ecm.gateway.commons.mongo;

import com.sap.ecm.gateway.commons.util.CacheUtil;
import com.sap.ecm.gateway.commons.util.EcmContext;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MongoDbInternalConfigHelperWithCache {

	String namespace;
	private CacheUtil<InternalConfigEntry, Boolean> cache;

	public MongoDbInternalConfigHelperWithCache(String namespace, CacheUtil<InternalConfigEntry, Boolean> cache){
		this.namespace = namespace;
		this.cache = cache;
	}
	
	/**
	 * On a cache miss, the exact triple is queried and true or false is cached, so later calls
	 * skip the database even for an absent entry. On a hit, true returns the probe entry built
	 * here, which matches the stored one in all three fields, and false returns null.
	 */
	public InternalConfigEntry getCachedEntry(String key, String value, EcmContext context){
		
		InternalConfigEntry entry = new InternalConfigEntry(namespace, key, value);
		Boolean entryAvailable = this.cache.get(entry);
		if(entryAvailable == null){
			InternalConfigEntry storedEntry = MongoDbInternalConfigHelper.getEntry(entry, context);
			if(storedEntry == null){
				this.cache.put(entry, false);
			}else{
				this.cache.put(entry, true);
			}
			
			return storedEntry;
		}else if(entryAvailable == true){
			return entry;
		}else{// entryAvailable == false
			return null;
		}
	}

	public List<InternalConfigEntry> getEntries(EcmContext context){
		List<InternalConfigEntry> result = MongoDbInternalConfigHelper.getEntries(namespace, null, null, context);
		return result;
	}

	/**
	 * Collects the distinct keys of the namespace; a key stored with several values appears once.
	 */
	public Set<String> getKeys(EcmContext context){
		HashSet<String> keys = new HashSet<String>();
		List<InternalConfigEntry> entries = getEntries(context);
		for(InternalConfigEntry internalConfigEntry : entries){
			keys.add(internalConfigEntry.getKey());
		}
		return keys;
	}
	
	public InternalConfigEntry getEntry(String key, String value, EcmContext context){
		InternalConfigEntry entry = new InternalConfigEntry(namespace, key, value);
		InternalConfigEntry tmp = MongoDbInternalConfigHelper.getEntry(entry, context);
		return tmp;
	}
	
	public void remove(String key, String value, EcmContext context){
		InternalConfigEntry entry = new InternalConfigEntry(namespace, key, value);
		MongoDbInternalConfigHelper.remove(entry, context);
	}
	
	public void insert(String key, String value, EcmContext context){
		InternalConfigEntry entry = new InternalConfigEntry(namespace, key, value);
		MongoDbInternalConfigHelper.insert(entry, false, context);
	}

	public void clearCache() {
		this.cache.clear();
	}
}
