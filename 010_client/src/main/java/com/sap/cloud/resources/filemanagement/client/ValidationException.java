/*
 * Declared by upload; like its siblings, it carries only a message.
 */
package com.sap.cloud.resources.filemanagement.client;

public class ValidationException extends ResourceOperationException {
	public ValidationException(String message) {
		super(message);
	}
}
