/*
 * Checked exception for failed resource operations, built with a message and optionally a cause.
 */
package com.sap.cloud.resources.filemanagement.client;

/**
 * Indicates that an operation on resources failed.
 */
public class ResourceOperationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ResourceOperationException(String message) {
		super(message);
	}

	public ResourceOperationException(String message, Throwable cause) {
		super(message, cause);
	}
}
