package com.sap.cloud.account;

import java.util.Collection;
import java.util.concurrent.Callable;

/**
 * Access to tenant related information of the current tenant context: the
 * tenant and its account.
 */
public interface TenantContext {
  /**
   * @deprecated Use the {@link Tenant} object returned by
   *             {@link #getTenant()} instead.
   * @return the tenant id part of the current tenant context, or
   *         <code>null</code> if the tenant context is not bound to a tenant
   */
  @Deprecated
  String getTenantId();

  /**
   * @deprecated Use the {@link Account} object returned by
   *             {@link #getTenant()} instead.
   * @return the account name part of the current tenant context, or
   *         <code>null</code> if the tenant context is not bound to a tenant
   */
  @Deprecated
  String getAccountName();

  /**
   * @return the {@link Tenant} of the current tenant context, or
   *         <code>null</code> if the tenant context is not bound to a tenant
   */
  Tenant getTenant();

  /**
   * @return List of {@link Tenant}s the current tenant is subscribed to; empty
   *         list if no tenants are subscribed; <code>null</code> if the current
   *         tenant context is not bound to a tenant
   */
  Collection<Tenant> getSubscribedTenants();

  /**
   * Invokes the code of a {@link Callable} object (typically a lambda or inner
   * class instance) with a context bound to the given tenant. After the code of
   * the {@link Callable#call} method has finished running the tenant context is
   * restored to the tenant context active when invoking the method.
   * 
   * @param tenant
   *          Tenant for the scope of the given {@link Callable}
   * @param callable
   *          Callable instance for the scope of the given {@link Callable}
   * @param <V>
   *          Result Type of the given {@link Callable}
   * @return Result of the given {@link Callable}
   * @throws TenantAlreadySetException
   *           If another tenant has already been set for the current thread
   * @throws InvalidTenantException
   *           If the given tenant could not be resolved
   * @throws Exception
   *           If the {@link Callable#call} method throws an exception
   */
  <V> V execute(String tenant, Callable<V> callable) throws TenantAlreadySetException, InvalidTenantException, Exception;
}
