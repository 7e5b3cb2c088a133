package com.sap.cloud.resources.filemanagement.client;

/**
 * Indicates that the request cannot be performed because of insufficient rights.
 * The details of the exception may provide information from the service.
 */
public class UnauthorizedException extends ResourceOperationException {
	/**
	 * Thrown for a 403; the message carries the response body, or a fixed text when none can be
	 * read.
	 */
	public UnauthorizedException(String message) {
		super(message);
	}
}
