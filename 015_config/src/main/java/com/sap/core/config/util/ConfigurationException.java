/*
 * A checked exception for configuration errors that carries an HTTP status code. The code is
 * either passed in explicitly, derived from the cause, or defaults to 500.
 */
package com.sap.core.config.util;

import java.io.FileNotFoundException;

public class ConfigurationException extends Exception {

	private final int httpStatusCode;

	public ConfigurationException() {
		httpStatusCode = 500;
	}

	public ConfigurationException(String message) {
		super(message);
		httpStatusCode = 500;
	}

	public ConfigurationException(String message, int statusCode) {
		super(message);
		httpStatusCode = statusCode;
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
		httpStatusCode = getStatusCodeFromCause(cause);
	}

	/**
	 * A FileNotFoundException maps to 404. A message containing "Server returned:" yields the
	 * three digits after that marker. Anything else maps to 500.
	 */
	private int getStatusCodeFromCause(Throwable cause) {

		String errorMessage = cause.getMessage();
		if (cause instanceof FileNotFoundException) {
			return 404;
		} else if ((errorMessage != null)
				&& errorMessage.contains("Server returned:")) {

			StringBuffer buffer = new StringBuffer(errorMessage);
			String tail = buffer.substring(
					errorMessage.indexOf("Server returned:"), buffer.length());
			// Skips the 16-character marker plus one following character. For example, "Server
			// returned: 403 for URL" leaves "403 for URL", and the next line parses 403.
			errorMessage = tail.substring(17, tail.length());
			String result = errorMessage.substring(0, 3);
			return Integer.valueOf(result);
		} else {

			return 500;
		}
	}

	public ConfigurationException(String message, Throwable cause,
			int statusCode) {
		super(message, cause);
		httpStatusCode = statusCode;
	}

	public ConfigurationException(Throwable cause) {
		super(cause);
		httpStatusCode = getStatusCodeFromCause(cause);
	}

	public ConfigurationException(Throwable cause, int statusCode) {
		super(cause);
		httpStatusCode = statusCode;
	}

	public int getHttpStatusCode() {
		return httpStatusCode;
	}

}
