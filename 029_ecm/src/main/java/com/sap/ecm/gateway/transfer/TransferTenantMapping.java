package com.sap.ecm.gateway.transfer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * Maps source tenants to target tenants of a transfer; a tenant not mapped keeps its id. Written
 * and read as a JSON object {"sourceTenant":"targetTenant",...}.
 */
public class TransferTenantMapping {

	/**
	 * Insertion order is kept, so entrySet and toJson list tenants in the order put; putting a
	 * tenant again overwrites it.
	 */
	private final Map<String, String> mapping = new LinkedHashMap<String, String>();

	public void put(String sourceTenant, String targetTenant) {
		mapping.put(sourceTenant, targetTenant);
	}

	public String getTargetTenant(String sourceTenant) {
		String target = mapping.get(sourceTenant);
		// A tenant mapped to null is treated as not mapped and keeps its id.
		return target == null ? sourceTenant : target;
	}

	public Set<Map.Entry<String, String>> entrySet() {
		// A live view of the mapping.
		return mapping.entrySet();
	}

	public boolean isEmpty() {
		return mapping.isEmpty();
	}

	public String toJson() {
		return new Gson().toJson(mapping);
	}

	/** null for a null text. */
	public static TransferTenantMapping fromJson(String json) {
		if (json == null) {
			return null;
		}
		TransferTenantMapping result = new TransferTenantMapping();
		Map<String, String> map = new Gson().fromJson(json, new TypeToken<Map<String, String>>() {
		}.getType());
		result.mapping.putAll(map);
		return result;
	}
}
