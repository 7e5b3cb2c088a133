// Stand-in for the connectivity runtime's HTTP destination service; an unknown name gives
// IllegalArgumentException.
package com.sap.core.connectivity.httpdestination.common;

import com.sap.core.connectivity.api.http.HttpDestination;

public interface HttpDestinationService {

    HttpDestination getHttpDestination(String name);
}
