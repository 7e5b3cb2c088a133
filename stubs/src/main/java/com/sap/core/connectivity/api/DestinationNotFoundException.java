// Stand-in for the connectivity API's failure when no destination has the name asked for.
package com.sap.core.connectivity.api;

public class DestinationNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public DestinationNotFoundException(String message) {
        super(message);
    }
}
