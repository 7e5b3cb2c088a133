/*
 * Drives DatasourcePrecreationDeployer against a bare StandardContext that is never started, and
 * checks the resources it adds to the application module and to the context's naming resources.
 * Each test gets a fresh context. The register.default.datasources switch is cleared after each
 * test, so a "false" set by one test cannot reach the next.
 */
package com.sap.core.services.accessor.openejb.deployer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.apache.catalina.core.StandardContext;
import org.apache.catalina.deploy.ContextResource;
import org.apache.openejb.config.AppModule;
import org.apache.openejb.config.WebModule;
import org.apache.openejb.config.sys.Resource;
import org.apache.openejb.jee.ResourceRef;
import org.apache.openejb.jee.WebApp;
import org.junit.After;
import org.junit.Test;

public class DatasourcePrecreationDeployerTest {

    private final StandardContext context = new StandardContext();

    @After
    public void clearSwitch() {
        // Without this, the "false" set in switchedOffDeployerAddsNothing would stay in the JVM's
        // system properties for the tests that run after it.
        System.clearProperty("register.default.datasources");
    }

    @Test
    public void declaredDataSourcesAndConnectionFactoriesExistInContextAndModule() throws Exception {
        // The example module declares three resource refs and a persistence unit on jdbc/shop. The
        // mail session gets no resource and the java:comp/env/ prefix is dropped. Two default data
        // sources are added, and each id is prefixed with the module id "shop/".
        AppModule appModule = DatasourcePrecreationExample.deploy(context);

        // Sorted, so the string comparison below does not depend on the order in which resources
        // were added.
        Set<String> ids = new TreeSet<>();
        for (Resource resource : appModule.getResources()) {
            ids.add(resource.getId());
            assertEquals("com.sap.tomcat:ProvidedByTomcat", resource.getProvider());
            // Identity, not equality: the very context handed to the deployer must be stored.
            assertTrue(resource.getProperties().get("standardContext") == context);
        }
        assertEquals("[shop/jdbc/defaultManagedDataSource, shop/jdbc/defaultUnmanagedDataSource, shop/jdbc/orders, shop/jdbc/shop, shop/jms/cf]",
                ids.toString());
        for (String name : new String[] { "jdbc/orders", "jms/cf", "jdbc/shop", "jdbc/defaultManagedDataSource", "jdbc/defaultUnmanagedDataSource" }) {
            ContextResource resource = context.getNamingResources().findResource(name);
            assertNotNull(name, resource);
            // Each of the five names must also be bound in the context's naming resources with
            // this factory.
            assertEquals("com.sap.core.services.accessor.tomcat.support.DelegatingObjectFactory", resource.getProperty("factory"));
        }
        // The persistence unit's JTA data source is rewritten to the module-qualified id.
        assertEquals("shop/jdbc/shop", appModule.getPersistenceModules().get(0).getPersistence().getPersistenceUnit().get(0).getJtaDataSource());
    }

    @Test
    public void defaultDataSourceNamedByAResourceRefIsCreatedOnce() throws Exception {
        ClassLoader loader = getClass().getClassLoader();
        WebApp webApp = new WebApp();
        webApp.getResourceRef().add(new ResourceRef("jdbc/defaultUnmanagedDataSource", "javax.sql.DataSource"));
        AppModule appModule = new AppModule(loader, "shop");
        appModule.getWebModules().add(new WebModule(webApp, "shop", loader, "shop", "shop"));
        DatasourcePrecreationDeployer deployer = new DatasourcePrecreationDeployer();
        deployer.setStandardContext(context);

        int count = 0;
        for (Resource resource : deployer.deploy(appModule).getResources()) {
            count += "shop/jdbc/defaultUnmanagedDataSource".equals(resource.getId()) ? 1 : 0;
        }
        assertEquals(1, count);
    }

    @Test
    public void switchedOffDeployerAddsNothing() throws Exception {
        // Set before the example creates and runs the deployer; with it, neither the module nor
        // the context receives anything.
        System.setProperty("register.default.datasources", "false");
        assertEquals(0, DatasourcePrecreationExample.deploy(context).getResources().size());
        assertEquals(0, context.getNamingResources().findResources().length);
    }
}
