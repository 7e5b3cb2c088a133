// Stand-in for the landscape utilities' validation result: ok, or an error with message and cause.
package com.sap.core.utils.infrastructure.validation;

public class ValidationStatus {

    private final String message;
    private final Exception exception;

    private ValidationStatus(String message, Exception exception) {
        this.message = message;
        this.exception = exception;
    }

    public static ValidationStatus ok() {
        return new ValidationStatus(null, null);
    }

    public static ValidationStatus error(String message, Exception exception) {
        return new ValidationStatus(message, exception);
    }

    public boolean isError() {
        return message != null;
    }

    public String getMessage() {
        return message;
    }

    public Exception getException() {
        return exception;
    }
}
