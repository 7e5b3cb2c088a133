// Stand-in for the connectivity runtime's destination factory base: holds the source of the
// destination configurations that a subclass is given.
package com.sap.core.connectivity.destinations;

import com.sap.core.connectivity.destinations.configuration.ConfigurationProvider;

public abstract class AbstractDestinationFactory {

    private volatile ConfigurationProvider configurationProvider;

    protected ConfigurationProvider getConfigurationProvider() {
        return configurationProvider;
    }

    protected void setConfigurationProvider(ConfigurationProvider configurationProvider) {
        this.configurationProvider = configurationProvider;
    }

    protected void unsetConfigurationProvider(ConfigurationProvider configurationProvider) {
        if (this.configurationProvider == configurationProvider) {
            this.configurationProvider = null;
        }
    }
}
