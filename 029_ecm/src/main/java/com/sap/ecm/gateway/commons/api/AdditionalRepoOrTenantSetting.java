/*
 * Holds the virus scanning settings for one repository or tenant: whether scanning is on, which
 * profile to use, and whether a failed scan may be tolerated. Fields start as false, null and
 * false until a setter is called.
 */
package com.sap.ecm.gateway.commons.api;

public class AdditionalRepoOrTenantSetting {

	private boolean virusScannerEnabled;
	private String virusScannerProfile;
	private boolean virusScannerAllowFailure;

	public AdditionalRepoOrTenantSetting() {
	}

	public boolean isVirusScannerEnabled() {
		return virusScannerEnabled;
	}

	public void setVirusScannerEnabled(boolean virusScannerEnabled) {
		this.virusScannerEnabled = virusScannerEnabled;
	}

	public String getVirusScannerProfile() {
		return virusScannerProfile;
	}

	public void setVirusScannerProfile(String virusScannerProfile) {
		this.virusScannerProfile = virusScannerProfile;
	}

	public boolean isVirusScannerAllowFailure() {
		return virusScannerAllowFailure;
	}

	public void setVirusScannerAllowFailure(boolean virusScannerAllowFailure) {
		this.virusScannerAllowFailure = virusScannerAllowFailure;
	}

	/**
	 * Changes made to the copy through its setters never reach the original, because all three
	 * fields are values or immutable strings.
	 */
	public AdditionalRepoOrTenantSetting copy() {
		AdditionalRepoOrTenantSetting result = new AdditionalRepoOrTenantSetting();
		result.virusScannerEnabled = virusScannerEnabled;
		result.virusScannerProfile = virusScannerProfile;
		result.virusScannerAllowFailure = virusScannerAllowFailure;
		return result;
	}

}
