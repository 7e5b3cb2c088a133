package com.sap.cloud.resources.filemanagement.client;

/**
 * A resource as the service lists it: its path in the account, when it was last modified
 * (milliseconds since the epoch) and its size in bytes.
 */
public class BasicResourceInfo {

	private String filePath;
	private long lastModified;
	private long size;

	public String getFilePath() {
		return filePath;
	}

	public long getLastModified() {
		return lastModified;
	}

	public long getSize() {
		return size;
	}
}
