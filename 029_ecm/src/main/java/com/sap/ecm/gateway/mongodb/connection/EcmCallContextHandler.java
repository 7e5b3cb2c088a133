/*
 * Supplies OpenCMIS with the call context map for each HTTP request; it always returns a new,
 * empty map, so no request data is added to the context.
 */
package com.sap.ecm.gateway.mongodb.connection;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.chemistry.opencmis.server.shared.CallContextHandler;

public class EcmCallContextHandler implements CallContextHandler
{
    @Override
    public Map<String, String> getCallContextMap(HttpServletRequest request)
    {
        Map<String, String> result = new HashMap<>();

        return result;
    }
}
