package com.sap.core.connectivity.httpdestination.api;

import com.sap.core.connectivity.httpdestination.factory.Activator;
import com.sap.security.destinations.ConfigurationException;
import com.sap.security.destinations.DestinationService;

import org.apache.http.client.HttpClient;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Factory for obtaining http destination
 * 
 * 
 * @deprecated use com.sap.core.connectivity.api.DestinationFactory 
 *             from cloud-connectivity-api.jar instead.
 */
@Deprecated
public class HttpDestinationFactory {

    /**
     * Holds reference to the http destination service
     */
    private static HttpDestinationService httpDestinationService;

    /**
     * Returns an HTTP client, which is configured with the settings of the HTTP
     * destination with the specified name. An exception is thrown in case that
     * a destination with such name cannot be found. This is related only to
     * HTTP destinations.
     * 
     * @param destinationName
     *            The name of the destination.
     * 
     * @return instance of the HTTP client
     * 
     * @throws HttpDestinationException
     *             in case that there are problems with the destination
     */
    @SuppressWarnings("deprecation")
    public static HttpClient getHttpClient(String destinationName)
            throws HttpDestinationException {
    	// Checked explicitly because getHttpDestination itself does not reject null names.
    	if (destinationName == null)
    	{
    		throw new HttpDestinationException("Destination name must not be null.");
    	}
        // If the service returns null for a name, the call below fails with a NullPointerException
        // rather than a checked exception.
        com.sap.core.connectivity.api.HttpDestination destination = getHttpDestination(destinationName);
        return destination.createHttpClient();
    }

    /**
     * Returns HTTP destination instance for the specified name. An exception is
     * thrown in case that a destination with such name cannot be found. This is
     * related only to HTTP destinations.
     * 
     * @param destinationName
     *            the name of the destination
     * 
     * @return instance of the HTTP destination
     * 
     * @throws HttpDestinationException
     *             in case that there are problems with the destination
     */
    public static com.sap.core.connectivity.api.HttpDestination getHttpDestination(
            String destinationName) throws HttpDestinationException {
        try {
            HttpDestinationService service = getHttpDestinationService();
            // Always a non-local lookup; use the extended factory to restrict the search to local
            // destinations.
            return service.getDestination(destinationName, false);
        } catch (ConfigurationException e) {
            throw new HttpDestinationException(e);
        }
    }

    /**
     * Returns a reference to the available HTTP destination service instance.
     * An exception is thrown in case that there is no service implementation
     * registered to the OSGi service registry.
     * 
     * @return http destination service instance
     */
    protected static synchronized HttpDestinationService getHttpDestinationService()
            throws HttpDestinationException {
        // The first service found is cached for the life of the class and is never refreshed, even
        // if the service is later unregistered.
        if (httpDestinationService != null) {
            return httpDestinationService;
        }

        // Fails with a NullPointerException if the bundle is not started, because the Activator
        // instance is null before start and after stop.
        BundleContext bundleContext = Activator.getInstance().getBundleContext();
        ServiceReference<?>[] serviceReferences = getServiceReference(bundleContext);
        // the registry returns null when no destination service is registered
        if (serviceReferences != null) {
            for (ServiceReference<?> svc : serviceReferences) {
                // Every registered DestinationService is fetched, and the loop does not stop at
                // the first match, so with several HTTP services the last one seen wins.
                DestinationService serviceTmp = (DestinationService) bundleContext.getService(svc);
                if (HttpDestinationService.TYPE.equals(serviceTmp.getType())) {
                    httpDestinationService = (HttpDestinationService) serviceTmp;
                }
            }
        }

        // Not caching a failure lets a later call retry once the service gets registered.
        if (httpDestinationService == null) {
            throw new HttpDestinationException(
                    "Http Destination service is not available!!!");
        } else {
            return httpDestinationService;
        }
    }

    /**
     * Returns service reference
     * 
     * @param bundleContext
     *            the bundle context
     * 
     * @return array of service references
     */
    private static ServiceReference<?>[] getServiceReference(BundleContext bundleContext)
            throws HttpDestinationException {
        try {
            // A null filter returns every DestinationService registration regardless of its
            // properties; the filter-syntax exception is wrapped to keep the checked signature.
            return bundleContext.getAllServiceReferences(DestinationService.class.getName(), null);
        } catch (Exception ex) {
            throw new HttpDestinationException(ex.getMessage(), ex);
        }
    }

}
