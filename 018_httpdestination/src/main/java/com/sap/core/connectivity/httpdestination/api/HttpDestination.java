package com.sap.core.connectivity.httpdestination.api;

import com.sap.security.destinations.Destination;

/**
 * This is the representation of an HTTP destination.
 * 
 * This HTTP destination provides methods for access of the HTTP destination
 * properties. It can be used for creation of HTTP client using the destination
 * properties.
 * 
 * 
 * 
 * @deprecated use com.sap.core.connectivity.api.HttpDestination
 *             from cloud-connectivity-api.jar instead
 */
@Deprecated
public interface HttpDestination extends com.sap.core.connectivity.api.HttpDestination, Destination {


}
