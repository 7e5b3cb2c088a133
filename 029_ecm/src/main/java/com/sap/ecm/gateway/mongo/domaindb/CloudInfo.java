/*
 * Looks up the account and application identifiers in a properties file named space.properties,
 * opened relative to the process's working directory. Each lookup reloads the file, and a key that
 * is missing or only whitespace raises an IOException instead of returning a value.
 */
package com.sap.ecm.gateway.mongo.domaindb;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class CloudInfo {
	private static final String INFRASTRUCTURE_INFO = "space.properties";
	
	private static final String ACCOUNT_PROP = "jpSpace";
	/**
	 * Property key of the application.
	 */
	private static final String APPLICATION_PROP = "jpApp";

	public String getAccount()
			throws IOException {
		return getInfrastructureProperty(ACCOUNT_PROP);
	}

	private String getInfrastructureProperty(String propertyKey)
			throws IOException {
		// getProperty returns null for an absent key, and isSet turns that null into the
		// IOException below.
		String result = getInfrastructureInfo().getProperty(propertyKey);
		if (!isSet(result)) {
			throw new IOException("Could not find " + propertyKey
					+ " in infrastructure info");
		}
		return result;
	}

	/**
	 * Treats null, empty and whitespace-only values alike, so "  " counts as unset.
	 */
	private final boolean isSet(String value) {
		if ((value == null) || (value.trim().length() <= 0)) {
			return false;
		}
		return true;
	}

	private Properties getInfrastructureInfo()
			throws IOException {
		Properties result = new Properties();

		try (FileInputStream in = new FileInputStream(INFRASTRUCTURE_INFO)) {
			// The stream is closed here. A missing or unreadable file surfaces as an
			// IOException with the original cause.
			result.load(in);
		} catch (IOException exc) {
			throw new IOException("Could not read infrastructure info", exc);
		}
		return result;
	}

	public String getApplication()
			throws IOException {
		return getInfrastructureProperty(APPLICATION_PROP);
	}
}
