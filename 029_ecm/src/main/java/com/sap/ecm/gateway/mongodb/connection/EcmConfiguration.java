/*
 * Builds the backend's MongoDB settings and owns the backend connections' shutdown. init loads the
 * web application's settings and then takes each listed key first from a JVM system property, then
 * from the raw configuration held here, before writing the merged dictionary back through
 * SystemDao. update later receives new raw configurations and merges them into the same
 * dictionary, but it skips every key that a system property supplied during init. As a result,
 * init must run first: until it does, no key is recorded as overruled and nothing is defaulted.
 */
package com.sap.ecm.gateway.mongodb.connection;

import com.sap.ecm.gateway.cmis.services.MongoService;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.mongo.repository.EcmConfigurationData;
import com.sap.ecm.gateway.mongo.repository.SystemDao;

import java.io.IOException;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.apache.log4j.Logger;

public class EcmConfiguration {

	private static final String DEFAULT_SERVER = "localhost:27017";

	private static final Logger LOG = Logger.getLogger(EcmConfiguration.class);

	/**
	 * Only values of these keys are logged, so server, user and password values read from either
	 * source never appear in the log.
	 */
	private static final HashSet<String> allowedPropsToLog;
	static {
		allowedPropsToLog = new HashSet<String>();
		allowedPropsToLog.add("ECM_TMP_PATH");
		allowedPropsToLog.add("ECM_CONTENT_PATH");
		allowedPropsToLog.add("ECM_MAX_FILE_SIZE_IN_MEMORY_BYTES");
		allowedPropsToLog.add("ECM_ADMIN_USERS");
		allowedPropsToLog.add("REPOS_PER_ACCOUNT");
		allowedPropsToLog.add("DATA_PER_ACCOUNT");
		allowedPropsToLog.add("ECM_STAT_CACHE_REFRESH_TIME");
		allowedPropsToLog.add("ECM_RUNS_IN_TEST_MODE");
		allowedPropsToLog.add("ECM_USE_SLF4J");
		allowedPropsToLog.add("ECM_ALLOW_TEST_CALLS");
	}

	/**
	 * Filled only by getPropertyFromSystem, that is, during init. update reads it, so a key set by
	 * a system property keeps that value across every later configuration update.
	 */
	private Set<String> systemPropertyOverrulesConfig = new HashSet<String>();

	/**
	 * Starts as an empty dictionary, so an init that runs before any update finds nothing here and
	 * only system properties or the existing values apply. update replaces it, including with
	 * null.
	 */
	private Dictionary<String, String> currentRawConfiguration = getDefaultConfiguration();

	/**
	 * Starts from the web application's settings (EcmConfigurationData), so every system property
	 * those read (e.g. the multi-DC zones) reaches the backend. Precedence per property read here:
	 * system property, then current raw configuration; absent in both keeps the web application's
	 * value, if any.
	 */
	public void init() throws IOException {
		EcmConfigurationData.init();
		// The shared configuration must be a Hashtable, or this cast throws ClassCastException.
		Hashtable<String, String> config = (Hashtable<String, String>) SystemDao.getConfig();
		setServerToDefaultIfNotFromSystemOrConfig(config);
		setPropertyFromSystemOrConfig("ECM_MONGODB_USER", config);
		setPropertyFromSystemOrConfig("ECM_MONGODB_PWD", config);
		setPropertyFromSystemOrConfig("ECM_TMP_PATH", config);
		setPropertyFromSystemOrConfig("ECM_CONTENT_PATH", config);
		setPropertyFromSystemOrConfig("ECM_MAX_FILE_SIZE_IN_MEMORY_BYTES",
				config);
		setPropertyFromSystemOrConfig("ECM_ADMIN_USERS", config);
		setPropertyFromSystemOrConfig("REPOS_PER_ACCOUNT", config);
		setPropertyFromSystemOrConfig("DATA_PER_ACCOUNT", config);
		setPropertyFromSystemOrConfig("ECM_STAT_CACHE_REFRESH_TIME", config);
		setPropertyFromSystemOrConfig("ECM_RUNS_IN_TEST_MODE", config);
		setPropertyFromSystemOrConfig("ECM_USE_SLF4J", config);
		setPropertyFromSystemOrConfig("ECM_ALLOW_TEST_CALLS", config);
		// Only ECM_MONGODB_SERVER and ECM_ELASTICSEARCH_SERVER are guaranteed present (defaults).
		SystemDao.setConfig(config);
	}

	public void shutDown() {
		MongoService.stopBackgroundProcesses();
		EcmConfigForMongoDbMaster.closeMasterMongoConnections();
		EcmConfig.closeSlaveOkMongoConnection();
	}

