package com.sap.core.connectivity.apiext.impl.configuration;

import com.sap.core.connectivity.api.configuration.ConnectivityConfiguration;
import com.sap.core.connectivity.api.configuration.DestinationConfiguration;
import com.sap.core.connectivity.destinations.configuration.ConfigurationProvider;

import java.util.Map;

/**
 * Stand-in for the connectivity service's base configuration: account lookups are left to the
 * subclass; the application's own lookup asks its configuration provider for the name.
 */
public abstract class AbstractConnectivityConfiguration implements ConnectivityConfiguration {

	protected final ConfigurationProvider configurationProvider;

	protected AbstractConnectivityConfiguration(ConfigurationProvider configurationProvider) {
		this.configurationProvider = configurationProvider;
	}

	@Override
	public DestinationConfiguration getConfiguration(String name) {
		return configurationProvider.getConfiguration(name);
	}

	@Override
	public abstract DestinationConfiguration getConfiguration(String account, String name);

	@Override
	public abstract Map<String, DestinationConfiguration> getConfigurations(String account);
}
