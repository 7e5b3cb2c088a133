/*
 * Two tests start an embedded OSGi framework, install the bundle named by the bundle system
 * property, and inspect what it exposes. The first registers two DestinationProvider lambdas and
 * reads the Activator's static provider map through the bundle's class loader, expecting one entry
 * per DestinationType. The second writes an HTTP destination file under a temporary installation
 * folder and also starts the local connectivity bundle and the OSGi function, promise, component
 * and SCR bundles. It then fetches DestinationFactory and ConnectivityConfiguration from the
 * service registry.
 */
package com.sap.core.connectivity.local.destinations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.sap.core.connectivity.api.DestinationFactory;
import com.sap.core.connectivity.api.DestinationNotFoundException;
import com.sap.core.connectivity.api.configuration.ConnectivityConfiguration;
import com.sap.core.connectivity.destinations.DestinationProvider;
import com.sap.core.connectivity.destinations.validation.DestinationValidation.DestinationType;
import com.sap.core.connectivity.httpdestination.impl.LocalHttpDestination;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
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
            // The bundle starts before any provider exists, so the Activator has to pick up
            // providers registered after its start.
            bundle.start();
            // Each provider is a lambda that only returns its type, and the map is expected to key
            // providers by that type.
            DestinationProvider http = () -> DestinationType.HTTP;
            DestinationProvider rfc = () -> DestinationType.RFC;
            context.registerService(DestinationProvider.class, http, null);
            context.registerService(DestinationProvider.class, rfc, null);

            // Calls the static method reflectively on the bundle's copy of Activator, because the
            // class the test sees directly is a different class from the one the framework loaded.
            Map<?, ?> providers = (Map<?, ?>) bundle.loadClass(Activator.class.getName())
                    .getMethod("getDestinationProviders").invoke(null);
            assertEquals(2, providers.size());
            // assertSame requires the registered instances themselves as map values.
            assertSame(http, providers.get(DestinationType.HTTP));
            assertSame(rfc, providers.get(DestinationType.RFC));
        } finally {
            framework.stop();
            // Waits up to ten seconds for the framework to finish stopping.
            framework.waitForStop(10000);
        }
    }

    private static String jar(String className) throws Exception {
        return Class.forName(className).getProtectionDomain().getCodeSource().getLocation().toString();
    }

    @Test
    public void factoryServiceGivesTheDestinationsOfTheServerFolder() throws Exception {
        File server = Files.createTempDirectory("server").toFile();
        File destinations = new File(server, "config_master/service.destinations/destinations");
        destinations.mkdirs();
        // The file name backend becomes the destination name that the lookup below uses.
        Files.write(new File(destinations, "backend").toPath(), Arrays.asList("Type=HTTP", "URL=http://backend:8080/x"));
        // Points the installation folder at the temporary directory so the destination file is
        // found under it.
        System.setProperty("path.to.runtime.installation.folder", server.getPath());
        // Starts with log4j; the loop then appends each connectivity subpackage after a comma with
        // version 0.1, so the framework exports all of them from the class path.
        StringBuilder packages = new StringBuilder("org.apache.log4j;version=1.2");
        for (String name : Arrays.asList("api", "api.authentication", "api.configuration", "apiext.impl.authentication",
                "apiext.impl.configuration", "destinations", "destinations.configuration", "destinations.validation",
                "httpdestination.impl")) {
            packages.append(",com.sap.core.connectivity.").append(name).append(";version=0.1");
        }
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString());
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, packages.toString());
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        try {
            BundleContext context = framework.getBundleContext();
            // The first jar holds the local Activator, which registers the
            // ConnectivityConfiguration service that the last lookup reads.
            for (String location : Arrays.asList(jar("com.sap.core.connectivity.apiext.local.Activator"),
                    jar("org.osgi.util.function.Function"), jar("org.osgi.util.promise.Promise"),
                    jar("org.osgi.service.component.ComponentContext"), jar("org.apache.felix.scr.info.ScrInfo"),
                    "file:" + System.getProperty("bundle"))) {
                // Unlike installing everything first, each bundle starts right after it is
                // installed, so the list order is the start order.
                context.installBundle(location).start();
            }
            // Takes the factory straight from the registry; the test assumes the started bundles
            // have registered it by now.
            DestinationFactory factory = (DestinationFactory) context.getService(
                    context.getServiceReference(DestinationFactory.class));
            // The cast shows that an HTTP-type file yields a LocalHttpDestination whose URL is the
            // file's URL value.
            LocalHttpDestination backend = (LocalHttpDestination) factory.getDestination("backend");
            assertEquals("http://backend:8080/x", backend.getDestinationUrl());
            try {
                factory.getDestination("missing");
                fail("a missing destination must be reported");
            } catch (DestinationNotFoundException e) {
                // An unknown name raises DestinationNotFoundException with the name in its
                // message.
                assertEquals("Destination missing not found", e.getMessage());
            }
            ConnectivityConfiguration configuration = context.getService(
                    context.getServiceReference(ConnectivityConfiguration.class));
            // The configuration service answers an unknown name with null, not an exception.
            assertNull(configuration.getConfiguration("missing"));
        } finally {
            framework.stop();
            framework.waitForStop(10000);
        }
    }
}
