// Stand-in for the platform's tenant data (id and alias of the tenant a thread works for).
package com.sap.core.tenant.common;

public class TenantData {

    private final String id;
    private final String alias;

    public TenantData(String id, String alias) {
        this.id = id;
        this.alias = alias;
    }

    public String getId() {
        return id;
    }

    public String getAlias() {
        return alias;
    }

    /** The local tenant is named by its alias. */
    public String getName() {
        return alias;
    }
}
