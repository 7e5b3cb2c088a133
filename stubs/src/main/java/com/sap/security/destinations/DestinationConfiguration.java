// Stand-in for the destination service API's configuration type.
package com.sap.security.destinations;

public interface DestinationConfiguration {
}
