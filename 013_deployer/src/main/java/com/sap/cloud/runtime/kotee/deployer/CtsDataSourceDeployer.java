/*
 * Deploy step that adds two default DataSource resource definitions to the application module it
 * is given: "jdbc/DB1", which is JTA-managed, and "jdbc/DB_no_tx", which is non-transactional,
 * both created lazily. The first createDataSource overload turns a creation strategy and a
 * DataSource type into a small Properties map. The second overload copies that map into a new
 * Resource and adds a fixed factory, the module id, connection defaults, a JNDI name and a
 * Reference. It then appends the Resource to the module's resource list. Any failure is rethrown
 * as an OpenEJBException that names the module id.
 */
package com.sap.cloud.runtime.kotee.deployer;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

import org.apache.openejb.OpenEJBException;
import org.apache.openejb.config.AppModule;
import org.apache.openejb.config.sys.Resource;

final class CtsDataSourceDeployer extends AbstractKoteeDeployer {

	private static final Logger logger = Logger.getLogger(ResourceDeployer.class.getName());
	
	/**
	 * These ids serve as resource ids and are also parsed into the JNDI names of the two
	 * resources.
	 */
	private static final String JDBC_DEFAULT_MANAGED_CTS_DATA_SOURCE = "jdbc/DB1";
	private static final String JDBC_DEFAULT_UNMANAGED_CTS_DATA_SOURCE = "jdbc/DB_no_tx";

	private static final String PROPERTY_JTA_MANAGED = "JtaManaged";
	private static final String PROPERTY_TRANSACTION_TYPE = "transactionType";
	private static final String TRANSACTION_TYPE_NON_TRANSACTIONAL = "non-transactional";

	/**
	 * Used both as the resource type and as the class name of the javax.naming.Reference.
	 */
	private static final String TYPE_DATASOURCE_FULL = "javax.sql.DataSource";

	private static final String PROPERTY_MAX_WAIT_TIME = "MaxWaitTime";
	private static final String DEFAULT_MAX_WAIT_TIME = "10000";
	private static final String PROPERTY_DS_USERNAME = "UserName";
	private static final String DEFAULT_DS_USERNAME = "cts1";
	private static final String PROPERTY_DS_PASSWORD = "Password";
	private static final String DEFAULT_DS_PASSWORD = "cts1";

	private static final String PROPERTY_JDBC_DRIVER = "JdbcDriver";
	private static final String DEFAULT_JDBC_DRIVER = "org.apache.derby.jdbc.ClientDriver";
	private static final String PROPERTY_JDBC_URL = "JdbcUrl";
	private static final String DEFAULT_JDBC_URL = "jdbc:derby://localhost:1527/derbyDB";

	@Override
	public AppModule deploy(AppModule appModule) throws OpenEJBException {

		// The catch block also wraps InvalidNameException and the IllegalArgumentException thrown
		// for an unexpected strategy or type.
		try {
			createDefaultCtsDataSources(appModule);

			return appModule;

		} catch (Exception ex) {

			throw new OpenEJBException("Failed to perform DataSource configuration for AppModule '" + appModule.getModuleId() + "':", ex);
		}
	}

	private void createDefaultCtsDataSources(AppModule appModule) throws InvalidNameException {

		createDataSource(appModule, JDBC_DEFAULT_MANAGED_CTS_DATA_SOURCE, CreationStrategy.LAZY, DataSourceType.JTA);
		createDataSource(appModule, JDBC_DEFAULT_UNMANAGED_CTS_DATA_SOURCE, CreationStrategy.LAZY, DataSourceType.NON_JTA);
	}

