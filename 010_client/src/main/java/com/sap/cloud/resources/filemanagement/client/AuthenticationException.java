/*
 * Signals an HTTP 401; ResourceManagerImpl passes the reason phrase as its message.
 */
package com.sap.cloud.resources.filemanagement.client;

public class AuthenticationException extends ResourceOperationException {
	public AuthenticationException(String message) {
		super(message);
	}
}
