package com.sap.core.connectivity.apiext.local;

import com.sap.core.connectivity.api.configuration.ConnectivityConfiguration;
import com.sap.core.connectivity.httpdestination.impl.LocalHttpDestinationService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Starts the local connectivity configuration in the local server's framework: it is bound to the
 * JNDI object factory and offered as a service.
 */
public class Activator implements BundleActivator {

	private ConnectivityConfiguration connectivityConfiguration;
	private ServiceRegistration<ConnectivityConfiguration> registration;

	@Override
	public void start(BundleContext context) {
		// the provider reads the local server's destination files
		connectivityConfiguration = new LocalConnectivityConfiguration(new LocalHttpDestinationService());
		// The object factory is given the configuration before the service is offered, so JNDI
		// lookups work as soon as other bundles can see the service.
		LocalServiceObjectFactory.setConnectivityConfiguration(connectivityConfiguration);
		registration = context.registerService(ConnectivityConfiguration.class, connectivityConfiguration, null);
	}

	@Override
	public void stop(BundleContext context) {
		// Undoes start in reverse order. The same instance that was set is passed back so the
		// factory can drop it.
		registration.unregister();
		LocalServiceObjectFactory.unsetConnectivityConfiguration(connectivityConfiguration);
	}
}
