package com.sap.security.um.service;

import com.sap.security.um.user.User;
import com.sap.security.um.user.UserProvider;

/**
 * Stand-in for the runtime's user management access: the local server has one user, the operating
 * system user that runs it (system property user.name).
 */
public final class UserManagementAccessor {

	private static final UserProvider PROVIDER = new UserProvider() {
		@Override
		public User getCurrentUser() {
			final String name = System.getProperty("user.name");
			return name == null ? null : new User() {
				@Override
				public String getName() {
					return name;
				}
			};
		}
	};

	private UserManagementAccessor() {
	}

	public static UserProvider getUserProvider() {
		return PROVIDER;
	}
}
