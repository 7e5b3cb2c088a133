package com.sap.ecm.server.internal;

/**
 * This class helps transferring the tenant data between threads.
 */
public interface TenantHelper
{

  /**
   * Inherit the tenant data from the parent thread.
   */
  void inheritFromParentThread();

  /**
   * Returns the full TenantData for the current thread.
   * 
   * @return The full tenant data.
   */
  TenantData getTenantData();

}
