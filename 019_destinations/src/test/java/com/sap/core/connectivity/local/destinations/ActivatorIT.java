package com.sap.core.connectivity.local.destinations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.sap.core.connectivity.destinations.DestinationProvider;
import com.sap.core.connectivity.destinations.validation.DestinationValidation.DestinationType;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public class ActivatorIT {

    @Test
    public void destinationProvidersAreTrackedByType() throws Exception {
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString());
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "com.sap.core.connectivity.api.configuration,"
                + "com.sap.core.connectivity.destinations,com.sap.core.connectivity.destinations.configuration,"
                + "com.sap.core.connectivity.destinations.validation");
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        try {
            BundleContext context = framework.getBundleContext();
            Bundle bundle = context.installBundle("file:" + System.getProperty("bundle"));
            bundle.start();
            DestinationProvider http = () -> DestinationType.HTTP;
            DestinationProvider rfc = () -> DestinationType.RFC;
            context.registerService(DestinationProvider.class, http, null);
            context.registerService(DestinationProvider.class, rfc, null);

            Map<?, ?> providers = (Map<?, ?>) bundle.loadClass(Activator.class.getName())
                    .getMethod("getDestinationProviders").invoke(null);
            assertEquals(2, providers.size());
            assertSame(http, providers.get(DestinationType.HTTP));
            assertSame(rfc, providers.get(DestinationType.RFC));
        } finally {
            framework.stop();
            framework.waitForStop(10000);
        }
    }
}
