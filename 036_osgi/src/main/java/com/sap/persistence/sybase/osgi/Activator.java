package com.sap.persistence.sybase.osgi;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.jdbc.DataSourceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bundle activator that registers a DataSourceFactory service for the Sybase JDBC driver.
 * For a given JDBC driver, the corresponding DataSourceFactory according to the JDBC specification must be returned. 
 * The registered DataSourceFactory is only for Sybase.
 */
public class Activator implements BundleActivator {
	
	private static final String DRIVER_VERSION = "16.0.3.610.29418";
	
	private ServiceRegistration sybaseFactoryService;

	private Logger log = LoggerFactory.getLogger(this.getClass());

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext
	 * ) the DataSourceFactory service for Sybase is registered.
	 */
	public void start(BundleContext bundleContext) throws Exception {	
		// Register DataSourceFactory service for Sybase
		Hashtable<String, String> props = new Hashtable<String, String>();

		//Set up the properties that will be used to locate the 
		//DataSourceFactory services in an OSGi env.
		props.put(DataSourceFactory.OSGI_JDBC_DRIVER_NAME, DataSourceFactorySybase.SYBASE_OSGI_JDBC_DRIVER_NAME);
		// The advertised driver version is this fixed string, not SYBASE_JDBC_DRIVER_VERSION, so
		// it must be updated by hand when the driver changes.
		props.put(DataSourceFactory.OSGI_JDBC_DRIVER_VERSION, DRIVER_VERSION);
		props.put(DataSourceFactory.OSGI_JDBC_DRIVER_CLASS, DataSourceFactorySybase.SYBASE_OSGI_JDBC_DRIVER_CLASS);

		// The registration handle is kept so stop can withdraw the service; consumers find the
		// factory by the three properties above.
		sybaseFactoryService = bundleContext.registerService(DataSourceFactory.class.getName(), new DataSourceFactorySybase(), props);

		log.info("----- registered DataSourceFactory service for Sybase -----");
		log.debug("DataSourceFactory service properties: "+ props);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext
	 * )
	 */
	public void stop(BundleContext bundleContext) throws Exception {
		// Null when start failed before or during registration, so there is nothing to unregister.
		if (sybaseFactoryService != null) {
			sybaseFactoryService.unregister();
		}
	}
}
