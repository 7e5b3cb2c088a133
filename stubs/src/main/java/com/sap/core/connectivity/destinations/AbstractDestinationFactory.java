// Stand-in for the connectivity runtime's destination factory base: holds the source of the
// destination configurations that a subclass is given and hands out their destinations by name
// (an HTTP destination for Type HTTP, else the configuration itself).
package com.sap.core.connectivity.destinations;

import com.sap.core.connectivity.api.DestinationFactory;
import com.sap.core.connectivity.api.DestinationNotFoundException;
import com.sap.core.connectivity.api.configuration.DestinationConfiguration;
import com.sap.core.connectivity.destinations.configuration.ConfigurationProvider;
import com.sap.core.connectivity.httpdestination.impl.LocalHttpDestination;

import java.util.Properties;

public abstract class AbstractDestinationFactory implements DestinationFactory {

    private volatile ConfigurationProvider configurationProvider;

    @Override
    public Object getDestination(String name) throws DestinationNotFoundException {
        DestinationConfiguration configuration = configurationProvider.getConfiguration(name);
        if (configuration == null) {
            throw new DestinationNotFoundException("Destination " + name + " not found");
        }
        if (!"HTTP".equals(configuration.getProperty(DestinationConfiguration.DESTINATION_TYPE))) {
            return configuration;
        }
        Properties properties = new Properties();
        properties.putAll(configuration.getAllProperties());
        return new LocalHttpDestination(name, properties);
    }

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
