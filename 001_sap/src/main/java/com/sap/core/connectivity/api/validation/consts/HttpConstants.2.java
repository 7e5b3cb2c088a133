/*
 * Gathers the property keys and allowed values used when validating HTTP destinations, grouped by
 * authentication type. The keys are the same strings as in DestinationConfiguration, so the two
 * sets must change together. The authentication type names are the values a destination stores
 * under AUTHENTICATION.
 */
package com.sap.core.connectivity.api.validation.consts;

/**
 * 
 * Constants for http destinations
 * 
 */

public interface HttpConstants {

	/**
	 * URL and proxy properties
	 */
	public static final String URL = "URL";
	/**
	 * A value, not a property key: the lowercase scheme name, unlike the capitalized keys around
	 * it.
	 */
	public static final String HTTPS = "https";

	public static final String PROXY_TYPE = "ProxyType";
	/**
	 * These are the allowed values of PROXY_TYPE; LdapConstants repeats the same two strings.
	 */
	public static final String PROXY_TYPE_INTERNET = "Internet";
	public static final String PROXY_TYPE_ON_PREMISE = "OnPremise";

	/**
	 * Additional properties for OAuth2SAMLBearerAssertion authentication type
	 */
	public static final String AUDIENCE = "audience";
	/**
	 * Only a subset of the OAuth2 keys in DestinationConfiguration; keys such as scope or
	 * nameQualifier have no constant here.
	 */
	public static final String CLIENT_KEY = "clientKey";
	public static final String TOKEN_SERVICE_URL = "tokenServiceURL";
	public static final String TOKEN_SERVICE_USER = "tokenServiceUser";
	public static final String TOKEN_SERVICE_PASSWORD = "tokenServicePassword";

	/**
	 * Additional properties for SAPSystemUser authentication type
	 */
	public static final String SYSTEM_USER = "SystemUser";

	/**
	 * Additional properties for SAPAssertionSSO authentication type
	 */
	public static final String ISSUER_SID = "IssuerSID";
	public static final String RECIPIENT_SID = "RecipientSID";
	public static final String ISSUER_CLIENT = "IssuerClient";
	public static final String RECIPIENT_CLIENT = "RecipientClient";
	public static final String CERTIFICATE = "Certificate";
	public static final String SIGNING_KEY = "SigningKey";

	/**
	 * Additional properties for BasicAuthentication authentication type
	 */
	public static final String USER = "User";
	public static final String PASSWORD = "Password";

	/**
	 * Authentication types
	 */
	public static final String AUTHENTICATION = "Authentication";
	/**
	 * Values for the AUTHENTICATION key; BasicAuthentication and NoAuthentication are spelled the
	 * same as the LDAP values in LdapConstants.
	 */
	public static final String NO_AUTHENTICATION = "NoAuthentication";
	public static final String BASIC_AUTHENTICATION = "BasicAuthentication";
	public static final String CLIENT_CERTIFICATE_AUTHENTICATION = "ClientCertificateAuthentication";
	public static final String SAP_ASSERTION_SSO = "SAPAssertionSSO";
	public static final String APP_TO_APP_SSO = "AppToAppSSO";
	public static final String PRINCIPAL_PROPAGATION = "PrincipalPropagation";
	public static final String OAUTH_2_SAML_BEARER_ASSERTION = "OAuth2SAMLBearerAssertion";

	/**
	 * Additional properties
	 */
	public static final String CLOUD_CONNECTOR_VERSION = "CloudConnectorVersion";
	/**
	 * CloudConnectorVersion has no counterpart in DestinationConfiguration, and RfcConstants uses
	 * jco.client.cloud_connector_version instead.
	 */
	public static final String TRUST_ALL = "TrustAll";
}
