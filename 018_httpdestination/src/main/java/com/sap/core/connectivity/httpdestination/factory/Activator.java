/*
 * Stores the activator of the running bundle in a static field so that static code, such as the
 * destination factory, can reach its OSGi bundle context. getInstance returns null before start
 * and after stop.
 */
package com.sap.core.connectivity.httpdestination.factory;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

    private static Activator instance;
    private BundleContext bundleContext;

    @Override
    public void start(BundleContext bundleContext) throws Exception {
        instance = this;
        this.bundleContext = bundleContext;
    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception {
        instance = null;
    }

    public static Activator getInstance() {
        return instance;
    }

    public BundleContext getBundleContext() {
        return bundleContext;
    }
}
