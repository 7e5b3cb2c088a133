/*
 * Holds the settings of a disaster recovery setup: the target URL, the start time in epoch
 * milliseconds, an optional proxy host and port, and the source landscape's Mongo user. No setter
 * changes them after construction.
 */
package com.sap.ecm.gateway.dr;

import java.util.Date;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;

public class DisasterRecoveryInfo {

	private String targetSystemUrl = null;
	private long startTime = 0;
	private String proxyHost = null;
	/**
	 * Kept and stored as text; getProxyPortNumber parses it on each call.
	 */
	private String proxyPort = null;
	private String sourceLandscapeMongoUser = null;

	/**
	 * Stamps the start time with the current clock; the other constructor restores a stored time.
	 */
	public DisasterRecoveryInfo(String targetSystemUrl, String proxyHost, String proxyPort, String sourceLandscapeMongoUser) {
		this(targetSystemUrl, System.currentTimeMillis(), proxyHost, proxyPort, sourceLandscapeMongoUser);
	}

	public DisasterRecoveryInfo(String targetSystemUrl, long startTime, String proxyHost, String proxyPort, String sourceLandscapeMongoUser) {
		this.targetSystemUrl = targetSystemUrl;
		this.startTime = startTime;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.sourceLandscapeMongoUser = sourceLandscapeMongoUser;
	}

	public String getTargetSystemUrl() {
		return targetSystemUrl;
	}

	public long getStartTime() {
		return startTime;
	}

	private Date getStartDate() {
		return new Date(startTime);
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public String getProxyPort() {
		return proxyPort;
	}

	/**
	 * Returns null when no port is set; text such as 8080 yields 8080, while text such as abc
	 * raises CmisInvalidArgumentException.
	 */
	public Integer getProxyPortNumber() {
		if (proxyPort == null) {
			return null;
		}
		try {
			return Integer.parseInt(proxyPort);
		} catch (NumberFormatException e) {
			throw new CmisInvalidArgumentException("Invalid proxy port: " + proxyPort, e);
		}
	}

	@Override
	public String toString() {
		return "DisasterRecoveryInfo [targetSystemUrl=" + targetSystemUrl + ", startTime=" + getStartDate() + ", proxyHost=" + proxyHost + ", proxyPort=" + proxyPort
				+ ", sourceLandscapeMongoUser=" + sourceLandscapeMongoUser + "]";
	}

	public String getSourceLandscapeMongoUser() {
		return sourceLandscapeMongoUser;
	}

}
