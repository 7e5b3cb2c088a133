/*
 * Installs the bundle whose file path comes from the bundle system property into a fresh OSGi
 * framework, then starts it. While the bundle is active, exactly one service under
 * com.sap.ecm.api.EcmService with the matching reference.type property must exist, with an object
 * whose class name is EcmServiceImpl. After the bundle stops, no such service is left.
 */
package com.sap.ecm.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public class EcmActivatorIT {

    @Test
    public void bundleRegistersEcmServiceWhileActive() throws Exception {
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString());
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        try {
            BundleContext context = framework.getBundleContext();
            Bundle bundle = context.installBundle("file:" + System.getProperty("bundle"));
            bundle.start();
            ServiceReference<?>[] references = context.getAllServiceReferences("com.sap.ecm.api.EcmService",
                    "(reference.type=com.sap.ecm.api.EcmService)");
            assertEquals(1, references.length);
            assertEquals(EcmServiceImpl.class.getName(), context.getService(references[0]).getClass().getName());
            bundle.stop();
            // getAllServiceReferences returns null, not an empty array, when nothing matches.
            assertNull(context.getAllServiceReferences("com.sap.ecm.api.EcmService", null));
        } finally {
            // The framework stops even when an assertion fails, with a wait of up to ten seconds.
            framework.stop();
            framework.waitForStop(10000);
        }
    }
}
