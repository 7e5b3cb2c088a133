/*
 * Lists LDAP destination property keys, each prefixed with ldap., and the accepted values for the
 * authentication and proxy type keys.
 */
package com.sap.core.connectivity.api.validation.consts;

public interface LdapConstants {

	/*
	 * Authentication
	 */
	public static final String KEY_AUTHENTICATION = "ldap.authentication";

	/**
	 * Values for KEY_AUTHENTICATION, the same strings HttpConstants uses.
	 */
	public static final String VALUE_BASIC_AUTHENTICATION = "BasicAuthentication";

	public static final String VALUE_NO_AUTHENTICATION = "NoAuthentication";

	public static final String KEY_DESCRIPTION = "ldap.description";

	/*
	 * User
	 */
	public static final String KEY_USER = "ldap.user";

	/*
	 * Password
	 */
	public static final String KEY_PASSWORD = "ldap.password";

	/*
	 * URL
	 */
	public static final String KEY_URL = "ldap.url";

	/*
	 * Proxy type
	 */
	public static final String KEY_PROXY_TYPE = "ldap.proxyType";

	public static final String PROXY_INTERNET = "Internet";

	public static final String PROXY_ON_PREMISE = "OnPremise";

	/**
	 * Unprefixed, unlike the other keys here, and equal to
	 * DestinationConfiguration.DESTINATION_CLOUDCONNECTOR_LOCATION_ID.
	 */
	public static final String CLOUD_CONNECTOR_LOCATIONID = "CloudConnectorLocationId";

}
