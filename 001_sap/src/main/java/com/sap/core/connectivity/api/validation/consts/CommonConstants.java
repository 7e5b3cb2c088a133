package com.sap.core.connectivity.api.validation.consts;

/**
 * Common destination configuration constants.
 * 
 */
public interface CommonConstants {

	/**
	 * The type of the destination configuration HTTP.
	 */
	public static final String TYPE_HTTP = "HTTP";

	/**
	 * The type of the destination configuration MAIL.
	 */
	public static final String TYPE_MAIL = "MAIL";

	/**
	 * The type of the destination configuration RFC.
	 */
	public static final String TYPE_RFC = "RFC";

	/**
	 * The type of the destination configuration LDAP.
	 */
	public static final String TYPE_LDAP = "LDAP";

	/**
	 * The name of the destination configuration whose value should be retrieved.
	 */
	public static final String NAME = "Name";

	/**
	 * The type of the destination configuration whose value should be retrieved: "HTTP", "RFC", "MAIL", or "LDAP".
	 */
	public static final String TYPE = "Type";

	/**
	 * The location keys have no DestinationConfiguration constant; KEY_STORE_PASSWORD shares its
	 * string with DESTINATION_KEY_STORE_PASSWORD there.
	 */
	public static final String KEY_STORE_LOCATION = "KeyStoreLocation";

	public static final String KEY_STORE_PASSWORD = "KeyStorePassword";

	public static final String TRUST_STORE_LOCATION = "TrustStoreLocation";

	/**
	 * Distinct from KEY_STORE_PASSWORD, so the two stores can hold separate passwords.
	 */
	public static final String TRUST_STORE_PASSWORD = "TrustStorePassword";

}