	/**
	 * Merges rather than replaces. A key missing or null in newProperties keeps its current value,
	 * and ECM_MONGODB_SERVER is not defaulted again here. With a null dictionary the raw
	 * configuration is cleared but the shared settings are left unchanged.
	 */
	public void update(Dictionary<String, String> newProperties) {
		this.currentRawConfiguration = newProperties;
		if (newProperties != null) {
			Dictionary<String, String> config = SystemDao.getConfig();
			updatePropertyIfNotOverruled("ECM_MONGODB_SERVER", newProperties,
					config);
			updatePropertyIfNotOverruled("ECM_MONGODB_USER", newProperties,
					config);
			updatePropertyIfNotOverruled("ECM_MONGODB_PWD", newProperties,
					config);
			updatePropertyIfNotOverruled("ECM_TMP_PATH", newProperties, config);
			updatePropertyIfNotOverruled("ECM_CONTENT_PATH", newProperties,
					config);
			updatePropertyIfNotOverruled("ECM_MAX_FILE_SIZE_IN_MEMORY_BYTES",
					newProperties, config);
			updatePropertyIfNotOverruled("ECM_ADMIN_USERS", newProperties,
					config);
			updatePropertyIfNotOverruled("REPOS_PER_ACCOUNT", newProperties,
					config);
			updatePropertyIfNotOverruled("DATA_PER_ACCOUNT", newProperties,
					config);
			updatePropertyIfNotOverruled("ECM_STAT_CACHE_REFRESH_TIME",
					newProperties, config);
			updatePropertyIfNotOverruled("ECM_RUNS_IN_TEST_MODE",
					newProperties, config);
			updatePropertyIfNotOverruled("ECM_USE_SLF4J", newProperties, config);
			updatePropertyIfNotOverruled("ECM_ALLOW_TEST_CALLS",
					newProperties, config);
			SystemDao.setConfig(config);
		}
	}

	private void setServerToDefaultIfNotFromSystemOrConfig(
			Hashtable<String, String> config) throws IOException {
		String propName = "ECM_MONGODB_SERVER";
		setPropertyFromSystemOrConfig(propName, config);
		// The default applies only if neither source supplied a value and the shared configuration
		// held none. For example, with no -DECM_MONGODB_SERVER, an empty raw configuration and no
		// stored server, the key becomes "localhost:27017".
		if (config.get(propName) == null) {
			config.put(propName, DEFAULT_SERVER);
			LOG.info(getSetToLogMsgPrefix(propName) + "default: "
					+ DEFAULT_SERVER);
		}
	}

	private void setPropertyFromSystemOrConfig(String name,
			Hashtable<String, String> config) throws IOException {
		// A non-null system property wins even when it is empty, and the raw configuration is then
		// not consulted.
		String result = getPropertyFromSystem(name);
		if (result == null) {
			result = getPropertyFromConfig(name);
		}
		// If both sources return null, the shared configuration keeps whatever value it already
		// had for this key.
		if (result != null) {
			config.put(name, result);
		}
	}

	private String getPropertyFromSystem(String name) {
		String result = System.getProperty(name);
		if (result != null) {
			systemPropertyOverrulesConfig.add(name);
			if (LOG.isInfoEnabled() && allowedPropsToLog.contains(name)) {
				LOG.info(getSetToLogMsgPrefix(name) + "system property: "
						+ result);
			}
		}
		return result;
	}

	private String getPropertyFromConfig(String name) throws IOException {
		String result = null;
		if (currentRawConfiguration != null) {
			result = currentRawConfiguration.get(name);
			if (result != null && LOG.isInfoEnabled()
					&& allowedPropsToLog.contains(name)) {
				LOG.info(getSetToLogMsgPrefix(name) + "config_master: "
						+ result);
			}
		}
		return result;
	}

	private String getSetToLogMsgPrefix(String propertyName) {
		return "Set MongoDB configuration '" + propertyName + "' to ";
	}

	private void updatePropertyIfNotOverruled(String propertyName,
			Dictionary<String, String> newProps,
			Dictionary<String, String> config) {
		if (!systemPropertyOverrulesConfig.contains(propertyName)
				&& newProps.get(propertyName) != null) {
			config.put(propertyName, newProps.get(propertyName));
		}
	}

	/**
	 * Returns a new empty Hashtable on each call. EcmManagedService also uses it for its
	 * registration properties, so the two callers never share one dictionary.
	 */
	static Dictionary<String, String> getDefaultConfiguration() {
		return new Hashtable<String, String>();
	}

}
