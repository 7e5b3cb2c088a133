package com.sap.ecm.gateway.transfer;

/**
 * A token handed to a transfer target, with the time it was created.
 */
public class TransferToken {

	private final String token;
	private final long creationTime;

	/**
	 * Immutable; creationTime is stored as given, in whatever unit the caller uses.
	 */
	public TransferToken(String token, long creationTime) {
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
