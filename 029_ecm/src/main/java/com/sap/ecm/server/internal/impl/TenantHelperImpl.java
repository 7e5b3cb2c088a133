/*
 * Reads the current tenant and passes it on to child threads, using one of two accessors depending
 * on whether the OSGi install-area system property is set.
 */
package com.sap.ecm.server.internal.impl;

import com.sap.ecm.server.internal.TenantData;
import com.sap.ecm.server.internal.TenantHelper;

public class TenantHelperImpl implements TenantHelper {

    /**
     * Evaluated once at class initialization, so setting the property later has no effect.
     */
    public static final boolean isOSGi = System.getProperty("osgi.install.area") != null;

    @Override
    public TenantData getTenantData() {
        com.sap.core.tenant.common.TenantData data = isOSGi ? DirectTenantAccessor.getTenantData() : IndirectTenantAccessor.getTenantData();
        // Converts the platform tenant object into this package's TenantData by taking its id and
        // alias.
        return new TenantData(data.getId(), data.getAlias());
    }

    @Override
    public void inheritFromParentThread() {
        if (isOSGi) {
            DirectTenantAccessor.inheritFromParentThread();
        } else {
            IndirectTenantAccessor.inheritFromParentThread();
        }
    }
}
