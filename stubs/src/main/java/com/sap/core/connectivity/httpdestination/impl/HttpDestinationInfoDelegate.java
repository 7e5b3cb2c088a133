// Stand-in for the connectivity runtime's holder of an HTTP destination's settings.
package com.sap.core.connectivity.httpdestination.impl;

import com.sap.core.connectivity.httpdestination.common.HttpDestinationInfo;

public class HttpDestinationInfoDelegate {

    private final HttpDestinationInfo httpDestinationInfo;

    public HttpDestinationInfoDelegate(HttpDestinationInfo httpDestinationInfo) {
        this.httpDestinationInfo = httpDestinationInfo;
    }

    public HttpDestinationInfo getHttpDestinationInfo() {
        return httpDestinationInfo;
    }
}
