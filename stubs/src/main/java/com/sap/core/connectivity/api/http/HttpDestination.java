// Stand-in for the connectivity API's HTTP destination (name and a client with its settings).
package com.sap.core.connectivity.api.http;

import com.sap.core.connectivity.api.DestinationException;

import org.apache.http.client.HttpClient;

public interface HttpDestination {

    /** @deprecated kept as the callers use it */
    @Deprecated
    HttpClient createHttpClient() throws DestinationException;

    String getName();
}
