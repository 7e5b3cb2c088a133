package com.sap.core.connectivity.httpdestination.api;

import com.sap.security.destinations.ConfigurationException;

/**
 * Http destination exception
 * 
 * 
 * 
 * @deprecated use com.sap.core.connectivity.api.DestinationException
 *             from cloud-connectivity-api.jar instead
 */
@Deprecated
public class HttpDestinationException extends Exception {

	/**
	 * Checked exception, so every factory lookup forces callers to handle destination failures.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs an instance of the http destination exception with the
	 * specified detail message.
	 * 
	 * @param e
	 *            the detail message
	 */
	public HttpDestinationException(String e) {
		super(e);
	}

	/**
	 * Constructs an instance of the http destination exception with the
	 * specified detail message and an appropriate instance of the causing
	 * exception.
	 * 
	 * @param message
	 *            the detail message
	 * @param exception
	 *            the causing exception
	 */
	public HttpDestinationException(String message, Throwable exception) {
		super(message, exception);
	}
	
	/**
	 * Constructs an instance of the http destination exception with an
	 * appropriate instance of the causing exception.
	 * 
	 * @param exception
	 *            the causing exception
	 */	
	public HttpDestinationException(ConfigurationException exception) {
		// Wrapping a ConfigurationException keeps it as the cause, and the message comes from the
		// cause.
		super(exception);
	}
}
