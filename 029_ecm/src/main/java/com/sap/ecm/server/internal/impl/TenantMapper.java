/*
 * Singleton that maps between tenant names and aliases; both directions return the argument
 * unchanged, so the two methods invert each other and null maps to null.
 */
package com.sap.ecm.server.internal.impl;

import com.sap.ecm.server.internal.EcmInternalException;
import com.sap.ecm.server.internal.TenantMapperApi;

public class TenantMapper implements TenantMapperApi {

    /**
     * Created eagerly during class initialization, so the synchronized getter only returns the
     * existing object.
     */
    private static final TenantMapper INSTANCE = createInstance();

    public synchronized static TenantMapper getInstance() {
        return INSTANCE;
    }

    private synchronized static TenantMapper createInstance() {
        return new TenantMapper();
    }

    private TenantMapper() { }

    /* Tenant names and aliases are the same */

    @Override
    public String getTenantAliasFromName(String tenantName) throws EcmInternalException {
        return tenantName;
    }

    @Override
    public String getTenantNameFromAlias(String alias) throws EcmInternalException {
        return alias;
    }
}
