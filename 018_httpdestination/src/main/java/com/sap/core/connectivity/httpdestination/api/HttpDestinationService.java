package com.sap.core.connectivity.httpdestination.api;

import com.sap.security.destinations.ConfigurationException;
import com.sap.security.destinations.DestinationConfiguration;
import com.sap.security.destinations.DestinationService;

/**
 * This is the service for access of the HTTP destinations
 * 
 * @deprecated Use com.sap.core.connectivity.api.DestinationFactory 
 *             from cloud-connectivity-api.jar instead.
 */
@Deprecated
public interface HttpDestinationService extends DestinationService {

	/**
	 * Holds the type of the destination service
	 */
	static final String TYPE = "HTTP_DESTINATION";
	
	/**
	 * Provides service configuration
	 * 
	 * @return the destination configuration
	 */
	public DestinationConfiguration getConfiguration();

	/**
	 * Provides the HTTP destination for the specified name.
	 * 
	 * @param name name of the destination
	 * @param isLocalDestinationOnly if true then only local destinations are looked up
	 * 
	 * @return the HTTP destination
	 * 
	 * @see com.sap.security.destinations.DestinationService#getDestination(java.lang.String)
	 * 
	 * @exception ConfigurationException in case of an invalid name or if there
	 *            is no configuration for such destination
	 */
	public HttpDestination getDestination(String name, boolean isLocalDestinationOnly)
			throws ConfigurationException;

}
