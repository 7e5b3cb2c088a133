/*
 * Starts an embedded OSGi framework with the extension bundle and its component runtime
 * dependencies, registers a lambda AuditLogServer, and waits for the
 * AuditLogMessageExtensionFactory service. Four supported extension types are each created, given
 * on-behalf-of data and logged, and the test checks the category the server got for each and the
 * Status attribute of the audit log MBean. It then expects refusal of an unsupported interface, an
 * AuditLogWriteException with an error Status when the server throws, and no further writes once
 * the server is unregistered.
 */
package com.sap.core.service.auditlog.extension.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sap.cloud.auditlog.common.AuditLogServer;
import com.sap.cloud.auditlog.exception.AuditLogWriteException;
import com.sap.cloud.auditlog.exception.NotSupportedMessageTypeException;
import com.sap.cloud.auditlog.extension.AuditLogMessageExtension;
import com.sap.cloud.auditlog.extension.AuditLogMessageExtensionFactory;
import com.sap.cloud.auditlog.extension.ConfigurationChangeAuditMessageExtension;
import com.sap.cloud.auditlog.extension.DataModificationAuditMessageExtension;
import com.sap.cloud.auditlog.extension.ReadAccessAuditMessageExtension;
import com.sap.cloud.auditlog.extension.SecurityEventAuditMessageExtension;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import javax.management.ObjectName;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.util.tracker.ServiceTracker;

public class AuditLogMessageExtensionFactoryIT {

    /**
     * Extends the base interface without being one of the supported types, so the factory has to
     * refuse it.
     */
    interface UnsupportedExtension extends AuditLogMessageExtension {
    }

    private static String jar(String className) throws Exception {
        return Class.forName(className).getProtectionDomain().getCodeSource().getLocation().toString();
    }

    @Test
    public void extensionsAreLoggedThroughTheBoundServer() throws Exception {
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString());
        // These packages come from the class path, so the test and the bundle share the same audit
        // log interfaces and exceptions.
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.slf4j;version=2.0.20,com.sap.cloud.auditlog,"
                + "com.sap.cloud.auditlog.common,com.sap.cloud.auditlog.exception,com.sap.cloud.auditlog.extension,"
                + "com.sap.core.service.auditlog.impl");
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
            for (Bundle bundle : bundles) {
                bundle.start();
            }
            List<String> categories = new ArrayList<>();
            // Records each write's category and throws when the account argument is null; the
            // hidden message below depends on that throw.
            AuditLogServer server = (version, category, metadata, action, object, custom, onBehalfOf, account) -> {
                if (account == null) {
                    throw new IllegalStateException("no account");
                }
                categories.add(category);
            };
            ServiceRegistration<AuditLogServer> registration = context.registerService(AuditLogServer.class, server, null);
            ServiceTracker<AuditLogMessageExtensionFactory, AuditLogMessageExtensionFactory> tracker =
                    new ServiceTracker<>(context, AuditLogMessageExtensionFactory.class, null);
            tracker.open();
            // Waits up to ten seconds for the component runtime to register the factory;
            // waitForService returns null on timeout.
            AuditLogMessageExtensionFactory factory = tracker.waitForService(10000);

            for (Class<? extends AuditLogMessageExtension> type : Arrays.asList(
                    ConfigurationChangeAuditMessageExtension.class, ReadAccessAuditMessageExtension.class,
                    SecurityEventAuditMessageExtension.class, DataModificationAuditMessageExtension.class)) {
                AuditLogMessageExtension message = factory.createAuditLogMessageExtension(type);
                // Visibility true with a non-null account lets each of these writes reach the
                // server.
                message.setOnBehalfOf(true, "127.0.0.1", "host", "user", "acc1", "app", "comp", "tenant");
                message.log();
            }
            // The categories follow the loop order: configuration change, read access, security
            // event, data modification.
            assertEquals(Arrays.asList("audit.configuration", "audit.data-access", "audit.security-events",
                    "audit.data-modification"), categories);
            ObjectName status = new ObjectName(AuditLogMessageExtensionFactoryImpl.AUDITLOG_MBEAN_NAME);
            // Status reads OK after writes that all succeeded.
            assertEquals("OK", ManagementFactory.getPlatformMBeanServer().getAttribute(status, "Status"));

            try {
                factory.createAuditLogMessageExtension(UnsupportedExtension.class);
                fail("an unsupported class must be refused");
            } catch (NotSupportedMessageTypeException expected) {
            }

            AuditLogMessageExtension hidden = factory.createAuditLogMessageExtension(ReadAccessAuditMessageExtension.class);
            // With visibility false the test expects the server to receive no account, so the
            // lambda throws.
            hidden.setOnBehalfOf(false, "127.0.0.1", "host", "user", "acc1", "app", "comp", "tenant");
            try {
                hidden.log();
                fail("the server's failure must be reported");
            } catch (AuditLogWriteException expected) {
            }
            // After the failure, Status holds ERROR, the server's exception message and a closing
            // semicolon.
            assertEquals("ERROR - no account;", ManagementFactory.getPlatformMBeanServer().getAttribute(status, "Status"));

            registration.unregister();
            // After unregistering, log still returns normally but reaches no server.
            factory.createAuditLogMessageExtension(ReadAccessAuditMessageExtension.class).log();
            // Four, because neither the failed hidden write nor the write after unregistering
            // added a category.
            assertEquals(4, categories.size());
        } finally {
            framework.stop();
            framework.waitForStop(10000);
        }
    }
}
