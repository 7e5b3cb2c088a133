/*
 * Caches all repository config entries in a static two-level map, keyed first by account and then
 * by repository id. The map is rebuilt from DbAndConfigAccessor when it is absent or older than
 * the caller's newerThen timestamp.
 */
package com.sap.ecm.gateway.mongo.accessors;

import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.data.api.RepositoryConfigEntry;

import java.util.HashMap;
import java.util.List;

public class ConfigEntriesCache {

	/**
	 * Replaced as a whole and never modified after publication, so readers can use the reference
	 * without locking.
	 */
	private static volatile HashMap<String, HashMap<String,RepositoryConfigEntry>> allConfigEntries = null;   // map[account to map[repId to configEntry]]
	private static volatile long lastFetchAllConfigEntries = 0;
	private static Object allConfigEntriesSync = new Object();
	
	// determine all configEntries, grouped by account and then by repositoryId
	public static HashMap<String, HashMap<String,RepositoryConfigEntry>> getConfigEntries(long newerThen, EcmContext context)
	{
		HashMap<String, HashMap<String,RepositoryConfigEntry>> result = allConfigEntries;
		// Unlocked fast path. Example: a fetch at time 1000 and newerThen 500 reuse the cached map
		// without a refetch.
		if(result== null || lastFetchAllConfigEntries < newerThen)
		{
			// must refresh cache, that takes long
			synchronized (allConfigEntriesSync) {
				// Re-checked under the lock so that threads waiting together trigger only one
				// refetch.
				result = allConfigEntries;
				if(result== null || lastFetchAllConfigEntries < newerThen)
				{
					result = new HashMap<String, HashMap<String,RepositoryConfigEntry>>();
					// The next statement fetches all repositoryConfigEntries
					List<RepositoryConfigEntry> configEntryList = DbAndConfigAccessor.findAllRepositoryConfigEntries(true,context);
					
					for(RepositoryConfigEntry nextConfigEntry:configEntryList)
					{
						String account = nextConfigEntry.getAccount();
						// Entries with a null account are left out of the map.
						if (account != null) {
							HashMap<String,RepositoryConfigEntry> accountMap = result.get(account);
							if (accountMap == null) {
								accountMap = new HashMap<String,RepositoryConfigEntry>();
								result.put(account, accountMap);
							}
							// For a duplicate repository id within an account, the later entry
							// overwrites the earlier one.
							accountMap.put(nextConfigEntry.getRepositoryId(), nextConfigEntry);
						}
					}
					// Published only after the map is fully built. The timestamp is taken after
					// the fetch, so it is never earlier than the data.
					allConfigEntries = result;
					lastFetchAllConfigEntries = System.currentTimeMillis();		
				}
			}
		}
		return result;
	}

	public static HashMap<String,RepositoryConfigEntry> getConfigEntriesForAccount(long newerThen, String account, EcmContext context)
	{
	   HashMap<String,RepositoryConfigEntry> result = getConfigEntries(newerThen, context).get(account);
	   if (result == null) {
		   // An unknown account yields a new empty map rather than null.
		   result = new HashMap<String,RepositoryConfigEntry>();
	   }
	   return result;
	}

}
