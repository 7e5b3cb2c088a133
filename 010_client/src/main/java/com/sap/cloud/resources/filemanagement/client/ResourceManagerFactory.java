/*
 * Hands out one shared factory whose createResourceManager builds a new ResourceManagerImpl on
 * every call from a client, a landscape URL and an account.
 */
package com.sap.cloud.resources.filemanagement.client;

import com.sap.cloud.resources.filemanagement.client.impl.ResourceManagerImpl;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.client.HttpClient;

public class ResourceManagerFactory {
	
	private static ResourceManagerFactory instance;
	
	public static ResourceManagerFactory getInstance() {
		if (null == instance) {
			instance = new ResourceManagerFactory();
		}
		
		return instance;
	}
	
	/**
	 * MalformedURLException comes from building the deployment URL in the constructor.
	 */
	public ResourceManager createResourceManager(HttpClient httpClient, URL landscapeURL, String account) throws MalformedURLException {
		return new ResourceManagerImpl(httpClient, landscapeURL, account);
	}
}
