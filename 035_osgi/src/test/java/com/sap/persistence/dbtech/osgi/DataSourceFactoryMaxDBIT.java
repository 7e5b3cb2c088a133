/*
 * Boots an OSGi framework from the FrameworkFactory found on the class path and installs the
 * driver bundle named by the system property bundle. It then checks that the DataSourceFactory the
 * bundle registers yields a connection that runs a query on localhost, and that stopping the
 * bundle withdraws the service.
 */
package com.sap.persistence.dbtech.osgi;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

import javax.sql.DataSource;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.jdbc.DataSourceFactory;

public class DataSourceFactoryMaxDBIT {

    @Test
    public void registeredFactoryGivesWorkingDataSource() throws Exception {
        Map<String, String> config = new HashMap<>();
        // A new temporary storage folder keeps bundles cached by earlier runs out of this
        // framework.
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString());
        // The system bundle exports these packages from the test class path, so the driver bundle
        // can import the JDBC service API, logging and driver packages without further bundles.
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.osgi.service.jdbc;version=1.0.0,"
                + "org.apache.log4j;version=1.2.17,com.sap.dbtech.jdbc,com.sap.dbtech.jdbcext");
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        try {
            BundleContext context = framework.getBundleContext();
            Bundle bundle = context.installBundle("file:" + System.getProperty("bundle"));
            bundle.start();
            // getServiceReferences returns null when no service matches the filter, so a bundle
            // that registers nothing fails here on refs[0].
            ServiceReference<?>[] refs = context.getServiceReferences(DataSourceFactory.class.getName(),
                    "(osgi.jdbc.driver.name=MaxDB)");
            DataSourceFactory factory = (DataSourceFactory) context.getService(refs[0]);

            Properties props = new Properties();
            props.put(DataSourceFactory.JDBC_URL, "jdbc:sapdb://localhost/MAXDBTEST");
            props.put(DataSourceFactory.JDBC_USER, "sa");
            props.put(DataSourceFactory.JDBC_PASSWORD, "secret");
            DataSource dataSource = factory.createDataSource(props);
            try (Connection connection = dataSource.getConnection();
                    ResultSet result = connection.createStatement().executeQuery("SELECT 6 * 7")) {
                result.next();
                assertEquals(42, result.getInt(1));
            }

            bundle.stop();
            // Stopping the bundle unregisters its services, and with none left
            // getServiceReferences answers null rather than an empty array.
            assertEquals(null, context.getServiceReferences(DataSourceFactory.class.getName(), null));
        } finally {
            framework.stop();
            framework.waitForStop(10000);
        }
    }
}
