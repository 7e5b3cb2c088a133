/*
 * Checks how configuration switches change what the data source and resource deployers add to an
 * application module. config turns key/value pairs into a ConfigurationProvider under the deployer
 * prefix KEY. module builds an AppModule with one web module and optional resource references. ids
 * collects the ids of the resources added, in sorted order. Each deployer is called directly, or
 * through DynamicDeployerProxy, and its returned module is inspected.
 */
package com.sap.cloud.runtime.kotee.deployer;

import static org.junit.Assert.assertEquals;

import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.openejb.config.AppModule;
import org.apache.openejb.config.PersistenceModule;
import org.apache.openejb.config.WebModule;
import org.apache.openejb.config.sys.Resource;
import org.apache.openejb.jee.ResourceRef;
import org.apache.openejb.jee.WebApp;
import org.apache.openejb.jee.jpa.unit.Persistence;
import org.apache.openejb.jee.jpa.unit.PersistenceUnit;
import org.junit.Test;

public class DeployerSwitchesTest {

    private static final String KEY = "com.sap.cloud.runtime.kotee.deployer.";

    private static ConfigurationProvider config(String... keyValues) {
        Properties properties = new Properties();
        // Arguments are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException at
        // keyValues[i + 1].
        for (int i = 0; i < keyValues.length; i += 2) {
            properties.setProperty(KEY + keyValues[i], keyValues[i + 1]);
        }
        // Both lookup overloads answer from the same Properties, and the second falls back to the
        // default it is given.
        return new ConfigurationProvider() {
            @Override
            public String getConfiguration(String key) {
                return properties.getProperty(key);
            }

            @Override
            public String getConfiguration(String key, String defaultValue) {
                return properties.getProperty(key, defaultValue);
            }
        };
    }

    private static AppModule module(String id, ResourceRef... refs) {
        WebApp webApp = new WebApp();
        for (ResourceRef ref : refs) {
            webApp.getResourceRef().add(ref);
        }
        AppModule appModule = new AppModule(DeployerSwitchesTest.class.getClassLoader(), id);
        // The single web module uses the id as its name and its paths and shares the test's class
        // loader.
        appModule.getWebModules().add(new WebModule(webApp, id, DeployerSwitchesTest.class.getClassLoader(), id, id));
        return appModule;
    }

    private static Set<String> ids(AppModule appModule) {
        // A TreeSet sorts the ids, so toString gives a fixed order to compare against.
        Set<String> ids = new TreeSet<>();
        for (Resource resource : appModule.getResources()) {
            ids.add(resource.getId());
        }
        return ids;
    }

    @Test
    public void defaultDataSourcesAreRegisteredUnlessSwitchedOff() throws Exception {
        // With no switches, the two default data sources are added. "register_default_datasources"
        // set to "false" adds none.
        assertEquals("[jdbc/defaultManagedDataSource, jdbc/defaultUnmanagedDataSource]",
                ids(new DataSourceDeployer(config()).deploy(module("shop"))).toString());
        assertEquals("[]", ids(new DataSourceDeployer(config("register_default_datasources", "false")).deploy(module("shop"))).toString());
    }

    @Test
    public void unitsNamingOneDataSourceShareOneResource() throws Exception {
        Persistence persistence = new Persistence();
        persistence.getPersistenceUnit().add(new PersistenceUnit("a"));
        persistence.getPersistenceUnit().add(new PersistenceUnit("b"));
        for (PersistenceUnit unit : persistence.getPersistenceUnit()) {
            // Both units name the same JTA data source, and one resource results, with the id
            // jdbc/shop and JtaManaged "true".
            unit.setJtaDataSource("java:comp/env/jdbc/shop");
        }
        AppModule appModule = module("shop");
        appModule.getPersistenceModules().add(new PersistenceModule("shop/WEB-INF/classes", persistence));

        new DataSourceDeployer(config("register_default_datasources", "false")).deploy(appModule);

        assertEquals(1, appModule.getResources().size());
        assertEquals("[jdbc/shop]", ids(appModule).toString());
        assertEquals("true", appModule.getResources().iterator().next().getProperties().getProperty("JtaManaged"));
    }

    @Test
    public void resourceTypesFollowWhiteAndBlackLists() throws Exception {
        ResourceRef[] refs = { new ResourceRef("jms/cf", "javax.jms.ConnectionFactory"),
                new ResourceRef("jms/qcf", "javax.jms.QueueConnectionFactory"), new ResourceRef("mail/session", "javax.mail.Session") };

        // With no whitelist, no reference becomes a resource. The whitelist "javax.jms; javax.sql"
        // drops the mail session, and the blacklist "javax.jms.Queue" drops the
        // QueueConnectionFactory, leaving jms/cf.
        assertEquals("[]", ids(new ResourceDeployer(config()).deploy(module("shop", refs))).toString());
        assertEquals("[jms/cf]", ids(new ResourceDeployer(config("resource_whitelist", "javax.jms; javax.sql",
                "resource_blacklist", "javax.jms.Queue")).deploy(module("shop", refs))).toString());
    }

    @Test
    public void listedModulesAreSkipped() throws Exception {
        // Module names are separated by "; ". "shop" gets nothing, while "shop2" is not skipped
        // and receives both default data sources.
        ConfigurationProvider config = config("disable_for_modules", "other; shop");
        DynamicDeployerProxy proxy = new DynamicDeployerProxy(new DataSourceDeployer(config), config);

        assertEquals("[]", ids(proxy.deploy(module("shop"))).toString());
        assertEquals(2, ids(proxy.deploy(module("shop2"))).size());
    }
}
