package com.sap.persistence.sybase.osgi;

import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.jdbc.DataSourceFactory;

/**
 * Activator that registers a {@link DataSourceFactory} for the Sybase database/JDBC driver, thus making it available for use in
 * OSGi. Registered service contains version of the Sybase driver.
 */
public class Activator implements BundleActivator {
	
	private static final String DRIVER_VERSION = "7.0.7.1";
	private ServiceRegistration sybaseFactoryService;
	private Logger log = Logger.getLogger(getClass());
	
	/**
	 * Register a DataSourceFactory for Sybase database/JDBC driver.
	 */
	public void start(BundleContext bundleContext) throws Exception {
		
			// These properties let clients filter for this factory by driver name, version and
			// class; the version is the fixed string below, not read from the driver jar, so it
			// must be updated by hand when the driver changes.
			final Hashtable<String, String> props = new Hashtable<String, String>();
			props.put(DataSourceFactory.OSGI_JDBC_DRIVER_NAME, DataSourceFactorySybase.SYBASE_OSGI_JDBC_DRIVER_NAME);
			props.put(DataSourceFactory.OSGI_JDBC_DRIVER_VERSION, DRIVER_VERSION);
			props.put(DataSourceFactory.OSGI_JDBC_DRIVER_CLASS, DataSourceFactorySybase.SYBASE_OSGI_JDBC_DRIVER_CLASS);
			// Registration under the interface name makes the factory visible to any bundle
			// looking up DataSourceFactory services.
			sybaseFactoryService = bundleContext.registerService(DataSourceFactory.class.getName(), new DataSourceFactorySybase(), props);
			
			log.info("----- registered DataSourceFactory service for Sybase -----");
			log.debug("DataSourceFactory service properties: " + props);
	}
	
	/**
	 * Unregister the service
	 */
	public void stop(BundleContext bundleContext) throws Exception {
		// Guards against stop being called when start failed before registering, since the
		// framework still calls stop only after a successful start; the check keeps a null
		// registration from throwing here.
		if (sybaseFactoryService != null) {
			sybaseFactoryService.unregister();
		}
	}
}
