/*
 * Holds per-repository options as a mutable bean: encryption, change-log state, hash and
 * version-index lists, full-text MIME include and exclude lists, retention cleanup and versioning
 * limits. Most setters store values as given, but several normalize input: an empty hash profile
 * list, a versioning strategy of 0 and a version maximum of 1 or less all become null. The change
 * log pairs a nullable flag with one long whose meaning depends on that flag, so enableChangeLog
 * sets both together and resetChangeLog clears both. The MIME lists are created on the first add
 * and hold each entry once.
 */
package com.sap.ecm.gateway.commons.api;

import com.sap.ecm.gateway.commons.util.HashKeyInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

public class AdditionalRepositorySettings {

	/** ******* REPOSITORY SETTINGS ***********************************************************************************/
	// here are the defaults for these settings:
	private static final long TWENTY_FOUR_HOURS = 24 * 60 * 60 * 1000L;

	/**
	 * Encryption stays on unless setEnableEncryption(false) is called.
	 */
	private boolean enableEncryption = true;

	// the initial change log setting of the repository
	/**
	 * null...when not explicitly specified
	 */
	private Boolean enableChangeLog = null;

	// when enableChangeLog is switched to false, field
	// timeoutOrDisabledTimestamp contains the timestamp when it was switched
	// off
	// if enableChangeLog == true, field timeoutOrDisabledTimestamp contains the
	// timeout of the change log, e.g. 24 h
	// maximum timeout is 100 h, see in enableChangeLog()
	private long timeoutOrDisabledTime = TWENTY_FOUR_HOURS;

	/**
	 * An empty list passed to setHashProfiles is stored as null, so null stands for no profiles.
	 */
	private List<String> hashProfiles = null;
	private List<String> oldVersionIndexes = null;
	private List<HashKeyInfo> hashKeyInfos = null;

	// FULLTEXT SETTINGS
	// include and exclude settings
	private List<String> fullTextExcludedMimes = null;
	private List<String> fullTextExcludedMimesPattern = null;
	private List<String> fullTextIncludedMimes = null;
	private List<String> fullTextIncludedMimesPattern = null;

	// OUTDATED RETENTION
	// set to true if outdated retentions should be removed, default is false
	private boolean removeOutdatedRetentions = false;

	// null when no versioning strategy is set; 0 is normalized to null
	private Integer versioningStrategy = null;

	// maxNumOfVersions is the maximum number of versions, a legal range is any
	// integer > 1
	private Integer maxNumOfVersions = null;

	public boolean isEnableEncryption() {
		return enableEncryption;
	}

	public void setEnableEncryption(boolean enableEncryption) {
		this.enableEncryption = enableEncryption;
	}

	/**
	 * Both checks run before any assignment, so when an exception is thrown neither field changes.
	 * Zero or negative values are rejected whatever the flag. The 100-hour cap (360,000,000 ms)
	 * applies only when enabling with throwExceptionIfTooLarge set: enable=true with 400,000,000
	 * ms throws, while enable=false with the same value is stored as a timestamp.
	 */
	public void enableChangeLog(final boolean enable, final long timeoutDurationOrDisabledTimestamp, final boolean throwExceptionIfTooLarge) {
		if (timeoutDurationOrDisabledTimestamp <= 0L) {
			throw new CmisRuntimeException("timeoutDurationOrDisabledTimestamp is to small: " + timeoutDurationOrDisabledTimestamp);
		}

		if (enable && throwExceptionIfTooLarge && timeoutDurationOrDisabledTimestamp > 100 * 60 * 60 * 1000L) {
			throw new CmisConstraintException("timeout for change log is larger than 100 hours");
		}
		enableChangeLog = enable;
		timeoutOrDisabledTime = timeoutDurationOrDisabledTimestamp;
	}

	/**
	 * Returns the boxed flag, so callers must handle null, which means the change log was never
	 * set explicitly or was reset.
	 */
	public Boolean isEnableChangeLog() {
		return enableChangeLog;
	}

	public long getTimeoutOrDisabledTime() {
		return timeoutOrDisabledTime;
	}

	/**
	 * Puts both fields back to their unset state; the time becomes 0 rather than the 24-hour
	 * default.
	 */
	public void resetChangeLog() {
		enableChangeLog = null;
		timeoutOrDisabledTime = 0L;
	}

	/**
	 * Writes the value directly, without the range checks of enableChangeLog.
	 */
	public void setTimeoutOrDisabledTime(final long timeoutOrDisabledTime) {
		this.timeoutOrDisabledTime = timeoutOrDisabledTime;
	}

	public boolean isRemoveOutdatedRetentions() {
		return removeOutdatedRetentions;
	}

	public void setRemoveOutdatedRetentions(final boolean removeOutdatedRetentions) {
		this.removeOutdatedRetentions = removeOutdatedRetentions;
	}

	public void setHashProfiles(final List<String> hashProfiles) {
		if ((hashProfiles == null) || hashProfiles.isEmpty()) {
			this.hashProfiles = null;
		} else {
			this.hashProfiles = hashProfiles;
		}
	}

