/*
 * Static accessors for the tuning values of read resource control, each read from general
 * configuration by a "rcrc_" key prefix on every call, so a changed value applies on the next
 * read. When a key is absent, the accessor returns a built-in default. Counts, borders and
 * percentages are parsed with Long.parseLong, and factors are parsed with Double.parseDouble. A
 * malformed value throws NumberFormatException to the caller.
 */
package com.sap.ecm.gateway.commons.resourcecontrol;

import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;

public class ReadContentParameter {

	/**
	 * Fixed and not configurable; the string is parsed once into the smallest delay factor.
	 */
	private static final Double	MINIMAL_DELAY_FACTOR	= Double.valueOf("1.00E-20");
	/**
	 * Appended to "rcrc_variant:" by isVariant2, so only that exact entry turns variant 2 on.
	 */
	public static final String	VARIANT2	= "v2";

	/**
	 * Defaults to 100 when unset. Only whole numbers are accepted, so a value such as "100.5"
	 * throws.
	 */
	public static long getReadBytesPerMilliForOnePercentCpuUsage() {
		String value = EcmConfig.getFirstGeneralString("rcrc_bytesPerCpuPercentage:");
		if (value == null) {
			return 100L;
		}
		return Long.parseLong(value);
	}

	/**
	 * Whole percent, so a configured 40 is returned as 40 and not as 0.4.
	 */
	public static long getReduceReadBorderPercentage() {
		String value = EcmConfig.getFirstGeneralString("rcrc_reduceReadBorderPercentage:");
		if (value == null) {
			return 40L;   // 40%
		}
		return Long.parseLong(value);
	}

	/**
	 * Whole percent; the default comment describes it as a band around the CPU-usage border.
	 */
	public static long getAdaptCpuBorderPercentage() {
		String value = EcmConfig.getFirstGeneralString("rcrc_adaptCpuBorderPercentage:");
		if (value == null) {
			return 10L;    // 10% around cpu-usage border
		}
		return Long.parseLong(value);
	}

	/**
	 * Whole percent per core. ReadStatistics divides this border by the measured median usage per
	 * core to scale its targets.
	 */
	public static long getCpuUsageBorderPerCore() {
		String value = EcmConfig.getFirstGeneralString("rcrc_cpuUsageBorderPerCore:");
		if (value == null) {
			return 60L;    // 60% core usage
		}
		return Long.parseLong(value);
	}

	/**
	 * Milliseconds; a configured 30000 gives a 30-second period.
	 */
	public static long getReadStatisticsPeriodMillis() {
		String value = EcmConfig.getFirstGeneralString("rcrc_readStatisticsPeriod:");
		if (value == null) {
			return 60000L;   // 60 Seconds
		}
		return Long.parseLong(value);
	}

	/**
	 * Unlike the other percentage accessors, this one converts whole percents to a fraction: a
	 * configured 35 gives 0.35, the same as the default. A fractional setting such as "35.5"
	 * throws because it is parsed as a long.
	 */
	public static double getPercentageOfMean() {
		String value = EcmConfig.getFirstGeneralString("rcrc_percentageOfMean:");
		if (value == null) {
			return 0.35;   // 35%
		}
		double percentage = Long.parseLong(value);
		return percentage / 100;
	}

	/**
	 * These reduction percentages are whole percents like their defaults, so a configured 5 is
	 * returned as 5.0.
	 */
	public static double getMinimalInitialReductionPercentage() {
		String value = EcmConfig.getFirstGeneralString("rcrc_minInitialReductPerc:");
		if (value == null) {
			return 5.0;
		}
		double percentage = Long.parseLong(value);
		return percentage;
	}

	/**
	 * Same format as getMinimalInitialReductionPercentage: a whole number returned without
	 * division.
	 */
	public static double getMinimalIncreaseReductionPercentage() {
		String value = EcmConfig.getFirstGeneralString("rcrc_minIncreaseReductPerc:");
		if (value == null) {
			return 5.0;
		}
		double percentage = Long.parseLong(value);
		return percentage;
	}

	public static double getMinimalReduceReductionPercentage() {
		String value = EcmConfig.getFirstGeneralString("rcrc_minReduceReductPerc:");
		if (value == null) {
			return 5.0;
		}
		double percentage = Long.parseLong(value);
		return percentage;
	}

	public static double getAdditionalReduceReductionPercentage() {
		String value = EcmConfig.getFirstGeneralString("rcrc_addReduceReductPerc:");
		if (value == null) {
			return 5.0;
		}
		double percentage = Long.parseLong(value);
		return percentage;
	}

