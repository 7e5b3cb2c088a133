/*
 * Looks up string configuration values by key, with an overload that takes a default value.
 */
package com.sap.cloud.runtime.kotee.deployer;

interface ConfigurationProvider {

	String getConfiguration(String key);

	String getConfiguration(String key, String defaultValue);
}
