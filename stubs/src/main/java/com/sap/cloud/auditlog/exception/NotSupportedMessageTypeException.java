// Stand-in for the audit log client API's "message type not supported" failure.
package com.sap.cloud.auditlog.exception;

public class NotSupportedMessageTypeException extends Exception {

    private static final long serialVersionUID = 1L;
}
