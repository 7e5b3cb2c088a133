/*
 * Holds per-tenant repository settings, here the list of mime patterns that full-text indexing
 * leaves out for the tenant. copy gives a holder whose list can be changed on its own.
 */
package com.sap.ecm.gateway.commons.api;

import java.util.ArrayList;
import java.util.List;

public class AdditionalTenantRepoSettings {

	private List<String> fullTextTenantExcludedMimesPattern;

	public AdditionalTenantRepoSettings() {
	}

	public List<String> getFullTextTenantExcludedMimesPattern() {
		return fullTextTenantExcludedMimesPattern;
	}

	public void setFullTextTenantExcludedMimesPattern(List<String> fullTextTenantExcludedMimesPattern) {
		this.fullTextTenantExcludedMimesPattern = fullTextTenantExcludedMimesPattern;
	}

	/**
	 * A null list stays null in the copy. Otherwise the copy gets its own ArrayList, so adding or
	 * removing patterns on one side does not show on the other; the String elements are shared.
	 */
	public AdditionalTenantRepoSettings copy() {
		AdditionalTenantRepoSettings result = new AdditionalTenantRepoSettings();
		if (fullTextTenantExcludedMimesPattern != null) {
			result.fullTextTenantExcludedMimesPattern = new ArrayList<String>(fullTextTenantExcludedMimesPattern);
		}
		return result;
	}

}
