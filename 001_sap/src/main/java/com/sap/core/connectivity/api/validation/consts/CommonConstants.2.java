package com.sap.core.connectivity.api.validation.consts;

/**
 * 
 * Constants used in all destination types
 * 
 */

public interface CommonConstants {

	/**
	 * Destination type constants
	 */
	public static final String TYPE_HTTP = "HTTP";
	/**
	 * Type names are upper case. "Type" compared against "http" would not match.
	 */
	public static final String TYPE_MAIL = "MAIL";
	public static final String TYPE_RFC = "RFC";
	public static final String TYPE_LDAP = "LDAP";

	/**
	 * Common destination properties and certificate properties
	 */
	public static final String NAME = "Name";
	/**
	 * NAME and TYPE match DestinationConfiguration.DESTINATION_NAME and DESTINATION_TYPE.
	 */
	public static final String TYPE = "Type";

	/**
	 * Common properties for classic and cloud certificates
	 */
	public static final String KEY_STORE_LOCATION = "KeyStoreLocation";
	/**
	 * Same text as DestinationConfiguration.DESTINATION_KEY_STORE_PASSWORD.
	 */
	public static final String KEY_STORE_PASSWORD = "KeyStorePassword";
	public static final String TRUST_STORE_LOCATION = "TrustStoreLocation";
	public static final String TRUST_STORE_PASSWORD = "TrustStorePassword";

}
