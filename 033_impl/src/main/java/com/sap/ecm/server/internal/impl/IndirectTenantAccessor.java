/*
 * Reaches the Tenant API by loading its class through the implementation class loader and invoking
 * its static methods reflectively. Both methods catch class-loading failures, log them and carry
 * on: getTenantData then returns null, while inheritFromParentThread does nothing.
 */
package com.sap.ecm.server.internal.impl;

import com.sap.cloud.runtime.impl.bridge.ClassloadingBridge;
import com.sap.core.tenant.common.TenantData;
import com.sap.ecm.server.internal.AbstractTracer;

import org.apache.log4j.Logger;

/** Wraps class loading of dynamically imported Tenant class */
public class IndirectTenantAccessor {
    protected final static Logger log = Logger.getLogger(IndirectTenantAccessor.class);

    public static TenantData getTenantData() {
        TenantData result;
        try {
            // The class is looked up on every call; no Class reference is kept.
            Class<?> tenantClass = ClassloadingBridge.getImplClassLoader().loadClass("com.sap.core.tenant.api.Tenant");
            // The result is cast to TenantData; a ClassCastException is not among the caught
            // exceptions and would propagate to the caller.
            result = (TenantData) ClassloadingBridge.invokeMethod(tenantClass, null, "getData", null, null);
        } catch (IllegalStateException e) {
            AbstractTracer.logError(log, "Could not dynamically load com.sap.core.tenant.api.Tenant", e, null, null /*context*/);
            return null;
        } catch (ClassNotFoundException e) {
            AbstractTracer.logError(log, "Could not dynamically load com.sap.core.tenant.api.Tenant", e, null, null /*context*/);
            return null;
        }
        return result;
    }

    public static void inheritFromParentThread() {
        try {
            Class<?> tenantClass = ClassloadingBridge.getImplClassLoader().loadClass("com.sap.core.tenant.api.Tenant");
            // Any value returned by the reflective call is discarded.
            ClassloadingBridge.invokeMethod(tenantClass, null, "inheritFromParentThread", null, null);
        } catch (IllegalStateException e) {
            AbstractTracer.logError(log, "Could not dynamically load com.sap.core.tenant.api.Tenant", e, null, null /*context*/);
        } catch (ClassNotFoundException e) {
            AbstractTracer.logError(log, "Could not dynamically load com.sap.core.tenant.api.Tenant", e, null, null /*context*/);
        }
    }

}