	/**
	 * The default is 2.5, but a configured value must be a whole number because it is parsed as a
	 * long, so 2.5 itself cannot be set explicitly.
	 */
	public static double getMinimalSmallModifyReductionPerc() {
		String value = EcmConfig.getFirstGeneralString("rcrc_minSmallModReductPerc:");
		if (value == null) {
			return 2.5;
		}
		double percentage = Long.parseLong(value);
		return percentage;
	}

	public static double getAdditionalSmallReduceReductionPercentage() {
		String value = EcmConfig.getFirstGeneralString("rcrc_addSmallReduceReductPerc:");
		if (value == null) {
			return 5.0;
		}
		double percentage = Long.parseLong(value);
		return percentage;
	}

	/**
	 * Whole percent with a default of 2; the configuration key uses the "addNonMaxAccModPerc"
	 * spelling.
	 */
	public static double getNonMaxAccountModPerc() {
		String value = EcmConfig.getFirstGeneralString("rcrc_addNonMaxAccModPerc:");
		if (value == null) {
			return 2.0;
		}
		double percentage = Long.parseLong(value);
		return percentage;
	}

	/**
	 * True only when the exact entry "rcrc_logInfo:enabled" exists; any other value under that
	 * prefix counts as false.
	 */
	public static boolean isLogInfo() {
		if (EcmConfig.containsGeneralString("rcrc_logInfo:enabled")) {
			return true;
		}
		return false;
	}

	public static boolean isVariant2() {
		if (EcmConfig.containsGeneralString("rcrc_variant:" + VARIANT2)) {
			return true;
		}
		return false;
	}

	/**
	 * Parsed as a double, so fractional settings such as "0.25" are accepted, unlike the
	 * percentage accessors above.
	 */
	public static double getWeightFactor() {
		String value = EcmConfig.getFirstGeneralString("rcrc_weightFactor:");
		if (value == null) {
			return 0.2;
		}
		return Double.parseDouble(value);
	}

	public static double getErrorReductionFactor() {
		String value = EcmConfig.getFirstGeneralString("rcrc_errorReductionFactor:");
		if (value == null) {
			return 0.5;
		}
		return Double.parseDouble(value);
	}


	/**
	 * The four increase factors default to 0.5, 0.5, 1.0 and 1.0 and accept fractional values.
	 */
	public static double getInreaseFactor1() {
		String value = EcmConfig.getFirstGeneralString("rcrc_increaseFactor1:");
		if (value == null) {
			return 0.5;
		}
		return Double.parseDouble(value);
	}

	public static double getInreaseFactor2() {
		String value = EcmConfig.getFirstGeneralString("rcrc_increaseFactor2:");
		if (value == null) {
			return 0.5;
		}
		return Double.parseDouble(value);
	}

	public static double getInreaseFactor3() {
		String value = EcmConfig.getFirstGeneralString("rcrc_increaseFactor3:");
		if (value == null) {
			return 1.0;
		}
		return Double.parseDouble(value);
	}
	public static double getInreaseFactor4() {
		String value = EcmConfig.getFirstGeneralString("rcrc_increaseFactor4:");
		if (value == null) {
			return 1.0;
		}
		return Double.parseDouble(value);
	}


	/**
	 * The reduce factors default to 0.5 and 1.0; the adapt factors below default to 0.5, 0.9 and
	 * 0.5.
	 */
	public static double getReduceFactor1() {
		String value = EcmConfig.getFirstGeneralString("rcrc_reduceFactor1:");
		if (value == null) {
			return 0.5;
		}
		return Double.parseDouble(value);
	}

	public static double getReduceFactor2() {
		String value = EcmConfig.getFirstGeneralString("rcrc_reduceFactor2:");
		if (value == null) {
			return 1.0;
		}
		return Double.parseDouble(value);
	}

	public static double getAdaptFactor1() {
		String value = EcmConfig.getFirstGeneralString("rcrc_adaptFactor1:");
		if (value == null) {
			return 0.5;
		}
		return Double.parseDouble(value);
	}

	public static double getAdaptFactor2() {
		String value = EcmConfig.getFirstGeneralString("rcrc_adaptFactor2:");
		if (value == null) {
			return 0.9;
		}
		return Double.parseDouble(value);
	}

	public static double getAdaptFactor3() {
		String value = EcmConfig.getFirstGeneralString("rcrc_adaptFactor3:");
		if (value == null) {
			return 0.5;
		}
		return Double.parseDouble(value);
	}

	public static Double getMinimalDelayFactor() {
		return MINIMAL_DELAY_FACTOR;
	}

}
