package com.sap.ecm.gateway.transfer;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * Maps source tenants to target tenants of a transfer; a tenant without entry keeps its id.
 * JSON form: {"sourceTenant1":"targetTenant1",...}
 */
public class TransferTenantMapping {

    private static final Type MAP_TYPE = new TypeToken<LinkedHashMap<String, String>>() {}.getType();

    private final Map<String, String> mapping = new LinkedHashMap<String, String>();

    public void put(String sourceTenant, String targetTenant) {
        mapping.put(sourceTenant, targetTenant);
    }

    public String getTargetTenant(String sourceTenant) {
        String targetTenant = mapping.get(sourceTenant);
        return targetTenant == null ? sourceTenant : targetTenant;
    }

    public Set<Map.Entry<String, String>> entrySet() {
        return mapping.entrySet();
    }

    public boolean isEmpty() {
        return mapping.isEmpty();
    }

    public String toJson() {
        return new Gson().toJson(mapping, MAP_TYPE);
    }

    public static TransferTenantMapping fromJson(String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        Map<String, String> map = new Gson().fromJson(json, MAP_TYPE);
        TransferTenantMapping result = new TransferTenantMapping();
        if (map != null) {
            result.mapping.putAll(map);
        }
        return result;
    }
}
