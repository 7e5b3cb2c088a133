// Stand-in for the console framework's ValidationException (outside code).
package com.sap.jpaas.infrastructure.console.exception;

public class ValidationException extends CommandException {

    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }
}
