package com.sap.cloud.local.configuration.service.api;

import io.netty.handler.codec.http.FullHttpResponse;

/**
 * A ServiceConfigurationCollectorCallback that's returned to a service configuration collector
 *
 */
public interface ServiceConfigurationCollectorCallback {

    /**
     * Handles a HttpResponse by the collector
     * 
     * @param response
     *            The HttpResponse to be processed
     */
    void handleResponse(FullHttpResponse response);

    /**
     * Handles an error in the collector
     * 
     * @param error
     *            The error to be processed
     */
    void handleError(Throwable error);

}
