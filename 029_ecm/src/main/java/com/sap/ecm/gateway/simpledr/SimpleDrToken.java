package com.sap.ecm.gateway.simpledr;

/**
 * A token handed to a replication target, with the time it was created.
 */
public class SimpleDrToken {

	private final String token;
	private final long creationTime;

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
