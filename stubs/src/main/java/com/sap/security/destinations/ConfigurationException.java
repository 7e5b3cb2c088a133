// Stand-in for the destination service API's configuration failure.
package com.sap.security.destinations;

public class ConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
