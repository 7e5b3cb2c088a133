package com.sap.ecm.gateway.mongo.repository;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Decides when statistics are posted for metering: once per UTC day.
 */
public class StatisticsCacheDateModule {

	/**
	 * The start of the current UTC day when the last update lies before it, null when the data of
	 * this day was already posted.
	 */
	public static Long getUpdateTime(long currentTime, long lastUpdateTime) {
		// Example: for a current time of 10:30 UTC with the last update at 23:00 the previous day,
		// the result is 00:00 of the current day. A second call later that same day returns null.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(currentTime);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long startOfDay = cal.getTimeInMillis();
		// Strictly less: an update stamped exactly at midnight counts as today's.
		if (lastUpdateTime < startOfDay) {
			return startOfDay;
		}
		return null;
	}
}
