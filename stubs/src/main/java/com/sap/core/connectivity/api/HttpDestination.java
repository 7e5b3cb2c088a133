// Stand-in for the connectivity API's HTTP destination.
package com.sap.core.connectivity.api;

import org.apache.http.client.HttpClient;

public interface HttpDestination {

    HttpClient createHttpClient();
}
