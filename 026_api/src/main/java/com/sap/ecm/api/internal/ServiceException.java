package com.sap.ecm.api.internal;

/**
 * Unchecked failure of the internal lookup helpers (bundle context, destination, user).
 */
public class ServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }

    /**
     * The cause is typed as Exception, so an Error cannot be wrapped here.
     */
    public ServiceException(String message, Exception cause) {
        super(message, cause);
    }
}
