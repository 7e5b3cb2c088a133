// Stand-in for the connectivity runtime's HTTP destination settings.
package com.sap.core.connectivity.httpdestination.common;

import java.util.Properties;

public class HttpDestinationInfo {

    private final Properties properties;

    public HttpDestinationInfo(Properties properties) {
        this.properties = properties;
    }

    public Properties getProperties() {
        return properties;
    }
}
