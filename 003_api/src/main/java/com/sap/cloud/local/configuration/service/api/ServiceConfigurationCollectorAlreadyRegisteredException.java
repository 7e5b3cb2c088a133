package com.sap.cloud.local.configuration.service.api;

/**
 * Checked exception, so every caller of register must handle or declare the case where an id is
 * already taken.
 */
public class ServiceConfigurationCollectorAlreadyRegisteredException extends Exception {
    /**
     * Fixed version so serialized instances stay readable while the class shape is unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A ServiceConfigurationCollectorAlreadyRegisteredException to throw when the object has already been registered
     * 
     * @param message
     *            The message to be used when throwing an exception
     */
    public ServiceConfigurationCollectorAlreadyRegisteredException(String message) {
        // Only a message is kept; no cause is chained.
        super(message);
    }
}
