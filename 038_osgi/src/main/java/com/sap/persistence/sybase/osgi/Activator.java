/*
 * Publishes a Sybase JDBC DataSourceFactory as an OSGi service while the bundle is active. start
 * builds the driver name, version and class properties, registers a new DataSourceFactorySybase
 * under the DataSourceFactory interface name and keeps the registration, which stop later
 * unregisters.
 */
package com.sap.persistence.sybase.osgi;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.jdbc.DataSourceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class Activator.
 */
public class Activator implements BundleActivator {

	/**
	 * A fixed value advertised as the driver version service property.
	 */
	private static final String DRIVER_VERSION = "16.0.2.6.26829";

	/** The sybase factory service. */
	private ServiceRegistration sybaseFactoryService;

    private Logger log = LoggerFactory.getLogger(getClass());

	// When your bundle is started, this method is called
	/* (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {

		Hashtable<String, String> props = new Hashtable<String,String>();
		props.put(DataSourceFactory.OSGI_JDBC_DRIVER_NAME, DataSourceFactorySybase.SYBASE_OSGI_JDBC_DRIVER_NAME);
		props.put(DataSourceFactory.OSGI_JDBC_DRIVER_VERSION, DRIVER_VERSION);
		props.put(DataSourceFactory.OSGI_JDBC_DRIVER_CLASS, DataSourceFactorySybase.SYBASE_OSGI_JDBC_DRIVER_CLASS);

		// Clients find the factory by the interface name and can filter on these properties; the
		// registration is stored so stop can withdraw it.
		sybaseFactoryService =
			context.registerService(DataSourceFactory.class.getName(),
					new DataSourceFactorySybase(), props);
        log.info("----- registered DataSourceFactory service for Sybase -----");
        log.debug("DataSourceFactory service properties: "+props);
      	
	}

	// When your bundle is stopped, this method is called
	/* (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {

		// The null check covers stop running after a start that ended before registering.
		if(sybaseFactoryService != null)sybaseFactoryService.unregister();

	}

}
