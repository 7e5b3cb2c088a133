// Stand-in for the connectivity runtime's configuration source backed by a ConnectivityConfiguration.
package com.sap.core.connectivity.destinations;

import com.sap.core.connectivity.api.configuration.ConnectivityConfiguration;
import com.sap.core.connectivity.api.configuration.DestinationConfiguration;
import com.sap.core.connectivity.destinations.configuration.ConfigurationProvider;

public class DefaultConfigurationProvider implements ConfigurationProvider {

    private final ConnectivityConfiguration connectivityConfiguration;

    public DefaultConfigurationProvider(ConnectivityConfiguration connectivityConfiguration) {
        this.connectivityConfiguration = connectivityConfiguration;
    }

    public DestinationConfiguration getConfiguration(String name) {
        return connectivityConfiguration.getConfiguration(name);
    }
}
