// Stand-in for the connectivity runtime's HTTP destination service of the local server: reads the
// destination NAME from <server>/config_master/service.destinations/destinations/NAME (properties),
// <server> being the system property path.to.runtime.installation.folder (default: the working folder).
// It is also the local server's configuration provider: it gives these settings by name.
package com.sap.core.connectivity.httpdestination.impl;

import com.sap.core.connectivity.api.configuration.DestinationConfiguration;
import com.sap.core.connectivity.api.http.HttpDestination;
import com.sap.core.connectivity.destinations.configuration.ConfigurationProvider;
import com.sap.core.connectivity.httpdestination.common.HttpDestinationInfo;
import com.sap.core.connectivity.httpdestination.common.HttpDestinationService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

public class LocalHttpDestinationService implements HttpDestinationService, ConfigurationProvider {

    @Override
    public HttpDestination getHttpDestination(String name) {
        Properties properties = read(name);
        if (properties == null) {
            throw new IllegalArgumentException("Destination " + name + " not found");
        }
        return new LocalHttpDestination(name, properties);
    }

    @Override
    public DestinationConfiguration getConfiguration(String name) {
        Properties properties = read(name);
        return properties == null ? null : new HttpDestinationInfo(properties);
    }

    private static Properties read(String name) {
        File folder = new File(System.getProperty("path.to.runtime.installation.folder", "."),
                "config_master/service.destinations/destinations");
        File file = new File(folder, name);
        if (!file.isFile() || !folder.getAbsoluteFile().equals(file.getAbsoluteFile().getParentFile())) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalArgumentException("Destination " + name + " cannot be read", e);
        }
        return properties;
    }
}
