package com.sap.ecm.gateway.mongodb.commands;

import org.eclipse.osgi.framework.console.CommandProvider;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * When OSGi Bundle is activated, this class is instantiated, and start method is called.
 *
 */
public class Activator implements BundleActivator {

	private CommandProvider serviceProvider;

    // Callback method when the bundle is activated
	public void start(final BundleContext context) {
       serviceProvider = new CommandProviderImpl(context);
       // Registered under the CommandProvider name, so the OSGi console discovers these commands.
       context.registerService(CommandProvider.class.getName(), serviceProvider, null);
	}

	public void stop(BundleContext context) {
		// The framework unregisters the service itself on stop.
		serviceProvider = null;
	}

}
