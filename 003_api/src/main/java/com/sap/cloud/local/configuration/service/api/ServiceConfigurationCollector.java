package com.sap.cloud.local.configuration.service.api;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;

/**
 * Answers configuration requests for the service ids it was registered under. A request flows
 * through handleRequest, then ends in either handleResponse or handleError, each of which should
 * finish by calling the callback.
 */
public interface ServiceConfigurationCollector {

    /**
     * Handles a request for which this configuration provider is responsible
     * 
     * @param request
     *            The full HttpRequest for the requested configuration
     * @param requestContext
     *            The context containing state relevant for handling configuration requests
     * @param callback
     *            The callback to return the result of the configuration request over
     */
    void handleRequest(FullHttpRequest request, ClientRequestContext requestContext, ConfigurationServiceCallback callback);

    /**
     * Handles a HttpResponse returned by an ongoing request before returning it
     * 
     * @param response
     *            The HttpResponse to be processed
     * @param callback
     *            The callback to return when done processing the response
     * @param requestContext
     *            The context containing state relevant for handling configuration requests
     * @param pollRequest
     *            The request polling action we performed
     */
    void handleResponse(FullHttpResponse response, ConfigurationServiceCallback callback, ClientRequestContext requestContext,
            FullHttpRequest pollRequest);

    /**
     * Handles an error that occurred while processing a configuration request
     * 
     * @param error
     *            The Throwable that occured
     * @param callback
     *            The callback to return an error response
     * @param requestContext
     *            The context containing state relevant for handling configuration requests
     * @param pollRequest
     *            The request polling action we performed
     */
    void handleError(Throwable error, ConfigurationServiceCallback callback, ClientRequestContext requestContext, FullHttpRequest pollRequest);

}
