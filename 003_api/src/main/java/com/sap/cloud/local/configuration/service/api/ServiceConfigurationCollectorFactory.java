package com.sap.cloud.local.configuration.service.api;

/**
 * Hook that lets a module add its collector to a registry it does not create; the factory decides
 * which service ids to claim.
 */
public interface ServiceConfigurationCollectorFactory {

    /**
     * Registers a ServiceConfigurationCollector in the given ServiceConfigurationCollectorRegistry
     * 
     * @param registry
     *            The ServiceConfigurationCollectorRegistry to register the collector in
     */
    void registerServiceConfigurationCollector(ServiceConfigurationCollectorRegistry registry);

}
