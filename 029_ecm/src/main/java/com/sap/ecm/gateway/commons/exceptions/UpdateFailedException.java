/*
 * Unchecked CMIS runtime error for failed updates, carrying a message and, optionally, the cause.
 */
package com.sap.ecm.gateway.commons.exceptions;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

public class UpdateFailedException extends CmisRuntimeException {

	private static final long serialVersionUID = 1L;

	public UpdateFailedException(String message) {
		super(message);
	}

	public UpdateFailedException(String message, Throwable e) {
		super(message, e);
	}
}
