/*
 * Raised by delete when the server answers 404 for that resource.
 */
package com.sap.cloud.resources.filemanagement.client;

public class ResourceNotFoundException extends ResourceOperationException {
	public ResourceNotFoundException(String message) {
		super(message);
	}
}
