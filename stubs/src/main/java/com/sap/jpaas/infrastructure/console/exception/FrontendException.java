// Stand-in for the console framework's FrontendException (outside code).
package com.sap.jpaas.infrastructure.console.exception;

public class FrontendException extends CommandException {

    private static final long serialVersionUID = 1L;

    public FrontendException(String message, Throwable cause) {
        super(message, cause);
    }
}
