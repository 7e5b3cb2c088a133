package com.sap.ecm.gateway.simpledr;

/**
 * A token a trusted source presents for simple disaster recovery, with its creation time.
 */
public class SimpleDrToken {

	private final String token;
	private final long creationTime;

	/**
	 * Immutable; creationTime is stored as given, in whatever unit the caller uses.
	 */
	public SimpleDrToken(String token, long creationTime) {
		this.token = token;
		this.creationTime = creationTime;
	}

	public String getToken() {
		return token;
	}

	public long getCreationTime() {
		return creationTime;
	}
}
