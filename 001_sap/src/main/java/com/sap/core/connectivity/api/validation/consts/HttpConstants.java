/*
 * Names the property keys and fixed values of an HTTP destination: connection, proxy, credential
 * and single sign-on keys, plus the accepted values of the Authentication key.
 */
package com.sap.core.connectivity.api.validation.consts;

/**
 * HTTP destination configuration constants.
 * 
 */
public interface HttpConstants {

	public static final String URL = "URL";

	/**
	 * Lower-case scheme text, unlike the capitalised URL key above; it is a value, not a property
	 * key.
	 */
	public static final String HTTPS = "https";

	public static final String PROXY_TYPE = "ProxyType";

	/**
	 * Values of the ProxyType key, spelled the same as LdapConstants.PROXY_INTERNET and
	 * PROXY_ON_PREMISE.
	 */
	public static final String PROXY_TYPE_INTERNET = "Internet";

	public static final String PROXY_TYPE_ON_PREMISE = "OnPremise";

	/*
	 * OAuth 2.0 SAML Bearer Assertion
	 */
	public static final String AUDIENCE = "audience";

	public static final String CLIENT_KEY = "clientKey";

	public static final String TOKEN_SERVICE_URL = "tokenServiceURL";

	public static final String TOKEN_SERVICE_USER = "tokenServiceUser";

	public static final String TOKEN_SERVICE_PASSWORD = "tokenServicePassword";

	/**
	 * Same string as DestinationConfiguration.DESTINATION_SYSTEM_USER.
	 */
	public static final String SYSTEM_USER = "SystemUser";

	/*
	 * SAML Assertion SSO
	 */
	public static final String ISSUER_SID = "IssuerSID";

	public static final String RECIPIENT_SID = "RecipientSID";

	public static final String ISSUER_CLIENT = "IssuerClient";

	public static final String RECIPIENT_CLIENT = "RecipientClient";

	public static final String CERTIFICATE = "Certificate";

	public static final String SIGNING_KEY = "SigningKey";

	/*
	 * Basic Authentication
	 */
	public static final String USER = "User";

	public static final String PASSWORD = "Password";

	/*
	 * Authentication Options
	 */
	public static final String AUTHENTICATION = "Authentication";

	/**
	 * Accepted values of the Authentication key; the first two match the LdapConstants value
	 * strings exactly.
	 */
	public static final String NO_AUTHENTICATION = "NoAuthentication";

	public static final String BASIC_AUTHENTICATION = "BasicAuthentication";

	public static final String CLIENT_CERTIFICATE_AUTHENTICATION = "ClientCertificateAuthentication";

	public static final String SAP_ASSERTION_SSO = "SAPAssertionSSO";

	public static final String APP_TO_APP_SSO = "AppToAppSSO";

	public static final String PRINCIPAL_PROPAGATION = "PrincipalPropagation";

	public static final String OAUTH_2_SAML_BEARER_ASSERTION = "OAuth2SAMLBearerAssertion";

	/**
	 * This key has no counterpart in DestinationConfiguration; RfcConstants has a jco-prefixed key
	 * of similar name.
	 */
	public static final String CLOUD_CONNECTOR_VERSION = "CloudConnectorVersion";

	/**
	 * Trust all validation
	 */
	public static final String TRUST_ALL = "TrustAll";
}
