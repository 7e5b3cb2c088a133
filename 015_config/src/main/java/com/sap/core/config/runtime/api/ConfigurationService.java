package com.sap.core.config.runtime.api;

import com.sap.core.config.util.ConfigurationException;

import java.io.InputStream;
import java.util.Properties;

/**
 * The two-argument and one-argument lookups resolve the level from the calling context. The
 * overloads taking a ConfigurationLocation pick the level explicitly. The base variants read the
 * base subscription and are meant only for the provider side.
 */
public interface ConfigurationService {
	/**
	 * Use {@link #getConfiguration(String, String, ConfigurationLocation)}
	 * instead to access a configuration of a specific level
	 * 
	 * Returns the configuration with the given id and type for that exactly
	 * configuration level this call is executed from.
	 * 
	 * Examples:
	 * <li>Subscription specific call -> return subscription configuration
	 * <li>Application call -> return application configuration
	 * <li>Tenant call -> return tenant configuration
	 * 
	 * Type matters but it does not determine the content of the result. The
	 * result is solely based upon the level the call is executed from. The type
	 * is used to lookup the right configuration in the case that more than one
	 * configuration exists within one configuration level.
	 * 
	 * To be more precise: this means that a call executed in the subscription
	 * context will fail if no configuration is uploaded for the tenant.
	 * 
	 * The id can be any arbitrary string.
	 * 
	 * @param id
	 *            Arbitrary id for the entity the configuration belong to
	 * @param type
	 *            Type of the configuration
	 * @throws ConfigurationException
	 *             If no configuration can be found or an error happened while
	 *             reading the configuration.
	 */
	public Properties getConfiguration(String id, String type)
			throws ConfigurationException;

	/**
	 * Use {@link #getConfiguration(String, String, ConfigurationLocation)}
	 * instead to access a configuration of a specific level
	 * 
	 * Returns the configuration with the given id for that exact configuration
	 * level this call is executed from.
	 * 
	 * Examples:
	 * <li>Subscription specific call -> return subscription configuration
	 * <li>Application call -> return application configuration
	 * <li>Tenant call -> return tenant configuration
	 * 
	 * The id can be any arbitrary string.
	 * 
	 * @param id
	 *            Arbitrary id for the entity the configuration belong to
	 * @throws ConfigurationException
	 *             If no configuration can be found or an error happened while
	 *             reading the configuration.
	 */
	public Properties getConfiguration(String id) throws ConfigurationException;

	/**
	 * Use
	 * {@link #getConfigurationAsStream(String, String, ConfigurationLocation)}
	 * instead to access a configuration of a specific level
	 * 
	 * Same as {@link #getConfiguration(String, String)} but returns an
	 * InputStream instead of Properties.
	 * 
	 * @param id
	 *            Arbitrary id for the entity the configuration belong to
	 * @param type
	 *            Type of the configuration
	 * @throws ConfigurationException
	 *             If no configuration can be found or an error happened while
	 *             reading the configuration.
	 */
	public InputStream getConfigurationAsStream(String id, String type)
			throws ConfigurationException;

	/**
	 * Returns the configuration with the given id and type of the base
	 * subscription. Depending on the context this call maybe executed on the
	 * consumer subscription or provider subscription. <br>
	 * Note: This call is only for multiple consumer cases and only available on
	 * the provider side
	 * 
	 * 
	 * @param id
	 *            Arbitrary id for the entity the configuration belong to
	 * @param type
	 *            Type of the configuration
	 * @throws ConfigurationException
	 */
	public Properties getBaseConfiguration(String id, String type)
			throws ConfigurationException;

	/**
	 * Returns the configuration with the given id of the base subscription.
	 * Depending on the context this call maybe executed on the consumer
	 * subscription or provider subscription. <br>
	 * Note: This call is only for multiple consumer cases and only available on
	 * the provider side
	 * 
	 * 
	 * @param id
	 *            Arbitrary id for the entity the configuration belong to
	 * @throws ConfigurationException
	 */
	public Properties getBaseConfiguration(String id)
			throws ConfigurationException;

	/**
	 * Returns the configuration with the given id and type of the base
	 * subscription. Depending on the context this call maybe executed on the
	 * consumer subscription or provider subscription. <br>
	 * Note: This call is only for multiple consumer cases and only available on
	 * the provider side
	 * 
	 * @param id
	 * @param type
	 * @throws ConfigurationException
	 */
	public InputStream getBaseConfigurationAsStream(String id, String type)
			throws ConfigurationException;

	/**
	 * Returns the Properties at the given location for the given configuration
	 * and type.
	 * 
	 * @see {@link #getConfiguration(String, String)}
	 * 
	 * @param id
	 *            Arbitrary id for the entity the configuration belong to
	 * @param type
	 *            Type of the configuration
	 * @param location
	 *            The location of the configuration
	 * @throws ConfigurationException
	 */
	public Properties getConfiguration(String id, String type,
			ConfigurationLocation location) throws ConfigurationException;

	/**
	 * Same as {@link #getConfiguration(String, String, ConfigurationLocation)}
	 * but returns an InputStream instead of Properties.
	 * 
	 * @param id
	 *            Arbitrary id for the entity the configuration belong to
	 * @param type
	 *            Type of the configuration
	 * @throws ConfigurationException
	 *             If no configuration can be found or an error happened while
	 *             reading the configuration.
	 */
	public InputStream getConfigurationAsStream(String id, String type,
			ConfigurationLocation location) throws ConfigurationException;

	/**
	 * This enumeration represents the locations where configurations can be
	 * located. <br>
	 * <li>SUBSCRIPTION: configuration on subscription level, e.g. system
	 * configuration <li>TENANT: configuration on tenant level <li>APPLICATION:
	 * configuration on application level, e.g. application template
	 * configuration
	 * 
	 * 
	 */
	public enum ConfigurationLocation {
		/**
		 * Each display string must be unique across constants; getValue returns the first match in
		 * declaration order.
		 */
		SUBSCRIPTION("Subscription"), TENANT("Tenant"), APPLICATION(
				"Application");

		private String value;

		private ConfigurationLocation(String value) {
			this.value = value;
		}

		/**
		 * Returns the display value, not name(); getValue relies on this, so both must change
		 * together.
		 */
		@Override
		public String toString() {
			return value;
		}

		/**
		 * Matches on the display value returned by toString ("Subscription", "Tenant",
		 * "Application"), not on the constant name, and the comparison is case-sensitive. So
		 * "TENANT" or "tenant" is rejected, and valueOf and this method accept different strings.
		 * Renaming a constant leaves lookups intact, but changing its display string breaks stored
		 * or passed values that use the old one.
		 */
		public static ConfigurationLocation getValue(String value) {
			for (ConfigurationLocation confLocation : values()) {
				if (confLocation.toString().equals(value)) {
					return confLocation;
				}
			}
			// Any unknown string, null included, ends here, because equals never matches null.
			// Callers get an IllegalArgumentException, not a ConfigurationException, so code that
			// only handles the checked exception will not catch it.
			throw new IllegalArgumentException(String.format(
					"ConfgurationLocation with value %s not found.", value));
		}
	}
}
