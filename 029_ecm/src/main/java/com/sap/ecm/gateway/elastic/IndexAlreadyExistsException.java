package com.sap.ecm.gateway.elastic;

import com.sap.ecm.server.internal.PersistenceException;

/**
 * Thrown when an index to be created exists already.
 */
public class IndexAlreadyExistsException extends PersistenceException {

    private static final long serialVersionUID = 1L;

    public IndexAlreadyExistsException(String message) {
        super(message);
    }
}
