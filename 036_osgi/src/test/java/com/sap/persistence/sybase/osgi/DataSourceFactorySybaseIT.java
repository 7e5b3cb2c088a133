/*
 * Starts an OSGi framework, installs the driver bundle from the bundle system property and finds
 * its DataSourceFactory by driver version. It checks that a data source built from URL, user and
 * password connects and queries, and that the same properties with another password are refused
 * with an SQLException.
 */
package com.sap.persistence.sybase.osgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.jdbc.DataSourceFactory;

public class DataSourceFactorySybaseIT {

    @Test
    public void registeredFactoryGivesWorkingDataSourceWithItsCredentials() throws Exception {
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString());
        // The system bundle exports the JDBC service API, the logging API and the driver packages
        // from the test class path, so the installed bundle can import them.
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.osgi.service.jdbc;version=1.0.0,"
                + "org.slf4j;version=2.0.20,com.sybase.jdbcx,com.sybase.jdbc4.jdbc,com.sybase.jdbc4.utils");
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        try {
            BundleContext context = framework.getBundleContext();
            context.installBundle("file:" + System.getProperty("bundle")).start();
            ServiceReference<?>[] refs = context.getServiceReferences(DataSourceFactory.class.getName(),
                    "(osgi.jdbc.driver.version=16.0.3.610.29418)");
            DataSourceFactory factory = (DataSourceFactory) context.getService(refs[0]);

            Properties props = new Properties();
            props.put(DataSourceFactory.JDBC_URL, "jdbc:sybase:Tds:localhost:5000/SYBTEST?CHARSET=utf8");
            props.put(DataSourceFactory.JDBC_USER, "sa");
            props.put(DataSourceFactory.JDBC_PASSWORD, "secret");
            try (Connection connection = factory.createDataSource(props).getConnection();
                    ResultSet result = connection.createStatement().executeQuery("SELECT 6 * 7")) {
                result.next();
                assertEquals(42, result.getInt(1));
            }

            // Only the password changes, so a refusal here comes from the credentials and not from
            // the URL or user.
            props.put(DataSourceFactory.JDBC_PASSWORD, "wrong");
            // The expected SQLException is the pass condition; a connection that opens reaches
            // fail instead.
            try {
                factory.createDataSource(props).getConnection();
                fail("a wrong password must be refused");
            } catch (SQLException expected) {
            }
        } finally {
            framework.stop();
            framework.waitForStop(10000);
        }
    }
}