	private void createDataSource(AppModule appModule, String resourceId, CreationStrategy creationStrategy,
			DataSourceType type) throws InvalidNameException {

		Properties properties = new Properties();

		// A null strategy matches neither branch and ends up in the IllegalArgumentException.
		if (CreationStrategy.EAGER.equals(creationStrategy)) {
			properties.setProperty(PROPERTY_LAZY, Boolean.FALSE.toString());

		} else if (CreationStrategy.LAZY.equals(creationStrategy)) {
			properties.setProperty(PROPERTY_LAZY, Boolean.TRUE.toString());

		} else {
			throw new IllegalArgumentException("Unexpected creation strategy: " + creationStrategy);
		}

		// A null type, or any value other than JTA or NON_JTA, is rejected.
		if (DataSourceType.JTA.equals(type)) {
			properties.setProperty(PROPERTY_JTA_MANAGED, Boolean.TRUE.toString());

		} else if (DataSourceType.NON_JTA.equals(type)) {
			properties.setProperty(PROPERTY_JTA_MANAGED, Boolean.FALSE.toString());
			properties.setProperty(PROPERTY_TRANSACTION_TYPE, TRANSACTION_TYPE_NON_TRANSACTIONAL);

		} else {
			throw new IllegalArgumentException("Unexpected DataSource type: " + type);
		}

		createDataSource(appModule, resourceId, properties);

	}

	private void createDataSource(AppModule appModule, String resourceId,
			Properties config) throws InvalidNameException {

		Resource resource = new Resource(resourceId);
		resource.setType(TYPE_DATASOURCE_FULL);
		resource.setProvider("com.sap.cloud.runtime.kotee.deployer:KoteeDataSourceProvider");

		// Initialize configuration and set additional properties.
		Properties properties = resource.getProperties();
		// The config entries go in first, so the fixed settings below overwrite any config entries
		// with the same key, e.g. a JdbcUrl in config would be replaced by the default.
		properties.putAll(config);
		properties.setProperty(PROPERTY_FACTORY, DEFAULT_OBJECT_FACTORY);
		properties.setProperty(PROPERTY_APP_NAME, appModule.getModuleId());

		properties.setProperty(PROPERTY_MAX_WAIT_TIME, DEFAULT_MAX_WAIT_TIME);
		properties.setProperty(PROPERTY_DS_USERNAME, DEFAULT_DS_USERNAME);
		properties.setProperty(PROPERTY_DS_PASSWORD, DEFAULT_DS_PASSWORD);
		properties.setProperty(PROPERTY_JDBC_DRIVER, DEFAULT_JDBC_DRIVER);
		properties.setProperty(PROPERTY_JDBC_URL, DEFAULT_JDBC_URL);

		// CompositeName splits the id on "/", so "jdbc/DB1" has two components; a malformed id
		// throws InvalidNameException.
		Name name = new CompositeName(resourceId);
		// put rather than setProperty is needed because the value is a Name, not a String;
		// getProperty returns null for such entries.
		properties.put(PROPERTY_NAME, name);

		Reference reference = new Reference(TYPE_DATASOURCE_FULL);
		properties.put(PROPERTY_REFERENCE, reference);

		// Only the keys from config become reference addresses, not the fixed defaults added
		// above, e.g. NON_JTA yields three addresses (LAZY, JtaManaged, transactionType) and JTA
		// yields two.
		for (Object key : config.keySet()) {

			if (!(key instanceof String)) {
				logger.log(Level.SEVERE, "The property key '" + key + "' is not a java.lang.String, but a '" + key.getClass() + "'");
				continue;
			}

			String propertyKey = (String) key;
			addProperty(reference, propertyKey, config.getProperty(propertyKey));
		}

		// The guard avoids building the message string unless FINE logging is enabled.
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "Adding " + TYPE_DATASOURCE_FULL + " resource definition '" + resourceId + "' to module '" + appModule.getModuleId() + "' with configuration '" + config + "'");
		}

		// The resource is appended to the module's list, and deploy returns that same module
		// instance.
		appModule.getResources().add(resource);
	}

	/**
	 * Each key and value becomes a StringRefAddr, and the Reference keeps its addresses in the
	 * order they were added.
	 */
	private void addProperty(Reference reference, String key, String value) {
		RefAddr property = new StringRefAddr(key, value);
		reference.add(property);
	}
}
