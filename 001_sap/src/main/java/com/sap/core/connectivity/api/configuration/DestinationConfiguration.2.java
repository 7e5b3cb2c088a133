/*
 * Describes a destination as a set of string properties plus a key store and a trust store, and
 * fixes the keys callers pass to getProperty. Keys cover connection basics, several authentication
 * schemes and JCo client settings. Many of the same strings recur in the validation constants
 * interfaces, so a renamed key here would no longer match those.
 */
package com.sap.core.connectivity.api.configuration;

public abstract interface DestinationConfiguration
{

  /**
   * Capitalization differs between groups: the basic keys start uppercase while most OAuth2 SAML
   * keys start lowercase, so copy keys from these constants rather than retyping them.
   */
  public static final String DESTINATION_NAME = "Name";
  public static final String DESTINATION_TYPE = "Type";
  public static final String DESTINATION_URL = "URL";
  public static final String DESTINATION_PROXY_TYPE = "ProxyType";
  /**
   * The value stored here selects which token group below applies; HttpConstants lists the
   * accepted names, such as BasicAuthentication.
   */
  public static final String DESTINATION_AUTHENTICATION_TYPE = "Authentication";
  public static final String DESTINATION_USER = "User";
  public static final String DESTINATION_PASSWORD = "Password";
  public static final String TRUST_ALL = "TrustAll";
  public static final String DESTINATION_PREEMPTIVE = "Preemptive";
  // tokens SAP_ASSERTION_SSO
  public static final String DESTINATION_ISSUER_SID = "IssuerSID";
  public static final String DESTINATION_ISSUER_CLIENT = "IssuerClient";
  public static final String DESTINATION_RECIPIENT_SID = "RecipientSID";
  public static final String DESTINATION_RECIPIENT_CLIENT = "RecipientClient";
  public static final String DESTINATION_CERTIFICATE = "Certificate";
  public static final String DESTINATION_SIGNING_KEY = "SigningKey";
  // tokens OAUTH2_SAML_BEARER_ASSERTION
  public static final String DESTINATION_SAML2_AUDIENCE = "saml2_audience";
  /**
   * Two audience keys coexist, saml2_audience and audience; HttpConstants names only the latter.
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
  /**
   * The only key in this group that starts uppercase like the top-level keys.
   */
  public static final String DESTINATION_SKIP_SSO_TOKEN_GENERATION_WHEN_NO_USER = "SkipSSOTokenGenerationWhenNoUser";
  public static final String DESTINATION_AUTHN_CONTEXT_CLASS_REF = "authnContextClassRef";
  public static final String DESTINATION_NAME_ID_FORMAT = "nameIdFormat";
  // token SAP_SYSTEM_USER
  public static final String DESTINATION_SYSTEM_USER = "SystemUser";
  // token CLIENT_CERTIFICATE_AUTHENTICATION
  public static final String DESTINATION_KEY_STORE_PASSWORD = "KeyStorePassword";
  // token PRINCIPAL_PROPAGATION and SAP_SYSTEM_USER
  public static final String DESTINATION_USER_ID_SOURCE = "userIdSource";
  // JCo client properties
  public static final String DESTINATION_JCO_CLIENT_CLIENT = "jco.client.client";
  /**
   * These strings are identical to the matching keys in RfcConstants.
   */
  public static final String DESTINATION_JCO_CLIENT_USER = "jco.client.user";
  public static final String DESTINATION_JCO_CLIENT_PASSWD = "jco.client.passwd";
  /**
   * This key uses an underscore before destination while the repository user and password keys use
   * a dot, so the two forms are not interchangeable.
   */
  public static final String DESTINATION_JCO_DESTINATION_REPOSITORY_DESTINATION = "jco.destination.repository_destination";
  public static final String DESTINATION_JCO_DESTINATION_REPOSITORY_USER = "jco.destination.repository.user";
  public static final String DESTINATION_JCO_DESTINATION_REPOSITORY_PASSWD = "jco.destination.repository.passwd";
  public static final String DESTINATION_JCO_CLIENT_ASHOST = "jco.client.ashost";
  /**
   * The constant name has no underscore after CLIENT, unlike its siblings, but the value is still
   * jco.client.sysnr.
   */
  public static final String DESTINATION_JCO_CLIENTSYSNR = "jco.client.sysnr";
  public static final String DESTINATION_JCO_CLIENT_MSHOST = "jco.client.mshost";
  public static final String DESTINATION_JCO_CLIENT_R3NAME = "jco.client.r3name";
  public static final String DESTINATION_JCO_CLIENT_MSSERV = "jco.client.msserv";

  public static final String DESTINATION_SESSION_COOKIE_NAMES = "SessionCookieNames";
  /**
   * Same string as LdapConstants.CLOUD_CONNECTOR_LOCATIONID; RFC destinations use
   * jco.client.cloud_connector_location_id from RfcConstants instead.
   */
  public static final String DESTINATION_CLOUDCONNECTOR_LOCATION_ID = "CloudConnectorLocationId";

  public static final String DESTINATION_HOSTNAME_VERIFIER = "HostnameVerifier";


  /**
   * Looks up a single value by one of the key constants above.
   */
  public abstract String getProperty(final String key);

  /**
   * Stores come back as KeyStore objects rather than as string values under a key.
   */
  public abstract java.security.KeyStore getKeyStore();

  public abstract java.security.KeyStore getTrustStore();

  /**
   * Gives every property as a map of key to value, for code that iterates rather than looking up
   * known keys.
   */
  public abstract java.util.Map<String, String> getAllProperties();
}
