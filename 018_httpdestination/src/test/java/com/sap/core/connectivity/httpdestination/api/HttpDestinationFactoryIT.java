/*
 * Runs HttpDestinationFactory.getHttpClient end to end inside an embedded OSGi framework. A JDK
 * HttpServer answers 204 only when the Authorization header equals one exact Basic value, and
 * otherwise answers 401 with a challenge. A destination file pointing at that server is written
 * under a temporary installation folder named by a system property. The bundle under test starts
 * together with the OSGi function, promise, component and SCR bundles, a
 * LocalHttpDestinationService is registered, and the factory is called through the bundle's own
 * class loader.
 */
package com.sap.core.connectivity.httpdestination.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sap.core.connectivity.httpdestination.common.HttpDestinationService;
import com.sap.core.connectivity.httpdestination.impl.LocalHttpDestinationService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public class HttpDestinationFactoryIT {

    private static String jar(String className) throws Exception {
        // Gives the location a class was loaded from, so that artifact can be installed as a
        // bundle.
        return Class.forName(className).getProtectionDomain().getCodeSource().getLocation().toString();
    }

    @Test
    public void clientOfALocalDestinationSendsItsCredentials() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            boolean authorized = "Basic dTpw".equals(exchange.getRequestHeaders().getFirst("Authorization"));
            if (!authorized) {
                // The challenge on 401 is what a client using non-preemptive Basic authentication
                // waits for before it sends credentials.
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"local\"");
            }
            // -1 tells the server that the response has no body.
            exchange.sendResponseHeaders(authorized ? 204 : 401, -1);
            exchange.close();
        });
        server.start();
        File home = Files.createTempDirectory("server").toFile();
        // The destination file sits at this path below the installation folder set just after.
        File destinations = new File(home, "config_master/service.destinations/destinations");
        destinations.mkdirs();
        String url = "http://localhost:" + server.getAddress().getPort() + "/x";
        Files.write(new File(destinations, "backend").toPath(), Arrays.asList("URL=" + url,
                "Authentication=BasicAuthentication", "User=u", "Password=p"));
        // Points the runtime installation folder at the temporary directory so the backend file
        // written above is found.
        System.setProperty("path.to.runtime.installation.folder", home.getPath());

        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString());
        // These packages are exported from the class path, so the bundle and the test share one
        // copy of HttpClient and the service interface; otherwise the cast to HttpClient would
        // fail across class loaders.
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.apache.http.client;version=4.5.14,"
                + "com.sap.security.destinations,com.sap.core.connectivity.api,com.sap.core.connectivity.api.http,"
                + "com.sap.core.connectivity.httpdestination.common");
        // Uses the first FrameworkFactory that ServiceLoader finds on the class path.
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        try {
            BundleContext context = framework.getBundleContext();
            List<Bundle> bundles = new ArrayList<>();
            for (String location : Arrays.asList(jar("org.osgi.util.function.Function"),
                    jar("org.osgi.util.promise.Promise"), jar("org.osgi.service.component.ComponentContext"),
                    jar("org.apache.felix.scr.info.ScrInfo"), "file:" + System.getProperty("bundle"))) {
                bundles.add(context.installBundle(location));
            }
            // Every bundle is installed before any starts, so their dependencies on one another
            // can resolve.
            for (Bundle bundle : bundles) {
                bundle.start();
            }
            context.registerService(HttpDestinationService.class, new LocalHttpDestinationService(), null);
            // Index 4 is the bundle under test, last in the install list; loading the factory
            // class through it gives the copy the framework wired.
            Method getHttpClient = bundles.get(4).loadClass(HttpDestinationFactory.class.getName())
                    .getMethod("getHttpClient", String.class);

            HttpClient client = (HttpClient) getHttpClient.invoke(null, "backend");
            HttpResponse response = client.execute(new HttpGet(url));
            assertEquals(204, response.getStatusLine().getStatusCode());

            try {
                getHttpClient.invoke(null, "missing");
                fail("a missing destination must be reported");
            } catch (InvocationTargetException e) {
                // Reflection wraps the thrown exception in InvocationTargetException; its cause is
                // the HttpDestinationException, whose own cause carries the not-found message.
                assertEquals("HttpDestinationException", e.getCause().getClass().getSimpleName());
                assertEquals("Destination missing not found", e.getCause().getCause().getMessage());
            }
        } finally {
            framework.stop();
            // Waits up to ten seconds for the framework to finish stopping before the HTTP server
            // is stopped.
            framework.waitForStop(10000);
            server.stop(0);
        }
    }
}
