/*
 * Supplies a CpuUsage from the system data synchronizer. In simulation, it derives the value from
 * a read byte rate scaled by two static settings.
 */
package com.sap.ecm.gateway.commons.resourcecontrol;

import com.sap.ecm.gateway.mongo.accessors.CpuUsage;
import com.sap.ecm.gateway.mongo.accessors.EcmSystemDataSynchronizer;

public class CpuUsageConnector {

	private static long bytesPerMilliForCoreUsagePercentage = 0;
	private static long numOfCores = 0;

	public static CpuUsage getCpuUsage(long maximalDelay, long allReadsCurrent, long duration, boolean isSimluation) {

		if (!isSimluation) {

			return EcmSystemDataSynchronizer.getCpuUsage(maximalDelay);

		}

		long cpuUsage = 0;

		if (duration > 0) {

			// Example: 600000 bytes over 100 ms is 6000 bytes per ms; at 200 bytes per ms per
			// percent, usage is 30.
			long currentBytesPerMillindCore = allReadsCurrent / duration;

			// The divisor must be set positive before a simulated call, since the initial 0 makes
			// this integer division throw ArithmeticException.
			cpuUsage = currentBytesPerMillindCore / bytesPerMilliForCoreUsagePercentage;

		}

		// Capped at 99 percent per core, e.g. 396 for 4 cores; with numOfCores still 0, any
		// positive result becomes 0.
		if (cpuUsage > 99L * numOfCores) {

			cpuUsage = 99L * numOfCores;

		}

		return new CpuUsage(numOfCores, cpuUsage, cpuUsage);

	}

	public static long getBytesPerMilliForCoreUsagePercentage() {
		return bytesPerMilliForCoreUsagePercentage;
	}

	public static void setBytesPerMilliForCoreUsagePercentage(long bytesPerMilliForCoreUsagePercentage) {
		CpuUsageConnector.bytesPerMilliForCoreUsagePercentage = bytesPerMilliForCoreUsagePercentage;
	}

	public static long getNumOfCores() {
		return numOfCores;
	}

	public static void setNumOfCores(long numOfCores) {
		CpuUsageConnector.numOfCores = numOfCores;
	}

}
