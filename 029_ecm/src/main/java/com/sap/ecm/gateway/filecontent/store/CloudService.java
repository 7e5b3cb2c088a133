/*
 * Sends each HTTP request through the client returned by DomainDBDestinationUtil and hands back
 * its response; subclasses override execute.
 */
package com.sap.ecm.gateway.filecontent.store;

import com.sap.ecm.server.internal.impl.DomainDBDestinationUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class CloudService 
{
	public HttpResponse execute(HttpUriRequest request) throws IOException
	{
		return DomainDBDestinationUtil.getDomainDBHttpClient().execute(request); 
	}
}
