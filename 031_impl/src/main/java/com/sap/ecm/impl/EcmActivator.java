/*
 * Registers one EcmServiceImpl instance in the OSGi service registry when the bundle starts, under
 * the EcmService interface name and with a reference.type property naming that interface. When the
 * bundle stops, it withdraws that registration. stop relies on the registration saved by start, so
 * start must run first.
 */
package com.sap.ecm.impl;

import com.sap.ecm.api.EcmService;

import java.util.Dictionary;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class EcmActivator implements BundleActivator {

    private static final Logger LOG = Logger.getLogger(EcmActivator.class);

    /**
     * Holds the handle returned by start; stop unregisters through it.
     */
    private ServiceRegistration<?> svcReg = null;

    @Override
    public void start(BundleContext bundleContext) {
        final EcmService svc = new EcmServiceImpl();
        final Dictionary<String, String> properties = new Hashtable<String, String>();
        properties.put("reference.type", EcmService.class.getName());
        this.svcReg = bundleContext.registerService(EcmService.class.getName(), svc, properties);
        LOG.debug(new StringBuilder("registered ECM service ").append(this.svcReg).toString());
    }

    @Override
    public void stop(BundleContext bundleContext) {
        LOG.debug(new StringBuilder("unregistering ECM service ").append(this.svcReg).toString());
        // Withdraws the service so that consumers stop receiving it once the bundle stops.
        this.svcReg.unregister();
    }

}
