package com.sap.ecm.server.internal;

/**
 * Converts between tenant names and aliases in both directions. Either call may fail with
 * EcmInternalException instead of returning a value.
 */
public interface TenantMapperApi
{

  /**
   * converts a tenant name to a tenant alias
   * 
   * @param tenantName
   *          is the name of the tenant
   * @return the corresponding tenant alias
   */
  String getTenantAliasFromName(String tenantName) throws EcmInternalException;

  /**
   * converts a tenant alias to a tenant name
   * 
   * @param tenantAlias
   * @return the corresponding tenant name
   */
  String getTenantNameFromAlias(String tenantAlias) throws EcmInternalException;
}
