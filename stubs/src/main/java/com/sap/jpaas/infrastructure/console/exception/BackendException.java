// Stand-in for the console framework's BackendException (outside code).
package com.sap.jpaas.infrastructure.console.exception;

public class BackendException extends CommandException {

    private static final long serialVersionUID = 1L;

    public BackendException(String message) {
        super(message);
    }
}
