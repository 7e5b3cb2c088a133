/*
 * Holds a change token and timestamp for indexing work, together with a started flag. The
 * constructor rejects a null token or timestamp with a CmisRuntimeException. It also derives a
 * Date from the timestamp, and toString uses only that Date and the flag.
 */
package com.sap.ecm.gateway.commons.mongo;

import java.util.Date;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

public class NonMainServerIndexingEntry {

	private String changeToken;
	private Long timestamp;
	private Date timestampAsDate;
	private boolean isStarted = false;

	public NonMainServerIndexingEntry(String changeToken, Long timestamp,
			boolean isStarted) {
		if (changeToken == null || timestamp == null) {
			throw new CmisRuntimeException("parameter is null - changeToken: "
					+ changeToken + " - timestamp: " + timestamp);
		}
		this.changeToken = changeToken;
		this.timestamp = timestamp;
		if (timestamp != null) {
			this.timestampAsDate = new Date(timestamp);
		}
		this.isStarted = isStarted;

	}

	public String getChangeToken() {
		return changeToken;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public boolean isStarted() {
		return isStarted;
	}

	@Override
	public String toString() {
		return "NonMainServerIndexingEntry [timestampAsDate=" + timestampAsDate
				+ ", isStarted=" + isStarted + "]";
	}

}
