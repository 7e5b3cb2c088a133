/*
 * Forwards tenant lookup and thread inheritance straight to the Tenant API, with no error handling
 * or caching.
 */
package com.sap.ecm.server.internal.impl;

import com.sap.core.tenant.api.Tenant;
import com.sap.core.tenant.common.TenantData;

/** Accesses the Tenant API directly. */
public class DirectTenantAccessor {

    public static TenantData getTenantData() {
        return Tenant.getData();
    }

    public static void inheritFromParentThread() {
        Tenant.inheritFromParentThread();
    }

}
