package com.sap.core.services.accessor.jotm.cleaner;

import java.nio.file.Files;
import java.rmi.NoSuchObjectException;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import javax.rmi.PortableRemoteObject;

import org.junit.Test;
import org.objectweb.jotm.Current;
import org.objectweb.jotm.TransactionFactoryImpl;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public class ActivatorIT {

    @Test(expected = NoSuchObjectException.class)
    public void stoppingTheBundleUnexportsTheTransactionFactory() throws Exception {
        TransactionFactoryImpl factory = new TransactionFactoryImpl();
        new Current(factory);
        PortableRemoteObject.toStub(factory);

        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString());
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA,
                "org.slf4j;version=2.0.20,org.objectweb.jotm,javax.rmi,javax.rmi.CORBA,org.omg.CORBA");
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        try {
            Bundle bundle = framework.getBundleContext().installBundle("file:" + System.getProperty("bundle"));
            bundle.start();
            bundle.stop();
        } finally {
            framework.stop();
            framework.waitForStop(10000);
        }
        PortableRemoteObject.toStub(factory);
    }
}
