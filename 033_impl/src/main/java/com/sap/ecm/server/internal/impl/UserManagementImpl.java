/*
 * Answers permission checks for servlet requests by delegating to the container's role check,
 * using one instance created at class initialization and returned by getInstance.
 */
package com.sap.ecm.server.internal.impl;

import com.sap.ecm.server.internal.UserManagementApi;

import javax.servlet.http.HttpServletRequest;

/**
 * Simple user management implementation.
 */
public class UserManagementImpl implements UserManagementApi {

  private static final UserManagementApi INSTANCE = createInstance();

  /**
   * Returns the singleton UserManagementImpl.
   * @return the user management impl
   */
  public static synchronized UserManagementApi getInstance() {
    return INSTANCE;
  }

  private static synchronized UserManagementApi createInstance() {
    return new UserManagementImpl();
  }

  private UserManagementImpl() {
  }

  /* (non-Javadoc)
   * @see com.sap.ecm.server.internal.UserManagementApi#hasUserPermission(javax.servlet.http.HttpServletRequest, java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public boolean hasUserPermission(HttpServletRequest request, String user, String account, String permission) throws UserManagementException {
    // The permission is checked as a role name of the request's authenticated user; user and
    // account are ignored, and an unauthenticated request yields false.
    return request.isUserInRole(permission);
  }
}
