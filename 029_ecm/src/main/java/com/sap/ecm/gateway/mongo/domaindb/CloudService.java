/*
 * Sends an HTTP request through the client returned by DomainDBDestinationUtil, fetching that
 * client anew on every call, and returns the raw response.
 */
package com.sap.ecm.gateway.mongo.domaindb;

import com.sap.ecm.server.internal.impl.DomainDBDestinationUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class CloudService {
    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return DomainDBDestinationUtil.getDomainDBHttpClient().execute(request);
    }
}
