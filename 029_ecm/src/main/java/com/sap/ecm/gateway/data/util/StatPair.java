/*
 * Groups database statistics by repository id and then tenant, so that each repository/tenant
 * combination holds at most one metadata statistic and one content statistic. buildStatPairMap
 * folds a flat list into this two-level map, and toStatList flattens such a map back into a list.
 * Within each pair, toStatList emits the metadata statistic before the content statistic. The
 * order across pairs follows HashMap iteration and is unspecified.
 */
package com.sap.ecm.gateway.data.util;

import com.sap.ecm.gateway.data.api.DbStatistic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StatPair {
    
    private DbStatistic metaDataStat;
    private DbStatistic contentStat;
    
    public StatPair() {
    }
    
    public StatPair(DbStatistic aMetaDataStat, DbStatistic aContentStat) {
        metaDataStat = aMetaDataStat;
        contentStat = aContentStat;
    }
    
    public DbStatistic getMetaDataStat() {
        return metaDataStat;
    }
    
    public DbStatistic getContentStat() {
        return contentStat;
    }
    
    /**
     * A null list yields an empty map rather than null. If two statistics share repository, tenant
     * and isMetaData flag, the later one in the list replaces the earlier. Example: (r1,t1,meta),
     * (r1,t1,content), (r1,t2,meta) give r1 -> {t1: both sides set, t2: metadata only, content
     * null}.
     */
    public static HashMap<String, HashMap<String, StatPair>> buildStatPairMap(List<DbStatistic> statisticsList) {
        if (statisticsList == null) {
            return new HashMap<String, HashMap<String, StatPair>>();
        }
        HashMap<String, HashMap<String, StatPair>> result = new HashMap<String, HashMap<String, StatPair>>();
        for (DbStatistic dbStatistic : statisticsList) {
            HashMap<String, StatPair> tenantMap = result.get(dbStatistic.getRepositoryId()); 
            if (tenantMap == null) {
                tenantMap = new HashMap<String, StatPair>();
                result.put(dbStatistic.getRepositoryId(), tenantMap);
            }
            StatPair statPair = tenantMap.get(dbStatistic.getTenant()); 
            if (statPair == null) {
                statPair = new StatPair();
                tenantMap.put(dbStatistic.getTenant(), statPair);
            }
            if (dbStatistic.isMetaData()) {
                statPair.metaDataStat = dbStatistic;
            } else {
                statPair.contentStat = dbStatistic;
            }
        }
        return result;
    }
    
    /**
     * Null sides of a pair are skipped, so a pair built from a single statistic contributes one
     * entry. The map itself must be non-null.
     */
    public static List<DbStatistic> toStatList(HashMap<String, HashMap<String, StatPair>> statPairMap) {
        List<DbStatistic> result = new ArrayList<DbStatistic>();
        for (final HashMap<String, StatPair> nextTenantMap : statPairMap.values()) {
            for (final StatPair nextStatPair : nextTenantMap.values()) {
                if (nextStatPair.getMetaDataStat() != null) {
                    result.add(nextStatPair.getMetaDataStat());
                }
                if (nextStatPair.getContentStat() != null) {
                    result.add(nextStatPair.getContentStat());
                }
            }
        }
        return result;
    }
}
