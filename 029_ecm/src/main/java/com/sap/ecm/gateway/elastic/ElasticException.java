/*
 * Extends PersistenceException, so code that catches that type also catches failed Elasticsearch
 * requests; both constructors pass the message and any cause on unchanged.
 */
package com.sap.ecm.gateway.elastic;

import com.sap.ecm.server.internal.PersistenceException;

/**
 * A failed Elasticsearch request.
 */
public class ElasticException extends PersistenceException {

    private static final long serialVersionUID = 1L;

    public ElasticException(String message) {
        super(message);
    }

    public ElasticException(String message, Throwable cause) {
        super(message, cause);
    }

}
