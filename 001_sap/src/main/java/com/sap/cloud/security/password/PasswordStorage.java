package com.sap.cloud.security.password;

/**
 * Provides access to the password storage where application passwords are
 * stored with a key as an identifier.
 */
public interface PasswordStorage  {

	/**
	 * Retrieves the password stored in the password storage based on the given
	 * {@code key}.
	 * 
	 * @param key
	 *            the key used to access a password entry
	 * @return the password related to the key or null if the password could not
	 *         be found
	 * @throws PasswordStorageException
	 *             in case of errors while accessing the password storage
	 */
	char[] getPassword(String key) throws PasswordStorageException;

	/**
	 * Stores a password in the user's password storage in an entry identified
	 * by the given key.
	 * 
	 * @param key
	 *            the key used to access a password entry
	 * @param password
	 *            the password to be stored
	 * @throws PasswordStorageException
	 *             in case of errors while accessing the password storage
	 */
	void setPassword(String key, char[] password) throws PasswordStorageException;

	/**
	 * Deletes the password of the passed identifier from the user's password
	 * storage.
     *
	 * @param key
	 *            the key used to access a password entry
	 * @throws PasswordStorageException
	 *             in case of errors while accessing the password storage
	 */
	void deletePassword(String key) throws PasswordStorageException;

}
