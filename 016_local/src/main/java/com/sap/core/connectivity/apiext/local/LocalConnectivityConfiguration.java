package com.sap.core.connectivity.apiext.local;

import com.sap.core.connectivity.api.configuration.DestinationConfiguration;
import com.sap.core.connectivity.api.configuration.NotAuthorizedException;
import com.sap.core.connectivity.apiext.impl.configuration.AbstractConnectivityConfiguration;
import com.sap.core.connectivity.destinations.configuration.ConfigurationProvider;

import java.util.Map;

/**
 * Local version of the {@link ConnectivityConfiguration} interface. Since in
 * local development environment we have no notion of account, the methods in
 * this class throw "Not Authorized" exceptions
 */
public class LocalConnectivityConfiguration extends
		AbstractConnectivityConfiguration {

	/**
	 * The provider answers the parent class's lookup by name; neither account lookup below reads it.
	 */
	public LocalConnectivityConfiguration(
			ConfigurationProvider configurationProvider) {
		super(configurationProvider);
	}

	@Override
	public DestinationConfiguration getConfiguration(String account, String name) {
		// Every lookup fails, whatever the account or name, because the local environment has no
		// accounts.
		throw new NotAuthorizedException("The account cannot be found");
	}
	
	@Override
	public Map<String, DestinationConfiguration> getConfigurations(String account) {
		// Fails for any account instead of returning an empty map, so callers see the same
		// exception as for a single lookup.
		throw new NotAuthorizedException("The account cannot be found");
	}
}
