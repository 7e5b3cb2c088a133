/*
 * Singleton that loads named resources through its own class, so relative names resolve against
 * this package and names with a leading slash resolve from the classpath root.
 */
package com.sap.ecm.server.internal.impl;

import com.sap.ecm.server.internal.ResourceLoaderApi;

import java.io.InputStream;

public class ResourceLoaderImpl implements ResourceLoaderApi {

    private static final ResourceLoaderImpl INSTANCE = createInstance();

    public synchronized static ResourceLoaderImpl getInstance() {
        return INSTANCE;
    }

    private synchronized static ResourceLoaderImpl createInstance() {
        return new ResourceLoaderImpl();
    }

    private ResourceLoaderImpl() { }

    @Override
    public InputStream getResourceAsStream(String name) {
        // Returns null when no resource matches the name.
        return this.getClass().getResourceAsStream(name);
    }
}
