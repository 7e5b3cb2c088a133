/*
 * Picks the largest cached database statistics for a data type, optionally for one account, and
 * returns them as text. getLargestTenantRepos scans the list cached by StatisticsCacheSynchronizer
 * once. It keeps at most numberOfResults entries and tracks the smallest amount kept, so a larger
 * entry can replace it. It then sorts the kept list with DbStatisticAmountComparator and joins the
 * entries into one string.
 */
package com.sap.ecm.gateway.api.wrapper;

import com.sap.ecm.gateway.data.api.DbStatistic;
import com.sap.ecm.gateway.mongo.repository.StatisticsCacheSynchronizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;

public class StatisticsCommandWrapper {

	public static final String ALL = "all";

	public static final String META = "meta";

	public static final String CONTENT = "content";

	public static final String CONTENT_STORE = "contentStore";

	public static final String CONTENT_MONGO = "contentMongo";

	public static String getLargestTenantRepos(String account, String dataType, int numberOfResults) {
		if (!ALL.equals(dataType) && !META.equals(dataType) && !CONTENT.equals(dataType) && !CONTENT_STORE.equals(dataType) && !CONTENT_MONGO.equals(dataType)) {
			throw new CmisInvalidArgumentException("data type wrong " + dataType);
		}
		
		if (numberOfResults <=0) {
			throw new CmisInvalidArgumentException("number of results too small " + numberOfResults);
		}
		
		List<DbStatistic> statisticFromCache = StatisticsCacheSynchronizer.getStatisticFromCache();
		
		ArrayList<DbStatistic> largest = new ArrayList<DbStatistic>(10);
		long smallest = Long.MAX_VALUE;
		int posSmallest = -1;
		
		// A null cache yields an empty string.
		if (statisticFromCache != null) {
			for (DbStatistic dbStatistic : statisticFromCache) {
				// is account filtered ?
				if (account != null && !account.equals(dbStatistic.getAccount())) {
					continue;
				}
				boolean add = false;
				// 'content' takes every non-metadata entry. 'contentMongo' and 'contentStore'
				// split those entries by whether isStoredInMongoDb is TRUE, and a null value
				// counts toward contentStore.
				if (META.equals(dataType) && dbStatistic.isMetaData()) {
					add = true;
				} else if (CONTENT.equals(dataType) && !dbStatistic.isMetaData()) {
					add = true;
				} else if (ALL.equals(dataType)) {
					add = true;	
				} else if (CONTENT_MONGO.equals(dataType) && !dbStatistic.isMetaData() && Boolean.TRUE.equals(dbStatistic.isStoredInMongoDb())) {
					add = true;
				} else if (CONTENT_STORE.equals(dataType) && !dbStatistic.isMetaData() && !Boolean.TRUE.equals(dbStatistic.isStoredInMongoDb())) {
					add = true;
				}
				
				if (add) {
					if (largest.size() < numberOfResults) {
						largest.add(dbStatistic);
						
						if (dbStatistic.getAmount() < smallest) {
							smallest = dbStatistic.getAmount();
							posSmallest = largest.size() - 1;
						}
					} else {
						// Replaces the smallest kept entry only when the new one is strictly
						// larger, then rescans for the new minimum. For example, with kept amounts
						// 5, 9 and 3 and a new 7, the 3 is replaced and 5 becomes the smallest. An
						// entry that ties the minimum is dropped.
						if (dbStatistic.getAmount() > smallest) {
							largest.set(posSmallest, dbStatistic);
							
							smallest = Long.MAX_VALUE;
							for (int i = 0; i < largest.size(); i++) {
								if (largest.get(i).getAmount() < smallest) {
									smallest = largest.get(i).getAmount();
									posSmallest = i;
								}
							}
						}
					}
				}
			}
		}

		Comparator<? super DbStatistic> c = new DbStatisticAmountComparator();	
		Collections.sort(largest, c);
		
		StringBuffer result = new StringBuffer();
		for (DbStatistic dbStatistic : largest) {
			// Entries are separated by three newlines and printed through DbStatistic's toString.
			result.append(dbStatistic).append("\n\n\n");
		}
		
		return result.toString();
	}
	

}
