/*
 * Registers one MaxDB implementation of the OSGi DataSourceFactory service when the bundle starts
 * and unregisters it when the bundle stops. start builds the service properties, registers a new
 * DataSourceFactoryMaxDB under the DataSourceFactory interface name and keeps the registration for
 * stop.
 */
package com.sap.persistence.dbtech.osgi;

import com.sap.dbtech.jdbc.DriverSapDB;

import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.jdbc.DataSourceFactory;

public class Activator implements BundleActivator
{
    /**
     * Set only by start; stop checks it for null, so stopping without a successful start does
     * nothing.
     */
    private ServiceRegistration maxDBFactoryService;

    private Logger log = Logger.getLogger(this.getClass());

    /*
     * (non-Javadoc)
     * 
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext bundleContext) throws Exception
    {
        // Driver name, version and class let consumers filter for this factory among registered
        // DataSourceFactory services.
        Hashtable<String, String> props = new Hashtable<String, String>();
        props.put(DataSourceFactory.OSGI_JDBC_DRIVER_NAME, "MaxDB");
        props.put(DataSourceFactory.OSGI_JDBC_DRIVER_VERSION, DriverSapDB.getStaticShortVersion());
        props.put(DataSourceFactory.OSGI_JDBC_DRIVER_CLASS, DriverSapDB.class.getName());

        this.maxDBFactoryService = bundleContext.registerService(DataSourceFactory.class.getName(),
                new DataSourceFactoryMaxDB(), props);

        this.log.info("----- registered DataSourceFactory service for MaxDB -----");
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext bundleContext) throws Exception
    {
        if (this.maxDBFactoryService != null)
        {
            this.maxDBFactoryService.unregister();
        }
    }
}
