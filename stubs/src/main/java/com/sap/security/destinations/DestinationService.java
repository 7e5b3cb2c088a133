// Stand-in for the destination service API: a registered service of one destination type.
package com.sap.security.destinations;

public interface DestinationService {

    String getType();

    Destination getDestination(String name) throws ConfigurationException;
}
