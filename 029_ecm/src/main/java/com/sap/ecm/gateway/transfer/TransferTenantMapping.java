package com.sap.ecm.gateway.transfer;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Source tenant to target tenant of a transfer; a tenant without an entry keeps its id.
 */
public class TransferTenantMapping {

	private final Map<String, String> mapping = new LinkedHashMap<String, String>();

	public void put(String sourceTenant, String targetTenant) {
		mapping.put(sourceTenant, targetTenant);
	}

	public String getTargetTenant(String sourceTenant) {
		String target = mapping.get(sourceTenant);
		return target == null ? sourceTenant : target;
	}

	public Set<Map.Entry<String, String>> entrySet() {
		return mapping.entrySet();
	}

	public boolean isEmpty() {
		return mapping.isEmpty();
	}

	public String toJson() {
		return new Gson().toJson(this);
	}

	public static TransferTenantMapping fromJson(String json) {
		return new Gson().fromJson(json, TransferTenantMapping.class);
	}
}
