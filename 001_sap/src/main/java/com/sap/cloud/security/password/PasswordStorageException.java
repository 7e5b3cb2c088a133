package com.sap.cloud.security.password;

/**
 * Signals an error while accessing the password storage.
 *
 * @see PasswordStorage
 */
public class PasswordStorageException extends Exception {

	/**
	 * Fixed so that serialized instances stay readable as long as the class changes compatibly.
	 */
	private static final long serialVersionUID = 1L;

	public PasswordStorageException(String message, Throwable cause) {
		super(message, cause);
	}

	public PasswordStorageException(String message) {
		super(message);
	}
}
