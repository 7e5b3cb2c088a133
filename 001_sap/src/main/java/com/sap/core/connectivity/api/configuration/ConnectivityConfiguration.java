package com.sap.core.connectivity.api.configuration;

import java.util.Map;

/**
 * Gives access to the destination configurations of the application and of an account.
 */
public interface ConnectivityConfiguration {

	/**
	 * The one-argument form names no account; the two-argument form selects one.
	 */
	public DestinationConfiguration getConfiguration(String name);

	public DestinationConfiguration getConfiguration(String account, String name);

	/**
	 * Returns every configuration of the account in one map, keyed by a String.
	 */
	public Map<String, DestinationConfiguration> getConfigurations(String account);

}
