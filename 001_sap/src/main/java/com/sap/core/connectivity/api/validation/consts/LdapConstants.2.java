/*
 * Lists the keys and fixed values for LDAP destinations, whose keys carry an ldap. prefix unlike
 * the HTTP ones.
 */
package com.sap.core.connectivity.api.validation.consts;

/**
 * 
 * 
 * Constants for Ldap destinations
 * 
 */

public interface LdapConstants {

	/**
	 * Paired with VALUE_BASIC_AUTHENTICATION or VALUE_NO_AUTHENTICATION, which match the HTTP
	 * authentication names.
	 */
	public static final String KEY_AUTHENTICATION = "ldap.authentication";

	public static final String VALUE_BASIC_AUTHENTICATION = "BasicAuthentication";
	public static final String VALUE_NO_AUTHENTICATION = "NoAuthentication";

	public static final String KEY_DESCRIPTION = "ldap.description";

	public static final String KEY_USER = "ldap.user";

	public static final String KEY_PASSWORD = "ldap.password";

	public static final String KEY_URL = "ldap.url";

	/**
	 * Paired with PROXY_INTERNET or PROXY_ON_PREMISE below.
	 */
	public static final String KEY_PROXY_TYPE = "ldap.proxyType";

	public static final String PROXY_INTERNET = "Internet";
	public static final String PROXY_ON_PREMISE = "OnPremise";

	/**
	 * Additional properties
	 */
	public static final String CLOUD_CONNECTOR_LOCATIONID = "CloudConnectorLocationId";

}
