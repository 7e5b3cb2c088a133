/*
 * Carries what a repository-configuration store should do: which tenants to add, update or remove,
 * an optional switch from an old tenant to a new tenant's info, and whether to store the
 * configuration at all. Every field stays null or false until it is set.
 */
package com.sap.ecm.gateway.mongo.db;

import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;

import java.util.HashSet;
import java.util.Set;

public class RepConfigStoreInfo {
	
	private Set<String> addTenants = null;
	private Set<String> updateTenants = null;
	private Set<String> removeTenants = null;
	
	private String oldTenant = null;
	private TenantInfoMongo newTenantInfo = null;
	
	private boolean storeRepConfig = false;
	
	public RepConfigStoreInfo() {
		// nothing to be done here
	}

	public Set<String> getAddTenants() {
		return addTenants;
	}

	public void setAddTenants(Set<String> addTenants) {
		this.addTenants = addTenants;
	}

	public Set<String> getUpdateTenants() {
		return updateTenants;
	}

	public void setUpdateTenants(Set<String> updateTenants) {
		this.updateTenants = updateTenants;
	}

	public boolean isStoreRepConfig() {
		return storeRepConfig;
	}

	public void setStoreRepConfig(boolean storeRepConfig) {
		this.storeRepConfig = storeRepConfig;
	}
	
	/**
	 * Replaces any earlier update set with a new set holding just this tenant; setAddTenant does
	 * the same for the add set.
	 */
	public void setUpdateTenant(String tenant) {
		updateTenants = new HashSet<String>();
		updateTenants.add(tenant);
	}
	
	public void setAddTenant(String tenant) {
		addTenants = new HashSet<String>();
		addTenants.add(tenant);
	}

	/**
	 * Copies the given tenants into a new set, so later changes to the caller's set are not seen
	 * here; a null argument throws NullPointerException.
	 */
	public void setRemoveTenants(Set<String> tenants){
		removeTenants = new HashSet<String>();
		removeTenants.addAll(tenants);
	}

	public Set<String> getRemoveTenants() {
		return removeTenants;
	}

	/**
	 * Both values are set together, so the old tenant and its replacement always come from the
	 * same call.
	 */
	public void setSwitchTenant(String oldTenant, TenantInfoMongo newTenantInfo) {
		this.oldTenant = oldTenant;
		this.newTenantInfo = newTenantInfo;
	}

	public String getOldTenant() {
		return oldTenant;
	}

	public TenantInfoMongo getNewTenantInfo() {
		return newTenantInfo;
	}
	
	
}
