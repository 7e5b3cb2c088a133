// Stand-in for the destination service API: a named destination with attributes.
package com.sap.security.destinations;

public interface Destination {

    String getName();

    String getAuthenticationType();

    String getAttribute(String name);

    void close();
}
