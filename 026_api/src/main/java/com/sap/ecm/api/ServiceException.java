package com.sap.ecm.api;

/**
 * The document service could not be reached or refused a request for a reason of its own.
 */
public class ServiceException extends Exception {

    /**
     * Checked exception: every caller of the API must handle or declare a service failure.
     */
    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
