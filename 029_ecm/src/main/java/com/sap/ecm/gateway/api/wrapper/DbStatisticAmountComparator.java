package com.sap.ecm.gateway.api.wrapper;

import java.util.Comparator;

import com.sap.ecm.gateway.data.api.DbStatistic;

/**
 * Orders statistics by their amount, largest first.
 */
public class DbStatisticAmountComparator implements Comparator<DbStatistic> {

	@Override
	public int compare(DbStatistic o1, DbStatistic o2) {
		// The arguments are swapped to sort in descending order, and Long.compare cannot overflow.
		return Long.compare(o2.getAmount(), o1.getAmount());
	}
}
