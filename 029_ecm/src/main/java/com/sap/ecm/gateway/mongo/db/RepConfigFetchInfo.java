package com.sap.ecm.gateway.mongo.db;

import java.util.HashSet;
import java.util.Set;

/**
 * Describes which tenants a repository configuration read should cover.
 */
public class RepConfigFetchInfo {
	
	/**
	 * The set of tenants to be fetched.
	 */
	private Set<String> fetchTenantSet = null;
	
	/**
	 * If true, only a single tenant is to be fetched.
	 */
	private boolean fetchOneTenant = false;
	
	/**
	 * If true, all tenants are to be fetched.
	 */
	private boolean fetchAllTenants = false;

	public Set<String> getFetchTenantSet() {
		return fetchTenantSet;
	}

	public void setFetchTenantSet(Set<String> fetchTenantSet) {
		this.fetchTenantSet = fetchTenantSet;
	}

	public boolean isFetchOneTenant() {
		return fetchOneTenant;
	}

	public void setFetchOneTenant(boolean fetchOneTenant) {
		this.fetchOneTenant = fetchOneTenant;
	}
	
	/**
	 * Replaces any existing tenant set with a new set holding just this tenant; fetchOneTenant is
	 * left unchanged.
	 */
	public void setFetchTenant(String tenant) {
		fetchTenantSet = new HashSet<String>();
		fetchTenantSet.add(tenant);
	}

	public boolean isFetchAllTenants() {
		return fetchAllTenants;
	}

	public void setFetchAllTenants(boolean fetchAllTenants) {
		this.fetchAllTenants = fetchAllTenants;
	}
	
	
}
