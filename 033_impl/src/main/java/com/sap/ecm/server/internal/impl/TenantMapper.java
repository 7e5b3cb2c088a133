/*
 * Translates between tenant names and aliases through one instance created at class initialization
 * and shared via getInstance.
 */
package com.sap.ecm.server.internal.impl;

import com.sap.ecm.server.internal.EcmInternalException;
import com.sap.ecm.server.internal.TenantMapperApi;

/**
 * Default tenant mapper implementation.
 */
public class TenantMapper implements TenantMapperApi {

  private static final TenantMapper INSTANCE = createInstance();

  /**
   * Returns the singleton TenantMapper.
   * @return the tenant mapper
   */
  public static synchronized TenantMapper getInstance() {
    return INSTANCE;
  }

  private static synchronized TenantMapper createInstance() {
    return new TenantMapper();
  }

  private TenantMapper() {
  }

  @Override
  public String getTenantAliasFromName(String tenantName) throws EcmInternalException {
    // Identity mapping: the name is returned unchanged as the alias, so null stays null and no
    // EcmInternalException is thrown here.
    return tenantName;
  }

  @Override
  public String getTenantNameFromAlias(String tenantAlias) throws EcmInternalException {
    return tenantAlias;
  }

}
