// Stand-in for the connectivity runtime's HTTP destination settings (a destination configuration of
// the connectivity API; the local files hold no key or trust stores).
package com.sap.core.connectivity.httpdestination.common;

import com.sap.core.connectivity.api.configuration.DestinationConfiguration;

import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class HttpDestinationInfo implements DestinationConfiguration {

    private final Properties properties;

    public HttpDestinationInfo(Properties properties) {
        this.properties = properties;
    }

    public Properties getProperties() {
        return properties;
    }

    @Override
    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    @Override
    public Map<String, String> getAllProperties() {
        Map<String, String> all = new HashMap<>();
        properties.stringPropertyNames().forEach(name -> all.put(name, properties.getProperty(name)));
        return all;
    }

    @Override
    public KeyStore getKeyStore() {
        return null;
    }

    @Override
    public KeyStore getTrustStore() {
        return null;
    }
}
