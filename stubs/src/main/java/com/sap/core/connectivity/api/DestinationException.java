// Stand-in for the connectivity API's destination failure.
package com.sap.core.connectivity.api;

public class DestinationException extends Exception {

    private static final long serialVersionUID = 1L;

    public DestinationException(String message, Throwable cause) {
        super(message, cause);
    }
}
