package com.sap.core.connectivity.api.configuration;

/**
 * Signals that the caller may not read the requested destination configurations.
 */
public class NotAuthorizedException extends RuntimeException {

	/**
	 * Unchecked, so methods may throw it without declaring it.
	 */
	private static final long serialVersionUID = 1L;

	public NotAuthorizedException(String message) {
		super(message);
	}
}
