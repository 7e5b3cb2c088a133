// Stand-in for the console framework's SecurityException (outside code).
package com.sap.jpaas.infrastructure.console.exception;

public class SecurityException extends CommandException {

    private static final long serialVersionUID = 1L;

    public SecurityException(String message) {
        super(message);
    }
}
