/*
 * Splits a fractional per-read delay into whole milliseconds and keeps the fractional remainder
 * per account in a shared map. Whenever the carried total exceeds 1, one extra millisecond is
 * added.
 */
package com.sap.ecm.gateway.commons.resourcecontrol;

import java.util.HashMap;

import org.apache.chemistry.opencmis.commons.spi.Holder;

public class ContentReadDelayControler {

	private static HashMap<String, Holder<Double>> accountDelayMap = new HashMap<String, Holder<Double>>();

	public static long getSleepTime(String account, Double delayMillis) {

		long millis = delayMillis.longValue();
		// For 2.4, millis is 2 and rest is 0.4; the carry goes 0.4, 0.8, 1.2, so the third call
		// returns 3 and keeps 0.2.
		double rest = delayMillis - millis;

		// Zero or negative delays skip the map and return the truncated value.
		if (delayMillis > 0.0d) {

			// The static HashMap is shared by all threads, so every read-modify-write happens
			// under its lock.
			synchronized (accountDelayMap) {

				Holder<Double> holder = accountDelayMap.get(account);

				if (holder == null) {

					holder = new Holder<Double>(0.0d);
					accountDelayMap.put(account, holder);

				}

				Double newVal = rest + holder.getValue();

				if (newVal > 1.0d) {

					millis = millis + 1;
					newVal = newVal - 1.0d;

				}

				holder.setValue(newVal);

			}

		}

		return millis;
	}

}
