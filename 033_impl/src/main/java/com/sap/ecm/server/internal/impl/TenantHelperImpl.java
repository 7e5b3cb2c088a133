package com.sap.ecm.server.internal.impl;

import com.sap.ecm.server.internal.TenantData;
import com.sap.ecm.server.internal.TenantHelper;

/**
 * A tenant helper that decides at runtime whether to use the DirectTenantAccessor or the IndirectTenantAccessor based on the container in
 * which the application is running.
 */
public class TenantHelperImpl implements TenantHelper {

  /**
   * Evaluated once at class load; an OSGi runtime is detected only by the presence of the
   * osgi.install.area system property, so setting it later has no effect.
   */
  public static final boolean isOSGi = System.getProperty("osgi.install.area") != null;

  @Override
  public TenantData getTenantData() {
    com.sap.core.tenant.common.TenantData data;
    if(isOSGi) data = DirectTenantAccessor.getTenantData();
    else data = IndirectTenantAccessor.getTenantData();
    // Copies id and alias into this package's own TenantData so callers never depend on the
    // platform tenant type.
    return new TenantData(data.getId(), data.getAlias());
  }

  @Override
  public void inheritFromParentThread() {
    // Must run on the child thread itself, with the same accessor choice as getTenantData, or
    // tenant lookups there see no tenant.
    if(isOSGi) DirectTenantAccessor.inheritFromParentThread();
    else       IndirectTenantAccessor.inheritFromParentThread();
  }
}
