/*
 * Holds a space name, a partition and a verification hash, and returns the hash either as raw
 * bytes or as a Base64-encoded string.
 */
package com.sap.ecm.gateway.filecontent.store;

import org.apache.commons.codec.binary.Base64;

public class SpaceMetadata {
	private String space;
	private String partition;
	private byte[] verificationHash;
	
	public SpaceMetadata(String space, String partition, byte[] verificationHash) {
		this.space = space;
		this.partition = partition;
		this.verificationHash = verificationHash;
	}

	public String getSpace() {
		return space;
	}

	public String getPartition() {
		return partition;
	}

	/**
	 * Returns the stored array itself, so a caller's changes to it show in this object.
	 */
	public byte[] getVerificationHash() {
		return verificationHash;
	}

	public String getVerificationHashString() {
		return Base64.encodeBase64String(verificationHash);
	}
}
