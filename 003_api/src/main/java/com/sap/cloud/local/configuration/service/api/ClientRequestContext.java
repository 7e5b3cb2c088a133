package com.sap.cloud.local.configuration.service.api;

import io.netty.handler.codec.http.FullHttpRequest;

/**
 * Per-request state shared between the component that parses a client request and the collector
 * that answers it. Setters exist so the state can be filled in step by step while the request is
 * routed.
 */
public interface ClientRequestContext {

    /**
     * Constant names are lower case, so their name() and toString() yield "subscription" and
     * "tenant" exactly; renaming a constant changes those strings.
     */
    enum ConfigurationLevel {
        /**
         * The two scopes a configuration request can address.
         */
        subscription, tenant
    }

    /**
     * @return the configurationRestVersion
     */
    String getConfigurationRestVersion();

    /**
     * @param configurationRestVersion
     *            the configurationRestVersion to set
     */
    void setConfigurationRestVersion(String configurationRestVersion);

    /**
     * @return the tenantId
     */
    String getTenantId();

    /**
     * @param tenantId
     *            the tenantId to set
     */
    void setTenantId(String tenantId);

    /**
     * @return the serviceId
     */
    String getServiceId();

    /**
     * @param serviceId
     *            the serviceId to set
     */
    void setServiceId(String serviceId);

    /**
     * @return the configurationPath
     */
    String getConfigurationPath();

    /**
     * @param configurationPath
     *            the configurationPath to set
     */
    void setConfigurationPath(String configurationPath);

    /**
     * @param configurationLevel
     *            the configurationLevel to set
     */
    void setConfigurationLevel(ConfigurationLevel configurationLevel);

    /**
     * @return the configurationLevel
     */
    ConfigurationLevel getConfigurationLevel();

    /**
     * @param originalRequest
     *            the originalRequest to set
     */
    void setOriginalRequest(FullHttpRequest originalRequest);

    /**
     * @return the originalRequest
     */
    FullHttpRequest getOriginalRequest();

    /**
     * @return true if isConfigurationRequest
     */
    boolean isConfigurationRequest();

    /**
     * @param enableAddingComponentToConfigurationPath
     *            if true adds the component to the configurationPath
     */

    void enableAddingComponentToConfigurationPath(boolean enableAddingComponentToConfigurationPath);
}
