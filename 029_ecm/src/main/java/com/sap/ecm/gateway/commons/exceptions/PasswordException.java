package com.sap.ecm.gateway.commons.exceptions;

/**
 * Raised when a password cannot be read from or written to its store.
 */
public class PasswordException extends Exception {

	private static final long serialVersionUID = 1L;

	public PasswordException(String message) {
		super(message);
	}

	public PasswordException(String message, Throwable e) {
		super(message, e);
	}
}
