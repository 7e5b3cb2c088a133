package com.sap.core.connectivity.httpdestination.api;

import com.sap.security.destinations.ConfigurationException;

import org.apache.http.client.HttpClient;

/**
 * Factory for obtaining http destination extended methods
 * 
 * 
 * 
 * @deprecated use com.sap.core.connectivity.api.DestinationFactory 
 *             from cloud-connectivity-api.jar instead.
 */
@Deprecated
public class HttpDestinationExtendedFactory extends HttpDestinationFactory {

    /**
     * Returns an HTTP client, which is configured with the settings of the
     * HTTP destination with the specified name. An exception is thrown in case
     * that a destination with such name
     * cannot be found. This is related only to HTTP destinations.
     * 
     * @param destinationName
     *            The name of the destination.
     * @param isLocalDestinationOnly if true then only local destinations are looked up
     * 
     * @return instance of the HTTP client
     * 
     * @throws HttpDestinationException
     *             in case that there are problems with the destination
     */
    @SuppressWarnings("deprecation")
    public static HttpClient getHttpClient(String destinationName,
            boolean isLocalDestinationOnly) throws HttpDestinationException {
        // A missing or misconfigured destination throws here, so createHttpClient is only reached
        // when the destination is non-null.
        com.sap.core.connectivity.api.HttpDestination destination = getHttpDestination(
                destinationName, isLocalDestinationOnly);
        // Each call builds a new client from the destination settings; nothing is cached at this
        // level.
        return destination.createHttpClient();
    }

    /**
     * Returns HTTP destination instance for the specified name. An exception is
     * thrown in case that a destination with such
     * name cannot be found. This is related only to HTTP destinations.
     * 
     * @param destinationName
     *            the name of the destination
     * @param isLocalDestinationOnly if true then only local destinations are looked up
     * 
     * @return instance of the HTTP destination
     * 
     * @throws HttpDestinationException
     *             in case that there are problems with the destination
     */
    public static com.sap.core.connectivity.api.HttpDestination getHttpDestination(
            String destinationName, boolean isLocalDestinationOnly)
            throws HttpDestinationException {
       
        // Service lookup failures are already HttpDestinationException and pass through unchanged;
        // only ConfigurationException from the lookup is wrapped.
        try {
            HttpDestinationService service = getHttpDestinationService();
            // The flag is forwarded as is; whether it changes the lookup depends on the registered
            // service.
            return service.getDestination(destinationName, isLocalDestinationOnly);
        } catch (ConfigurationException e) {
            throw new HttpDestinationException(e);
        }
    }
}
