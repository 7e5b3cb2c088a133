/*
 * Wraps a given connectivity configuration in a default configuration provider and registers it
 * with the inherited destination factory, or removes the registered provider.
 */
package com.sap.core.connectivity.local.destinations;

import com.sap.core.connectivity.api.configuration.ConnectivityConfiguration;
import com.sap.core.connectivity.destinations.AbstractDestinationFactory;
import com.sap.core.connectivity.destinations.DefaultConfigurationProvider;

public final class LocalDestinationFactory extends AbstractDestinationFactory {

	protected void setConnectivityConfiguration(final ConnectivityConfiguration connConfiguration) {
		setConfigurationProvider(new DefaultConfigurationProvider(connConfiguration));
	}
	
	protected void unsetConnectivityConfiguration(final ConnectivityConfiguration connConfiguration) {
		// Removes whichever provider is currently held, so the passed configuration itself is
		// never consulted.
		unsetConfigurationProvider(getConfigurationProvider());
	}
}
