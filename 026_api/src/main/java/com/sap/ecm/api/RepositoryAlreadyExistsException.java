package com.sap.ecm.api;

/**
 * A repository with the unique name given already exists.
 */
public class RepositoryAlreadyExistsException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * EcmFactory passes the server's answer body, starting with its error code.
     */
    public RepositoryAlreadyExistsException(String message) {
        super(message);
    }
}
