/*
 * Reads each configuration value from JVM system properties, and uses the default value when a key
 * is unset.
 */
package com.sap.cloud.runtime.kotee.deployer;

/**
 * This implementation uses the default {@link System#getProperty} approach.
 */
final class SystemConfigurationProvider implements ConfigurationProvider {

    @Override
    public String getConfiguration(String key) {
        return System.getProperty(key);
    }

    @Override
    public String getConfiguration(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }
}
