/*
 * Returns no data source for any landscape connection request.
 */
package com.sap.ecm.server.internal.impl;

import com.sap.ecm.server.internal.AbstractDataSourceForLandscape;
import com.sap.ecm.server.internal.EcmInternalException;
import com.sap.ecm.server.internal.PersistenceException;

import javax.sql.DataSource;

public class DataSourceForLandscape extends AbstractDataSourceForLandscape {

    /**
     * Server, user and password are never read, and neither declared exception is thrown, so every
     * call yields null.
     */
    @Override
    public DataSource getDataSourceForLandscape(
            final String server, final String user, final String password) throws PersistenceException, EcmInternalException {
        // No landscape-specific data source is provided
        return null;
    }

}
