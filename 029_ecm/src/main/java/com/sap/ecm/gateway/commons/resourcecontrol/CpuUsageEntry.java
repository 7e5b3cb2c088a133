/*
 * Pairs a millisecond timestamp with a CPU usage value, and prints the timestamp as a Date.
 */
package com.sap.ecm.gateway.commons.resourcecontrol;

import java.util.Date;

public class CpuUsageEntry {

	private long time = 0;
	private int cpuUsage = 0;

	public CpuUsageEntry(long time, int cpuUsage) {

		this.time = time;
		this.cpuUsage = cpuUsage;

	}

	public long getTime() {
		return time;
	}

	public int getCpuUsage() {
		return cpuUsage;
	}

	@Override
	public String toString() {

		// Date.toString renders in the JVM default time zone.
		Date date = new Date(time);
		return new StringBuilder("CpuUsageEntry [time=").append(date).append(", cpuUsage=").append(cpuUsage)
				.append("]").toString();
	}

}
