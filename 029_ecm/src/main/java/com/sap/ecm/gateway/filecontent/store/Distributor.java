/*
 * Builds time-sortable content ids of the form yyy-ssss-uuid. Here yyy is the UTC year minus 1900
 * in three decimal digits, and ssss is the quarter hour within that year in four hex digits. Ids
 * and time ranges map to directory paths under spaces/<space>: getContentPath splits the slot into
 * two two-digit folders and adds the first two UUID characters as a last folder. getBeginOfSlot
 * turns the id prefix back into the slot's start time in milliseconds.
 */
package com.sap.ecm.gateway.filecontent.store;

import java.io.File;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class Distributor {

	private static final int BASE_YEAR = 1900;

	/**
	 * 900,000 ms; a year has at most 366 × 96 = 35,136 slots, hex 8940, which fits four hex
	 * digits.
	 */
	private static final int MILLIS_PER_QUARTER_HOUR = 15 * 60 * 1000;

	/**
	 * Times HEX_DIGITS_PER_FOLDER gives 4, the index where appendTimePath cuts the id before
	 * taking the slot folders; it matches the slot start because the year takes three characters
	 * plus a separator.
	 */
	private static final int SLOT_PATH_DEPTH = 2;

	private static final int HEX_DIGITS_PER_FOLDER = 2;
	
	/**
	 * Year and slot are computed in UTC, so ids do not depend on the server time zone.
	 */
	private static TimeZone TIME_ZONE_UTC = TimeZone.getTimeZone("UTC");

	private static final String ID_SEPARATOR = "-";

	public String getNewId() {
		return getId(System.currentTimeMillis(), UUID.randomUUID().toString());
	}

	/**
	 * Example: millis one hour after the start of a UTC year gives slot 4, so the id is the
	 * three-digit year, "-0004-", then uuid.
	 */
	public String getId(long millis, String uuid) {
		StringBuffer result = new StringBuffer();
		appendTimeSlot(result, millis);
		appendIdSeparator(result);
		appendUuid(result, uuid);
		return result.toString();
	}

	private static void appendTimeSlot(StringBuffer result, long millis) {
		appendYear(result, millis);
		appendIdSeparator(result);
		appendSlotInYear(result, millis);
	}

	private static void appendYear(StringBuffer result, long millis) {
		// Three digits hold year offsets 0 to 999; a longer offset would not be cut, only left
		// unpadded.
		String year = Integer.toString(getYearInUtc(millis) - BASE_YEAR);
		year = toFixedWidthNumberString(year, 3);
		result.append(year);
	}

	static int getYearInUtc(long millis) {
		Calendar newTime = Calendar.getInstance(TIME_ZONE_UTC);
		newTime.setTimeInMillis(millis);
		int result = newTime.get(Calendar.YEAR);
		return result;
	}

	private static String toFixedWidthNumberString(String number, int width) {
		StringBuffer result = new StringBuffer(number);
		// A number already at or above the width gets no zeros and is returned unchanged.
		int missingZeros = width - result.length();
		for (int i=0; i<missingZeros; i++) {
			result.insert(0, '0');
		}
		return result.toString();
	}

	private static void appendSlotInYear(StringBuffer result, long millis) {
		String slot = Integer.toHexString(getSlotInYear(millis));
		slot = toFixedWidthNumberString(slot, 4);
		result.append(slot);
	}

	static int getSlotInYear(long millis) {
		// Integer division floors the offset into the UTC year, so every millisecond of a quarter
		// hour maps to the same slot.
		long millisInYear = millis - getStartOfYearInMillis(millis);
		int result = (int) (millisInYear / MILLIS_PER_QUARTER_HOUR);
		return result;
	}

	private static long getStartOfYearInMillis(long millis) {
		Calendar startOfYear = Calendar.getInstance(TIME_ZONE_UTC);
		// clear() resets all fields, so only the year is set and the result is midnight on the
		// first day in UTC.
		startOfYear.clear();
		startOfYear.set(Calendar.YEAR, getYearInUtc(millis));
		long result = startOfYear.getTimeInMillis();
		return result;
	}

	private static void appendIdSeparator(StringBuffer result) {
		result.append(ID_SEPARATOR); // separates year, slot and UUID
	}

	private static void appendUuid(StringBuffer result, String uuid) {
		result.append(uuid);
	}

	public String getSpacePath(String space) {
		StringBuffer result = new StringBuffer();
		result.append("spaces");
		appendNameSeparator(result);
		result.append(space);
		return result.toString();
	}

	/**
	 * Example: id "yyy-0004-ab12..." yields spaces/<space>/yyy/00/04/ab with the platform
	 * separator. The id must have the getId layout, or substring throws.
	 */
	public String getContentPath(String space, String id) {
		StringBuffer result = new StringBuffer();
		appendTimePath(space, result, id);
		appendNameSeparator(result);
		appendUuidPath(result, id);
		return result.toString();
	}

	private void appendTimePath(String space, StringBuffer result, String startsWithSlot) {
		result.append(getSpacePath(space));
		appendNameSeparator(result);
		appendYearPath(result, startsWithSlot);
		appendNameSeparator(result);
		// Cuts off the year and separator, so the slot folders take the four slot digits.
		appendQuarterHourPath(result, startsWithSlot.substring(SLOT_PATH_DEPTH * HEX_DIGITS_PER_FOLDER));
	}

	private static void appendYearPath(StringBuffer result, String startsWithSlot) {
		result.append(startsWithSlot.substring(0, 3)); // three-digit year
	}

	private static void appendNameSeparator(StringBuffer result) {
		result.append(File.separatorChar);
	}

	private static void appendQuarterHourPath(StringBuffer result, String startsWithQuarterHour) {
		result.append(startsWithQuarterHour.substring(0, HEX_DIGITS_PER_FOLDER));
		appendNameSeparator(result);
		result.append(startsWithQuarterHour.substring(HEX_DIGITS_PER_FOLDER, HEX_DIGITS_PER_FOLDER * 2));
	}

	/**
	 * Indexes 9 to 11 skip the three-digit year, the slot and both separators.
	 */
	private static void appendUuidPath(StringBuffer result, String id) {
		result.append(id.substring(9, 11)); // first two characters of the UUID
	}

	/**
	 * Returns the time paths of all 15-min slots from start to end.
	 * @param atLeastFromInMillis inclusive
	 * @param atLeastToInMillis inclusive
	 */
	public Set<String> getTimePaths(String space, long atLeastFromInMillis, long atLeastToInMillis) {
		// The set removes duplicates; an empty set results when from is after to.
		Set<String> result = new HashSet<>();
		long currentMillis = atLeastFromInMillis;
		if (currentMillis <= atLeastToInMillis) {
			String lastSlot = getTimeSlot(atLeastToInMillis);
			String currentSlot;
			// Stepping by exactly one quarter hour visits every slot in range, across year
			// boundaries too, since the slot string includes the year. Example: from 10 and to 35
			// minutes into slot 0 adds slots 0, 1 and 2, and the loop stops once slot 2 matches
			// lastSlot.
			do {
				currentSlot = getTimeSlot(currentMillis);
				result.add(getTimePath(space, currentSlot));
				currentMillis = getMillisWithinNextQuarterHour(currentMillis);
			} while (!currentSlot.equals(lastSlot));
		}
		return result;
	}

	private static String getTimeSlot(long time) {
		StringBuffer result = new StringBuffer();
		appendTimeSlot(result, time);
		return result.toString();
	}

	private String getTimePath(String space, String slot) {
		StringBuffer result = new StringBuffer();
		appendTimePath(space, result, slot);
		return result.toString();
	}

	/**
	 * Adds a full quarter hour without aligning to the slot start, so each step keeps the offset
	 * of the first time.
	 */
	private static long getMillisWithinNextQuarterHour(long currentTime) {
		return currentTime + MILLIS_PER_QUARTER_HOUR;
	}

	public static long getBeginOfSlot(String contentId) {
		// Eight characters hold the year, separator and slot; anything shorter cannot hold them.
		if (contentId == null || contentId.length() < "xxx-xxxx".length()) {
			throw new IllegalArgumentException("ContentId is missing or too short: " + contentId);
		}
		String year = contentId.substring(0, 3);
		String slot = contentId.substring(4, 8);
		return getBeginOfSlot(year, slot);
	}
	
	public static long getBeginOfSlot(String year, String slot) {
		return getBeginOfYear(year) + getMillisBetweenBeginOfYearAndBeginOfSlot(slot);
	}

	private static long getMillisBetweenBeginOfYearAndBeginOfSlot(String slot) {
		// Example: slot "0004" parses to 4, giving 3,600,000 ms after the year begins.
		long slotDecimal = Long.parseLong(slot, 16);
		return slotDecimal * MILLIS_PER_QUARTER_HOUR;
	}

	private static long getBeginOfYear(String year) {
		// Parsed as decimal, unlike the hex slot, matching how appendYear wrote it.
		int yearInt = Integer.parseInt(year, 10) + BASE_YEAR;
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.clear();
		calendar.set(Calendar.YEAR, yearInt);
		return calendar.getTimeInMillis();
	}
}
