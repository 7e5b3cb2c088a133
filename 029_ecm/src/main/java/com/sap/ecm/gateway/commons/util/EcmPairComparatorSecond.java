/*
 * Compares EcmPair values by their second element's natural order, and reverses the order by
 * swapping the operands when ascending is false.
 */
package com.sap.ecm.gateway.commons.util;

import java.util.Comparator;

public class EcmPairComparatorSecond<F, S extends Comparable<S>> implements Comparator<EcmPair<F, S>>
{
	private boolean ascending = true;
	
	public EcmPairComparatorSecond(boolean ascending)
	{
		this.ascending = ascending;
	}
	
	/**
	 * Example: with seconds 3 and 5, ascending returns a negative result (3 sorts first);
	 * descending computes 5 compared to 3, which is positive.
	 */
	public int compare(EcmPair<F, S> o1, EcmPair<F, S> o2)
	{
    S value1 = o1.getSecond();
    S value2 = o2.getSecond();
    
    if (ascending)
    	return value1.compareTo(value2);
    else
    	return value2.compareTo(value1);
	}
}
