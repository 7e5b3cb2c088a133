/*
 * Wraps MongoDbInternalConfigHelper for one fixed namespace and caches the stored entry per key,
 * wrapped in a Holder. A Holder holding null records a key known to be absent, which differs from
 * a plain cache miss. Only getCachedEntry uses the cache; the other methods go straight to the
 * database, so cached results can be stale until clearCache runs.
 */
package com.sap.ecm.gateway.commons.mongo;

import com.sap.ecm.gateway.commons.util.CacheUtil;
import com.sap.ecm.gateway.commons.util.EcmContext;

import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.spi.Holder;

public class MongoDbInternalConfigHelperWithKeyCache {

	String namespace;
	private CacheUtil<String, Holder<InternalConfigEntry>> keyCache;

	public MongoDbInternalConfigHelperWithKeyCache(String namespace, CacheUtil<String, Holder<InternalConfigEntry>> cache){
		this.namespace = namespace;
		this.keyCache = cache;
	}
	
	/**
	 * Null or empty keys are rejected before the cache is touched. On a miss, the query uses
	 * namespace and key, and its result is cached even when null. On a hit, the Holder's value is
	 * returned, which may be null.
	 */
	public InternalConfigEntry getCachedEntry(String key, EcmContext context){
		
		if(key == null || key.length() == 0){
			throw new CmisInvalidArgumentException("parameter with length 0 or value null not allowed");
		}
		
		Holder<InternalConfigEntry> cachedEntry = this.keyCache.get(key);
		if(cachedEntry == null){
			InternalConfigEntry storedEntry = MongoDbInternalConfigHelper.getEntry(namespace, key, context);
			this.keyCache.put(key, new Holder<InternalConfigEntry>(storedEntry));
			return storedEntry;
		}else{
			return cachedEntry.getValue();
		}
	}

	public List<InternalConfigEntry> getEntries(EcmContext context){
		List<InternalConfigEntry> result = MongoDbInternalConfigHelper.getEntries(namespace, null, null, context);
		return result;
	}

	public InternalConfigEntry getEntry(String key, EcmContext context){
		InternalConfigEntry tmp = MongoDbInternalConfigHelper.getEntry(namespace, key, context);
		return tmp;
	}
	
	public void remove(String key, EcmContext context){
		MongoDbInternalConfigHelper.remove(namespace, key, false, context);
	}
	
	public void insert(String key, String value, EcmContext context){
		InternalConfigEntry entry = new InternalConfigEntry(namespace, key, value);
		MongoDbInternalConfigHelper.insert(entry, false, context);
	}

	public void clearCache() {
		this.keyCache.clear();
	}
}
