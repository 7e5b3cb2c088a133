package com.sap.core.connectivity.httpdestination.api;

/**
 * Destination runtime exception
 * 
 * 
 * 
 * @deprecated use com.sap.core.connectivity.api.DestinationException
 *             from cloud-connectivity-api.jar instead
 */
@Deprecated
public class DestinationRuntimeException extends RuntimeException {

    /**
     * A fixed serial version keeps serialized instances compatible as long as the fields stay
     * unchanged.
     */
    private static final long serialVersionUID = -7431148076583181038L;

    /**
     * Constructs an instance of the destination runtime exception.
     * 
     * @param e
     *            the causing exception
     */
    public DestinationRuntimeException(Exception e) {
        // The cause is kept, and since no message is given, the message is taken from the cause's
        // toString.
        super(e);
    }

    /**
     * Constructs an instance of the destination runtime exception with the
     * specified detail message and an appropriate instance of the causing
     * exception.
     * 
     * @param errorMessage
     *            the detail message
     * @param e
     *            the causing exception
     */
    public DestinationRuntimeException(String errorMessage, Exception e) {
        // Both message and cause are kept, so callers can rethrow with context and not lose the
        // original stack trace.
        super(errorMessage, e);
    }

    /**
     * Constructs an instance of the destination runtime exception with the
     * specified detail message
     * 
     * @param errorMessage
     *            the detail message
     */
    public DestinationRuntimeException(String errorMessage) {
        super(errorMessage);
    }

}
