// Stand-in for the platform's tenant API: the local server has one tenant, named by the system
// property "tenant.id" (default "default"); a thread may take over the tenant of its parent.
package com.sap.core.tenant.api;

import com.sap.core.tenant.common.TenantData;

public final class Tenant {

    private static final InheritableThreadLocal<TenantData> CURRENT = new InheritableThreadLocal<TenantData>();

    private Tenant() {
    }

    public static TenantData getData() {
        TenantData data = CURRENT.get();
        if (data == null) {
            String id = System.getProperty("tenant.id", "default");
            data = new TenantData(id, System.getProperty("tenant.alias", id));
        }
        return data;
    }

    public static void inheritFromParentThread() {
        // the inheritable thread local already carries the parent's tenant
        CURRENT.set(CURRENT.get());
    }
}
