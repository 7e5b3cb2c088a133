/*
 * Deploys the "shop" application from the test resources into an embedded TomEE that uses
 * EnhancedConfigurationFactory as its configurator. The CTS default data source switch is set as a
 * system property for the run. The test then looks up six data sources under
 * openejb/Resource/shop/ and opens a connection to each one. It checks that the persistence unit's
 * JTA data source is shop/jdbc/shop and that the web application reaches jdbc/orders under its own
 * env name. The container is stopped and the property cleared in finally.
 */
package com.sap.cloud.runtime.kotee.deployer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.stream.Stream;

import javax.naming.Context;
import javax.sql.DataSource;

import org.apache.openejb.assembler.classic.AppInfo;
import org.apache.openejb.assembler.classic.Assembler;
import org.apache.openejb.loader.SystemInstance;
import org.apache.openejb.spi.ContainerSystem;
import org.apache.tomee.embedded.Configuration;
import org.apache.tomee.embedded.Container;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TomEEDeployTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void webAppGetsDefaultDeclaredAndCtsDataSources() throws Exception {
        File apps = tmp.newFolder("apps");
        // The resource folder is copied out first; afterwards apps names the application folder
        // itself, which deployments.xml points to.
        copy(Paths.get(getClass().getResource("/shop").toURI()), apps.toPath().resolve("shop"));
        apps = new File(apps, "shop");

        Configuration configuration = new Configuration();
        configuration.randomHttpPort();
        // A port that was free when it was checked; the socket is closed before TomEE binds it.
        configuration.setStopPort(freePort());
        configuration.setDir(tmp.newFolder("tomee").getAbsolutePath());
        configuration.property("openejb.configurator", EnhancedConfigurationFactory.class.getName());
        configuration.property("securityService", "new://SecurityService?provider=org.apache.openejb:PseudoSecurityService");
        // Set before the container starts, and cleared in finally so later tests do not see it.
        System.setProperty("com.sap.cloud.runtime.kotee.deployer.register_default_cts_datasources", "true");
        Container container = new Container();
        container.setup(configuration);
        // Written after setup has created the base folder and before start, so the application is
        // deployed at startup.
        Files.write(new File(container.getBase(), "conf/deployments.xml").toPath(),
                ("<additional-deployments><deployments file=\"" + apps.getAbsolutePath() + "\"/></additional-deployments>").getBytes());
        container.start();
        try {
            ContainerSystem containerSystem = SystemInstance.get().getComponent(ContainerSystem.class);
            Context jndi = containerSystem.getJNDIContext();
            for (String id : new String[] { "jdbc/orders", "jdbc/shop", "jdbc/defaultManagedDataSource", "jdbc/defaultUnmanagedDataSource",
                    "jdbc/DB1", "jdbc/DB_no_tx" }) {
                assertConnects(jndi.lookup("openejb/Resource/shop/" + id));
            }
            // The first deployed application is used, which is "shop" here.
            AppInfo app = SystemInstance.get().getComponent(Assembler.class).getDeployedApplications().iterator().next();
            assertEquals("shop/jdbc/shop", app.persistenceUnits.get(0).jtaDataSource);
            // the web application's own name for the declared one
            assertConnects(containerSystem.getAppContext("shop").getWebContexts().get(0).getJndiEnc().lookup("env/jdbc/orders"));
        } finally {
            container.stop();
            System.clearProperty("com.sap.cloud.runtime.kotee.deployer.register_default_cts_datasources");
        }
    }

    private static void assertConnects(Object dataSource) throws Exception {
        // try-with-resources closes each connection; a non-null URL shows the data source really
        // connected.
        try (Connection connection = ((DataSource) dataSource).getConnection()) {
            assertNotNull(connection.getMetaData().getURL());
        }
    }

    private static int freePort() throws Exception {
        // Port 0 binds any free port, and the socket closes when the method returns.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Files.walk lists a folder before its contents, so each directory is created before its
     * files. The root maps to the target itself. Resolving the relative path as a String lets the
     * source and target lie on different file systems.
     */
    private static void copy(Path from, Path to) throws Exception {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Files.copy(path, to.resolve(from.relativize(path).toString()));
            }
        }
    }
}
