package com.sap.cloud.account;

/**
 * Represents a tenant.
 */
public interface Tenant {
  /**
   * @return the ID with which the tenant is addressable
   */
  String getId();

  /**
   * @return the account to which a tenant belongs
   */
  Account getAccount();
}
