/*
 * Loads classpath resources as streams through a single instance, built during class
 * initialization and returned by getInstance; the private constructor blocks other instances.
 */
package com.sap.ecm.server.internal.impl;

import com.sap.ecm.server.internal.ResourceLoaderApi;

import java.io.InputStream;

/**
 * Resource loader implementation.
 */
public class ResourceLoaderImpl implements ResourceLoaderApi {

  private static final ResourceLoaderImpl INSTANCE = createInstance();

  /**
   * Returns the singleton ResourceLoaderImpl.
   * @return the resource loader
   */
  public static synchronized ResourceLoaderImpl getInstance() {
    return INSTANCE;
  }

  private static synchronized ResourceLoaderImpl createInstance() {
    return new ResourceLoaderImpl();
  }

  private ResourceLoaderImpl() {
  }

  /* (non-Javadoc)
   * @see com.sap.ecm.server.internal.ResourceLoaderApi#getResourceAsStream(java.lang.String)
   */
  @Override
  public InputStream getResourceAsStream(String path) {
      // A path without a leading slash resolves relative to this class's package; a missing
      // resource yields null.
      return this.getClass().getResourceAsStream(path);
  }
}
