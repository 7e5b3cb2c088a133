package com.sap.cloud.local.configuration.service.api;

import java.util.Collection;

/**
 * Maps service ids to collectors. One collector may serve several ids, so
 * getServiceConfigurationCollectors can hold fewer entries than getRegisteredServiceIds.
 */
public interface ServiceConfigurationCollectorRegistry {

    /**
     * Gets a service configuration provider for the given service id
     * 
     * @param serviceId
     *            The service id of the configuration provider
     * 
     * @return A ServiceConfigurationCollector for the given service id
     */
    ServiceConfigurationCollector getServiceConfigurationCollector(String serviceId);

    /**
     * Gets all service configuration providers
     * 
     * @return A collection with all registered ServiceConfigurationCollectors
     */
    Collection<ServiceConfigurationCollector> getServiceConfigurationCollectors();

    /**
     * Get the registered service id's
     * 
     * @return A collection with all registered service id's
     */
    Collection<String> getRegisteredServiceIds();

    /**
     * Register a service configuration provider for the given set of service id's
     *
     * @param serviceConfigurationCollector
     *            The service configuration collector
     * @param serviceIds
     *            The set of service id's whereunder this service configuration collector is registered
     * @throws ServiceConfigurationCollectorAlreadyRegisteredException
     *             The exception to be thrown the collector has already been registered
     */
    void register(ServiceConfigurationCollector serviceConfigurationCollector, String... serviceIds)
            throws ServiceConfigurationCollectorAlreadyRegisteredException;

}
