/*
 * Collects StatPair objects and sums the amounts of their metadata and content statistics. It
 * records the wall-clock time of construction so a caller can tell how old the account is. addAll
 * appends another account's pairs to this one.
 */
package com.sap.ecm.gateway.data.util;

import com.sap.ecm.gateway.data.api.DbStatistic;

import java.util.ArrayList;
import java.util.List;

public class StatisticsCacheAccount {
    
    List<StatPair> statPairs = new ArrayList<StatPair>();
    long creationTime = System.currentTimeMillis();
    
    public void add(StatPair statPair) {
        statPairs.add(statPair);
    }
    
    public void addAll(StatisticsCacheAccount otherStat) {
        statPairs.addAll(otherStat.statPairs);
    }
    
    /**
     * A missing side counts as zero. For pairs (meta 10, content 5) and (meta 3, no content) the
     * result is 18.
     */
    public long getAmount() {
        long size = 0;
        for (StatPair statPair : statPairs) {
            DbStatistic stat = statPair.getMetaDataStat();
            if (stat != null) {
                size += stat.getAmount();
            }
            stat = statPair.getContentStat();
            if (stat != null) {
                size += stat.getAmount();
            }
        }
        return size;
    }
    
    public long getCreationTime() {
        return creationTime;
    }
}
