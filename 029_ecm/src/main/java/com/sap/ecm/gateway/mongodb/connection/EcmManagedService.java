/*
 * Exposes the backend configuration as an OSGi ManagedService under a fixed PID. init first loads
 * settings through EcmConfiguration and only then registers, so any configuration dictionary the
 * Configuration Admin delivers to updated arrives after init and is merged by
 * EcmConfiguration.update. shutDown closes the backend connections and then withdraws the
 * registration. Without a BundleContext, as with the no-argument constructor, no registration
 * happens and updates can arrive only by direct calls.
 */
package com.sap.ecm.gateway.mongodb.connection;

import java.io.IOException;
import java.util.Dictionary;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public class EcmManagedService implements ManagedService {

    public static final String PID = "com.sap.ecm.gateway.mongodb.web";
    public static final String LOGGING_PID = "com.sap.ecm.gateway.mongodb.web";

    private EcmConfiguration ecmConfiguration = new EcmConfiguration();

    private ServiceRegistration registration;
    private BundleContext context;

    public EcmManagedService() {
    }

    public EcmManagedService(BundleContext context) {
        this.context = context;
    }

    public void init() throws IOException {
        ecmConfiguration.init();
        registerAsService();
    }

    private void registerAsService() {
        if (context != null) {
            @SuppressWarnings("unchecked")
            Dictionary<String, String> properties = EcmConfiguration.getDefaultConfiguration();
            // Setting SERVICE_PID lets the Configuration Admin match configurations stored under
            // this PID to this service.
            properties.put(Constants.SERVICE_PID, PID);
            registration = context.registerService(ManagedService.class.getName(), this, properties);
        }
    }

    public void shutDown() {
        ecmConfiguration.shutDown();
        // registration is set only when a context was given; otherwise there is nothing to unregister.
        if (registration != null) {
            registration.unregister();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void updated(@SuppressWarnings("rawtypes") Dictionary newProperties) throws ConfigurationException {
        // This assignment is unchecked: keys and values are assumed to be Strings, and entries of
        // other types are not rejected at this point.
        Dictionary<String, String> newTypedProperties = newProperties;
        ecmConfiguration.update(newTypedProperties);
    }
}
