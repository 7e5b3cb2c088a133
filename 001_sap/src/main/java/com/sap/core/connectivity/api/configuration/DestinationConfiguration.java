/*
 * Exposes one configured destination as a map of string properties plus a key store and a trust
 * store, and declares as constants the property keys that callers pass to getProperty. The keys
 * are grouped by the connection kind that reads them: HTTP, the two SAML-based single sign-on
 * schemes, and RFC through JCo-style keys. Several key strings repeat exactly in the validation
 * constants interfaces. A key renamed here without a matching change there leaves the two sets
 * naming different properties.
 */
package com.sap.core.connectivity.api.configuration;

import java.security.KeyStore;
import java.util.Map;

public interface DestinationConfiguration {
	/**
	 * The name of the destination configuration whose value should be retrieved
	 */
	public static final String DESTINATION_NAME = "Name";
	/**
	 * The type of the destination configuration whose value should be
	 * retrieved: "HTTP", "RFC", "MAIL", or "LDAP"
	 */
	public static final String DESTINATION_TYPE = "Type";

	/**
	 * These connection keys are the same strings as HttpConstants.URL, PROXY_TYPE and
	 * AUTHENTICATION, so both sets name the same properties.
	 */
	public static final String DESTINATION_URL = "URL";
	public static final String DESTINATION_PROXY_TYPE = "ProxyType";
	public static final String DESTINATION_AUTHENTICATION_TYPE = "Authentication";

	/**
	 * Basic authentication credentials, equal to HttpConstants.USER and PASSWORD.
	 */
	public static final String DESTINATION_USER = "User";
	public static final String DESTINATION_PASSWORD = "Password";

	/**
	 * Same key string as HttpConstants.TRUST_ALL.
	 */
	public static final String TRUST_ALL = "TrustAll";

	public static final String DESTINATION_PREEMPTIVE = "Preemptive";

	// SAML Assertion SSO
	public static final String DESTINATION_ISSUER_SID = "IssuerSID";
	/**
	 * Together with IssuerSID above, these keys match the HttpConstants SAML Assertion SSO keys
	 * one for one.
	 */
	public static final String DESTINATION_ISSUER_CLIENT = "IssuerClient";
	public static final String DESTINATION_RECIPIENT_SID = "RecipientSID";
	public static final String DESTINATION_RECIPIENT_CLIENT = "RecipientClient";
	public static final String DESTINATION_CERTIFICATE = "Certificate";
	public static final String DESTINATION_SIGNING_KEY = "SigningKey";

	// OAuth 2.0 SAML Bearer Assertion
	public static final String DESTINATION_SAML2_AUDIENCE = "saml2_audience";
	/**
	 * Distinct from saml2_audience above, since the spellings differ, and only this key has a
	 * counterpart, HttpConstants.AUDIENCE.
	 */
	public static final String DESTINATION_AUDIENCE = "audience";
	public static final String DESTINATION_CLIENT_KEY = "clientKey";
	public static final String DESTINATION_TOKEN_SERVICE_URL = "tokenServiceURL";
	public static final String DESTINATION_TOKEN_SERVICE_USER = "tokenServiceUser";
	public static final String DESTINATION_TOKEN_SERVICE_PASSWORD = "tokenServicePassword";
	public static final String DESTINATION_NAME_QUALIFIER = "nameQualifier";
	public static final String DESTINATION_COMPANY_ID = "companyId";
	public static final String DESTINATION_ASSERTION_ISSUER = "assertionIssuer";
	public static final String DESTINATION_SCOPE = "scope";
	public static final String DESTINATION_SKIP_SSO_TOKEN_GENERATION_WHEN_NO_USER = "SkipSSOTokenGenerationWhenNoUser";
	public static final String DESTINATION_AUTHN_CONTEXT_CLASS_REF = "authnContextClassRef";
	public static final String DESTINATION_NAME_ID_FORMAT = "nameIdFormat";
	// Common
	public static final String DESTINATION_SYSTEM_USER = "SystemUser";
	/**
	 * Same string as CommonConstants.KEY_STORE_PASSWORD; getKeyStore returns the store object
	 * itself, not this password.
	 */
	public static final String DESTINATION_KEY_STORE_PASSWORD = "KeyStorePassword";
	public static final String DESTINATION_USER_ID_SOURCE = "userIdSource";

	// RFC
	public static final String DESTINATION_JCO_CLIENT_CLIENT = "jco.client.client";
	/**
	 * These JCo keys reuse the RfcConstants strings, except the repository destination key, which
	 * has no counterpart there and joins its last part with an underscore rather than a dot.
	 */
	public static final String DESTINATION_JCO_CLIENT_USER = "jco.client.user";
	public static final String DESTINATION_JCO_CLIENT_PASSWD = "jco.client.passwd";
	public static final String DESTINATION_JCO_DESTINATION_REPOSITORY_DESTINATION = "jco.destination.repository_destination";
	public static final String DESTINATION_JCO_DESTINATION_REPOSITORY_USER = "jco.destination.repository.user";
	public static final String DESTINATION_JCO_DESTINATION_REPOSITORY_PASSWD = "jco.destination.repository.passwd";
	public static final String DESTINATION_JCO_CLIENT_ASHOST = "jco.client.ashost";
	public static final String DESTINATION_JCO_CLIENTSYSNR = "jco.client.sysnr";
	public static final String DESTINATION_JCO_CLIENT_MSHOST = "jco.client.mshost";
	public static final String DESTINATION_JCO_CLIENT_R3NAME = "jco.client.r3name";
	public static final String DESTINATION_JCO_CLIENT_MSSERV = "jco.client.msserv";

	/**
	 * Session cookie names
	 */
	public static final String DESTINATION_SESSION_COOKIE_NAMES = "SessionCookieNames";

	/**
	 * SAP Cloud Connector location ID
	 */
	public static final String DESTINATION_CLOUDCONNECTOR_LOCATION_ID = "CloudConnectorLocationId";

	/**
	 * Hostname verifier
	 */
	public static final String DESTINATION_HOSTNAME_VERIFIER = "HostnameVerifier";

	/**
	 * Looks a value up by one of the key constants above; the interface fixes no result for an
	 * absent key.
	 */
	public String getProperty(String name);

	/**
	 * Whole property set, keyed by the same names getProperty takes.
	 */
	public Map<String, String> getAllProperties();

	public KeyStore getKeyStore();

	public KeyStore getTrustStore();

}
