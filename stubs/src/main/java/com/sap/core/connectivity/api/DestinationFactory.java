// Stand-in for the connectivity API's destination factory (an OSGi service that hands out
// destinations by name).
package com.sap.core.connectivity.api;

public interface DestinationFactory {

    Object getDestination(String name) throws DestinationNotFoundException;
}
