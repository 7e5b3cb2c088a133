/*
 * Abstracts opening a named resource as an input stream for callers.
 */
package com.sap.ecm.server.internal;

import java.io.InputStream;

public interface ResourceLoaderApi
{

  InputStream getResourceAsStream(String resourceName);

}
