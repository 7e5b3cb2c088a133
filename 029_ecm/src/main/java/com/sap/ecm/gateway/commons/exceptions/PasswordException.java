package com.sap.ecm.gateway.commons.exceptions;

/**
 * Raised when a password cannot be read from or written to its store; unchecked, callers catch it
 * where they can answer it.
 */
public class PasswordException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PasswordException(String message) {
		super(message);
	}

	/**
	 * Keeps the cause, so the store's own failure shows in the stack trace.
	 */
	public PasswordException(String message, Throwable e) {
		super(message, e);
	}
}
