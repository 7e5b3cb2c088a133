package com.sap.ecm.server.internal;

/**
 * Id and alias of a tenant, copied from the platform's tenant data.
 */
public class TenantData {

  private final String id;
  private final String alias;

  /**
   * Both values are stored as given, null included. The fields are final and have no setters.
   */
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
}
