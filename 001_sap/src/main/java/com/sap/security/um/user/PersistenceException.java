package com.sap.security.um.user;

/**
 * Signals that the user management could not read its users.
 */
public class PersistenceException extends Exception {

	/**
	 * Fixed so that serialized instances stay readable as long as the class changes compatibly.
	 */
	private static final long serialVersionUID = 1L;

	public PersistenceException(String message, Throwable cause) {
		super(message, cause);
	}

	public PersistenceException(String message) {
		super(message);
	}
}
