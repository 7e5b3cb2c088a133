/*
 * Checked exception thrown by the audit-log methods of AbstractAuditLogForPlatform; constructors
 * wrap a cause, a message, or both.
 */
package com.sap.ecm.server.internal;

public class EcmAuditLogException extends Exception {

    private static final long serialVersionUID = -5866861277123251135L;

    public EcmAuditLogException(Throwable cause) {
    	super(cause);
    }
    
	public EcmAuditLogException(String message) {
		super(message);
	}
	
	public EcmAuditLogException(String message, Throwable cause) {
		super(message, cause);
	}

}
