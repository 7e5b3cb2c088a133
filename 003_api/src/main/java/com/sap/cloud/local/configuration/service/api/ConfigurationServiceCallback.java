package com.sap.cloud.local.configuration.service.api;

import io.netty.handler.codec.http.HttpResponse;

/**
 * Single way a collector hands its final HttpResponse back to the requester, whether the result is
 * a success or an error.
 */
public interface ConfigurationServiceCallback {

    /**
     * Returns a HttpResponse to the requester
     * 
     * @param response
     *            The HttpResponse that is send to the requester
     */
    void returnResponse(HttpResponse response);

}
