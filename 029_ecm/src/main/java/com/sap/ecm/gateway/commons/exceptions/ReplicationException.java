/*
 * Unchecked CMIS runtime error for replication failures, carrying a message and, optionally, the
 * cause.
 */
package com.sap.ecm.gateway.commons.exceptions;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

public class ReplicationException extends CmisRuntimeException {

	private static final long serialVersionUID = 1L;

	public ReplicationException(String message) {
		super(message);
	}

	public ReplicationException(String message, Throwable e) {
		super(message, e);
	}
}
