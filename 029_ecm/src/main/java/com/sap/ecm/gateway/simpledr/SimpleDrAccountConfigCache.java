/*
 * Caches every simple DR account configuration in a static map keyed by account, reloading it from
 * the database at most once per timeout window. Reads first check the shared pair of map and load
 * time without locking. Only when the pair is absent or stale does a caller take the lock, check
 * again, and rebuild, so concurrent callers wait for one load instead of each loading. A rebuild
 * replaces the pair as a whole.
 */
package com.sap.ecm.gateway.simpledr;

import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmPair;

import java.util.HashMap;
import java.util.List;

public class SimpleDrAccountConfigCache { 

    
    /**
     * 2 * 60000 ms is 120000 ms, or two minutes.
     */
    private static final long ACCOUNT_CONFIG_TIMEOUT = 2*60000;  
    
    private static EcmPair<HashMap<String, SimpleDrAccountConfig>, Long> accountConfigMapWithTimestamp = null;
    private static Object accountConfigSync = new Object();
    
    public static HashMap<String, SimpleDrAccountConfig> getAccountConfigMap(EcmContext context) {
        EcmPair<HashMap<String, SimpleDrAccountConfig>, Long> tmp = accountConfigMapWithTimestamp;
        if(tmp != null) {
            // Example: a map loaded at time t is still returned at t + 120000 ms; at t + 120001 ms
            // the caller falls through to the locked reload.
            if(System.currentTimeMillis() - tmp.getSecond().longValue() <= ACCOUNT_CONFIG_TIMEOUT) return  tmp.getFirst();
        }
        synchronized(accountConfigSync) {
            tmp = accountConfigMapWithTimestamp;
            if(tmp == null || System.currentTimeMillis() - tmp.getSecond().longValue() > ACCOUNT_CONFIG_TIMEOUT) {
                List<SimpleDrAccountConfig> entries = MongoDbSimpleDrAccountConfigHelper.getEntries(null, null, null, null, context);
                HashMap<String, SimpleDrAccountConfig> tmpMap = new HashMap<String, SimpleDrAccountConfig>();
                for(SimpleDrAccountConfig simpleDrAccountConfig : entries) {
                    // If two entries share an account, the later one in the returned list replaces
                    // the earlier one.
                    tmpMap.put(simpleDrAccountConfig.getAccount(), simpleDrAccountConfig);
                }
                accountConfigMapWithTimestamp = new EcmPair<HashMap<String, SimpleDrAccountConfig>, Long>(tmpMap, System.currentTimeMillis());
                tmp = accountConfigMapWithTimestamp;
            }            
        }
        return tmp.getFirst();        
    }

    public static SimpleDrAccountConfig getAccountConfig(String account, EcmContext context) {
        // Returns null for an account with no configuration.
        return getAccountConfigMap(context).get(account);
    }


}