	public List<String> getHashProfiles() {
		return hashProfiles;
	}

	public List<String> getOldVersionIndexes() {
		return oldVersionIndexes;
	}

	public void setOldVersionIndexes(final List<String> oldVersionIndexes) {
		this.oldVersionIndexes = oldVersionIndexes;
	}

	public List<HashKeyInfo> getHashKeyInfos() {
		return hashKeyInfos;
	}

	public void setHashKeyInfos(final List<HashKeyInfo> hashKeyInfos) {
		this.hashKeyInfos = hashKeyInfos;
	}

	public List<String> getFullTextExcludedMimes() {
		return fullTextExcludedMimes;
	}

	public void setFullTextExcludedMimes(final List<String> fullTextExcludedMimes) {
		this.fullTextExcludedMimes = fullTextExcludedMimes;
	}

	public List<String> getFullTextExcludedMimesPattern() {
		return fullTextExcludedMimesPattern;
	}

	public void setFullTextExcludedMimesPattern(final List<String> fullTextExcludedMimesPattern) {
		this.fullTextExcludedMimesPattern = fullTextExcludedMimesPattern;
	}

	public List<String> getFullTextIncludedMimes() {
		return fullTextIncludedMimes;
	}

	public void setFullTextIncludedMimes(final List<String> fullTextIncludedMimes) {
		this.fullTextIncludedMimes = fullTextIncludedMimes;
	}

	public List<String> getFullTextIncludedMimesPattern() {
		return fullTextIncludedMimesPattern;
	}

	public void setFullTextIncludedMimesPattern(final List<String> fullTextIncludedMimesPattern) {
		this.fullTextIncludedMimesPattern = fullTextIncludedMimesPattern;
	}

	/**
	 * Each add method reassigns its field because addMimeType may create a new list that the field
	 * must then hold.
	 */
	public void addFullTextExcludeMimeType(final String mimeType) {
		fullTextExcludedMimes = addMimeType(mimeType, fullTextExcludedMimes);
	}

	public void addFullTextExcludeMimeTypePattern(final String mimeType) {
		fullTextExcludedMimesPattern = addMimeType(mimeType, fullTextExcludedMimesPattern);
	}

	public void addFullTextIncludeMimeType(final String mimeType) {
		fullTextIncludedMimes = addMimeType(mimeType, fullTextIncludedMimes);
	}

	public void addFullTextIncludeMimeTypePattern(final String mimeType) {
		fullTextIncludedMimesPattern = addMimeType(mimeType, fullTextIncludedMimesPattern);
	}

	/**
	 * The remove methods never create a list, so a list that was never added to stays null.
	 */
	public void removeFullTextExcludeMimeType(final String mimeType) {
		removeMimeType(mimeType, fullTextExcludedMimes);
	}

	public void removeFullTextExcludeMimeTypePattern(final String mimeType) {
		removeMimeType(mimeType, fullTextExcludedMimesPattern);
	}

	public void removeFullTextIncludeMimeType(final String mimeType) {
		removeMimeType(mimeType, fullTextIncludedMimes);
	}

	public void removeFullTextIncludeMimeTypePattern(final String mimeType) {
		removeMimeType(mimeType, fullTextIncludedMimesPattern);
	}

	/**
	 * List.remove(Object) drops the first equal entry; because addMimeType prevents duplicates,
	 * that is the only one.
	 */
	private void removeMimeType(final String mimeType, final List<String> settingsList) {
		if (settingsList != null) {
			settingsList.remove(mimeType);
		}
	}

	/**
	 * Creates an ArrayList when the list is null and appends only missing values, so adding
	 * "text/plain" twice leaves one entry; callers must keep the returned reference.
	 */
	private List<String> addMimeType(final String mimeType, List<String> settingsList) {
		if (settingsList == null) {
			settingsList = new ArrayList<String>();
		}
		if (!settingsList.contains(mimeType)) {
			settingsList.add(mimeType);
		}
		return settingsList;
	}

	public Integer getVersioningStrategy() {
		return versioningStrategy;
	}

	/**
	 * 0 maps to null, so a stored strategy is either null or non-zero.
	 */
	public void setVersioningStrategy(final Integer versioningStrategy) {
		if ((versioningStrategy != null) && (versioningStrategy.intValue() == 0)) {
			this.versioningStrategy = null;
		} else {
			this.versioningStrategy = versioningStrategy;
		}
	}

	public Integer getMaxNumOfVersions() {
		return maxNumOfVersions;
	}

	/**
	 * For example, 1 and -5 become null while 2 is kept.
	 */
	public void setMaxNumOfVersions(final Integer maxNumOfVersions) {
		// invalid values are normalized to null
		if ((maxNumOfVersions == null) || (maxNumOfVersions.intValue() <= 1)) {
			this.maxNumOfVersions = null;
		} else {
			this.maxNumOfVersions = maxNumOfVersions;
		}
	}

}
