package com.sap.security.um.user;

/**
 * Gives access to the users of the user management.
 */
public interface UserProvider {

	/**
	 * Returns the user of the current request, or null if no user is logged in.
	 */
	User getCurrentUser() throws PersistenceException;

}
