/*
 * Subclasses must implement one lookup that returns a DataSource for a landscape, ECM instance and
 * repository.
 */
package com.sap.ecm.server.internal;

import javax.sql.DataSource;

public abstract class AbstractDataSourceForLandscape {
  
	public abstract DataSource getDataSourceForLandscape(String landscape, String ecmInstance, String repository) throws PersistenceException,
  	EcmInternalException;
}
