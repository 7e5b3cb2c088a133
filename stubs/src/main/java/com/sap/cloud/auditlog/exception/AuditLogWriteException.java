// Stand-in for the audit log client API's write failure.
package com.sap.cloud.auditlog.exception;

public class AuditLogWriteException extends Exception {

    private static final long serialVersionUID = 1L;

    public AuditLogWriteException(String message, Exception cause) {
        super(message, cause);
    }
}
