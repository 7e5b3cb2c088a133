// Stand-in for the connectivity runtime's HTTP destination service of the local server: reads the
// destination NAME from <server>/config_master/service.destinations/destinations/NAME (properties),
// <server> being the system property path.to.runtime.installation.folder (default: the working folder).
package com.sap.core.connectivity.httpdestination.impl;

import com.sap.core.connectivity.api.http.HttpDestination;
import com.sap.core.connectivity.httpdestination.common.HttpDestinationService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

public class LocalHttpDestinationService implements HttpDestinationService {

    @Override
    public HttpDestination getHttpDestination(String name) {
        File folder = new File(System.getProperty("path.to.runtime.installation.folder", "."),
                "config_master/service.destinations/destinations");
        File file = new File(folder, name);
        if (!file.isFile() || !folder.getAbsoluteFile().equals(file.getAbsoluteFile().getParentFile())) {
            throw new IllegalArgumentException("Destination " + name + " not found");
        }
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalArgumentException("Destination " + name + " cannot be read", e);
        }
        return new LocalHttpDestination(name, properties);
    }
}
