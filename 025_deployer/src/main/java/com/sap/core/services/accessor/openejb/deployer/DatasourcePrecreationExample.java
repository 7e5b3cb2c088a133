package com.sap.core.services.accessor.openejb.deployer;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.naming.Context;
import javax.sql.DataSource;

import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;
import org.apache.openejb.OpenEJBException;
import org.apache.openejb.config.AppModule;
import org.apache.openejb.config.PersistenceModule;
import org.apache.openejb.config.WebModule;
import org.apache.openejb.config.sys.Resource;
import org.apache.openejb.jee.ResourceRef;
import org.apache.openejb.jee.WebApp;
import org.apache.openejb.jee.jpa.unit.Persistence;
import org.apache.openejb.jee.jpa.unit.PersistenceUnit;

/**
 * Does the host's part (Virgo's OpenEJB integration) for one application "shop": a Catalina context with naming, the
 * application's module, {@code setStandardContext(context)}, {@code deploy(appModule)}; then looks the data sources up
 * in the context's naming and runs one SQL statement.
 */
public final class DatasourcePrecreationExample {

    /** The application's module (three resource refs, a persistence unit), handed to the deployer with its context. */
    public static AppModule deploy(StandardContext context) throws OpenEJBException {
        // One loader serves both the application and its web module.
        ClassLoader loader = DatasourcePrecreationExample.class.getClassLoader();
        WebApp webApp = new WebApp();
        // This name carries the java:comp/env prefix and the others do not. The test expects the
        // id shop/jdbc/orders, so the prefix ends up dropped.
        webApp.getResourceRef().add(new ResourceRef("java:comp/env/jdbc/orders", "javax.sql.DataSource"));
        webApp.getResourceRef().add(new ResourceRef("jms/cf", "javax.jms.ConnectionFactory"));
        // The mail session is declared, but the test's expected ids show no resource is made for
        // it.
        webApp.getResourceRef().add(new ResourceRef("mail/session", "javax.mail.Session"));
        AppModule appModule = new AppModule(loader, "shop");
        appModule.getWebModules().add(new WebModule(webApp, "shop", loader, "shop", "shop"));
        Persistence persistence = new Persistence();
        PersistenceUnit unit = new PersistenceUnit("shop");
        // After deploy the test expects this to read shop/jdbc/shop, prefixed with the application
        // name.
        unit.setJtaDataSource("jdbc/shop");
        persistence.getPersistenceUnit().add(unit);
        appModule.getPersistenceModules().add(new PersistenceModule("shop/WEB-INF/classes", persistence));

        DatasourcePrecreationDeployer deployer = new DatasourcePrecreationDeployer();
        // The context must be set before deploy, because every resource made carries it as its
        // standardContext property.
        deployer.setStandardContext(context);
        return deployer.deploy(appModule);
    }

    public static void main(String[] args) throws Exception {
        File base = Files.createTempDirectory("tomcat").toFile();
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(base.getPath());
        tomcat.enableNaming();
        StandardContext context = (StandardContext) tomcat.addContext("/shop", base.getPath());
        tomcat.getServer().start(); // no connector: nothing listens; the JVM ends with main (Tomcat 7 fails to stop on Java 17)
        AppModule appModule = deploy(context);
        // Names looked up here are relative to the context's java:comp/env.
        Context naming = context.getNamingContextListener().getEnvContext();
        for (Resource resource : appModule.getResources()) {
            // Only data sources are looked up, under their jndiName property. Connection factories
            // are skipped.
            if (DataSource.class.getName().equals(resource.getType())) {
                System.out.println(resource.getId() + ": " + naming.lookup(resource.getProperties().getProperty("jndiName")));
            }
        }
        try (Connection connection = ((DataSource) naming.lookup("jdbc/orders")).getConnection();
                Statement statement = connection.createStatement();
                ResultSet result = statement.executeQuery("SELECT DATABASE()")) {
            // SELECT DATABASE() yields one row, so one next() is enough.
            result.next();
            System.out.println("jdbc/orders: SELECT DATABASE() = " + result.getString(1));
        }
    }
}
