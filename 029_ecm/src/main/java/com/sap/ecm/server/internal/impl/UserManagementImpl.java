/*
 * Singleton that answers permission checks by asking the servlet container whether the request's
 * user holds a role with the permission's name.
 */
package com.sap.ecm.server.internal.impl;

import com.sap.ecm.server.internal.UserManagementApi;

import javax.servlet.http.HttpServletRequest;

public class UserManagementImpl implements UserManagementApi {

    private static final UserManagementApi INSTANCE = createInstance();

    public static synchronized UserManagementApi getInstance() {
        return INSTANCE;
    }

    private static synchronized UserManagementApi createInstance() {
        return new UserManagementImpl();
    }

    private UserManagementImpl() { }

    @Override
    public boolean hasUserPermission(HttpServletRequest request, String userId, String account, String permission) throws UserManagementException {

        // With no authenticated user the servlet API returns false, so the check fails instead of
        // throwing.
        boolean result = request.isUserInRole(permission);
        return result;
    }

}
