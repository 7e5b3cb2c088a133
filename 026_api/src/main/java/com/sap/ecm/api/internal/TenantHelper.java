package com.sap.ecm.api.internal;

import com.sap.core.tenant.common.TenantData;

/**
 * This Class exposes the tenant data. It uses the Tenant API directly in an OSGi context, otherwise it loads
 * the Tenant API via the ClassloadingBridge.
 */
public class TenantHelper {

    /**
     * Uses the same OSGi check as SessionLookup, so both classes choose the same path.
     */
    private static final boolean isOSGi = (System.getProperty("osgi.install.area") != null);

    
    /**
     * Get the tenant data from the {@code Tenant} API.
     */
    public static TenantData getTenantData() {
        if (isOSGi) {
            return OSGiHelper.getTenantData();
        } else {
            return LocalConfigurationServiceHelper.getTenantData();
        }
    }

}
