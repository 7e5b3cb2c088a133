/*
 * Persistence exception that ElasticDataBase catches either to treat a space deletion as done or
 * to create the extraction index and retry.
 */
package com.sap.ecm.gateway.elastic;

import com.sap.ecm.server.internal.PersistenceException;

public class IndexMissingException extends PersistenceException {

    private static final long serialVersionUID = 6827170248597669038L;

    public IndexMissingException(String message) {
        super(message);
    }

    public IndexMissingException(String message, Throwable cause) {
        super(message, cause);
    }

}
