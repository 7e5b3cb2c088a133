// Stand-in for the console framework's command exception (outside code): message plus exit code.
package com.sap.jpaas.infrastructure.console.exception;

public class CommandException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int exitCode;

    public CommandException(String message) {
        this(message, null, 1);
    }

    public CommandException(String message, int exitCode) {
        this(message, null, exitCode);
    }

    public CommandException(String message, Throwable cause) {
        this(message, cause, 1);
    }

    public CommandException(Throwable cause, int exitCode) {
        this(cause.getMessage(), cause, exitCode);
    }

    public CommandException(String message, Throwable cause, int exitCode) {
        super(message, cause);
        this.exitCode = exitCode;
    }

    public int getExitCode() {
        return exitCode;
    }
}
