/*
 * Refuses to provide a domain database HTTP client: every call throws RuntimeException.
 */
package com.sap.ecm.server.internal.impl;

import org.apache.http.client.HttpClient;

public class DomainDBDestinationUtil {
  public static HttpClient getDomainDBHttpClient() {
    throw new RuntimeException("This method must not be called in local SDK scenario");
  }

}
