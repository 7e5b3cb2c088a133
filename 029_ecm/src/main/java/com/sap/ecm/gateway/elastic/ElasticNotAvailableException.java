/*
 * Transient exception subtype carrying only a message and an optional cause; it adds no state of
 * its own.
 */
package com.sap.ecm.gateway.elastic;

public class ElasticNotAvailableException extends TransientElasticException {

    private static final long serialVersionUID = 4262813326977259996L;

    public ElasticNotAvailableException(String message) {
        super(message);
    }

    public ElasticNotAvailableException(String message, Throwable cause) {
        super(message, cause);
    }

}
