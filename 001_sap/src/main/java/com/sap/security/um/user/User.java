package com.sap.security.um.user;

/**
 * A user known to the user management.
 */
public interface User {

	/**
	 * The name is the only user attribute reachable through this interface.
	 */
	String getName();

}
