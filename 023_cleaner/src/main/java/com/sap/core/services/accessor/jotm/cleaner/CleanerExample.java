package com.sap.core.services.accessor.jotm.cleaner;

import java.nio.file.Files;
import java.rmi.NoSuchObjectException;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import javax.rmi.PortableRemoteObject;

import org.objectweb.jotm.Current;
import org.objectweb.jotm.TransactionFactoryImpl;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Does the host's part for 023 (the bundle jar is the argument): JOTM's transaction factory exported through the ORB
 * (what JOTM does without its carol naming), an OSGi framework, the bundle started then stopped; then shows the
 * factory unexported.
 */
public final class CleanerExample {

    /** Returns JOTM's transaction factory after the bundle was started and stopped. */
    public static TransactionFactoryImpl run(String bundleJar) throws Exception {
        // The factory is built here, outside the bundle, so what the bundle's stop does to it can
        // be checked on the returned object.
        TransactionFactoryImpl factory = new TransactionFactoryImpl();
        // The new Current is not kept; only the constructor's effect on the factory is wanted.
        new Current(factory);
        // toStub succeeds only while the factory is exported, so this line shows the state before
        // the bundle runs.
        System.out.println("transaction factory exported: " + PortableRemoteObject.toStub(factory).getClass().getName());

        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString());
        // The bundle resolves these packages against the host's class path, so it works on the
        // same JOTM classes that hold this factory.
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA,
                "org.slf4j;version=2.0.20,org.objectweb.jotm,javax.rmi,javax.rmi.CORBA,org.omg.CORBA");
        // Takes the first FrameworkFactory on the class path and fails with NoSuchElementException
        // if there is none.
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        try {
            Bundle bundle = framework.getBundleContext().installBundle("file:" + bundleJar);
            bundle.start();
            bundle.stop();
        } finally {
            // Stops the framework even when installing or starting the bundle throws, and waits at
            // most 10 seconds.
            framework.stop();
            framework.waitForStop(10000);
        }
        return factory;
    }

    public static void main(String[] args) throws Exception {
        TransactionFactoryImpl factory = run(args[0]);
        try {
            // A NoSuchObjectException here is the expected outcome. A stub coming back means the
            // factory is still exported.
            PortableRemoteObject.toStub(factory);
        } catch (NoSuchObjectException e) {
            System.out.println("transaction factory unexported: " + e.getMessage());
            return;
        }
        throw new IllegalStateException("transaction factory still exported");
    }
}
