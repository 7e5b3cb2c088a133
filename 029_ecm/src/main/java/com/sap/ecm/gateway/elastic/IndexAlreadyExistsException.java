/*
 * Is a PersistenceException but not an ElasticException, so a catch of ElasticException does not
 * take it and callers can handle an existing index separately.
 */
package com.sap.ecm.gateway.elastic;

import com.sap.ecm.server.internal.PersistenceException;

/**
 * The index to create exists already.
 */
public class IndexAlreadyExistsException extends PersistenceException {

    private static final long serialVersionUID = 1L;

    public IndexAlreadyExistsException(String message) {
        super(message);
    }

    public IndexAlreadyExistsException(String message, Throwable cause) {
        super(message, cause);
    }

}
