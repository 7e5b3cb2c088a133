package com.sap.ecm.api;

/**
 * The repository still holds objects, so it is not deleted.
 */
public class RepositoryNotEmptyException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * EcmFactory passes the server's answer body, starting with its error code.
     */
    public RepositoryNotEmptyException(String message) {
        super(message);
    }
}
