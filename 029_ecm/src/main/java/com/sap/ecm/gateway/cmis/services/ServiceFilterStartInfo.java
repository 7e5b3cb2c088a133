/*
 * Holds one flag, set only by the constructor, that says whether parallel requests are restricted;
 * hasRestrictedParallelRequests reads it.
 */
package com.sap.ecm.gateway.cmis.services;

public class ServiceFilterStartInfo {
	private boolean hasRestrictedParallelRequests = false;

	public ServiceFilterStartInfo(boolean hasRestrictedParallelRequests) {
		this.hasRestrictedParallelRequests = hasRestrictedParallelRequests;
	}

	public boolean hasRestrictedParallelRequests() {
		return hasRestrictedParallelRequests;
	}
}
