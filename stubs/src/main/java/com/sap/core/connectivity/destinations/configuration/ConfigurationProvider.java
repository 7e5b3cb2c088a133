package com.sap.core.connectivity.destinations.configuration;

import com.sap.core.connectivity.api.configuration.DestinationConfiguration;

/**
 * Stand-in for the connectivity service's source of destination configurations: the
 * configuration of the destination NAME, null when there is none.
 */
public interface ConfigurationProvider {

    DestinationConfiguration getConfiguration(String name);
}
