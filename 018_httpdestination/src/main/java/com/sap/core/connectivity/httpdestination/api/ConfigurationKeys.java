package com.sap.core.connectivity.httpdestination.api;

/**
 * These are constants which can be used to access the properties of an HTTP
 * destination
 * 
 * 
 * 
 * @deprecated Use com.sap.core.connectivity.api.configuration.ConfigurationKeys
 *             from cloud-connectivity-api.jar instead
 */
@Deprecated
public interface ConfigurationKeys {

	// Basic configuration
	static final String DESTINATION_URL = "URL";
	/**
	 * Field names in an interface are implicitly public, static and final, so each key below is a
	 * compile-time constant that gets inlined into callers.
	 */
	static final String DESTINATION_NAME = "Name";
	static final String DESTINATION_AUTHENTICATION_TYPE = "Authentication";
	static final String DESTINATION_USER = "User";
	static final String DESTINATION_PASSWORD = "Password";

	// key store and trust store
	static final String DESTINATION_KEY_STORE_LOCATION = "KeyStoreLocation";
	static final String DESTINATION_KEY_STORE_PASSWORD = "KeyStorePassword";
	static final String DESTINATION_TRUST_STORE_LOCATION = "TrustStoreLocation";
	static final String DESTINATION_TRUST_STORE_PASSWORD = "TrustStorePassword";
	/**
	 * The value is a setting of the destination; how it is parsed is left to whoever reads the
	 * property.
	 */
	static final String TRUST_ALL = "TrustAll";

	// proxy settings
	static final String DESTINATION_PROXY = "Proxy";
	static final String DESTINATION_PROXY_USER = "ProxyUser";
	static final String DESTINATION_PROXY_PASSWORD = "ProxyPassword";

	// authentication types
	static final String NO_AUTHENTICATION = "NoAuthentication";
	/**
	 * The misspelled constant name is public API, so renaming it would break existing callers; the
	 * key value itself is spelled correctly.
	 */
	static final String BASIC_AUTHENTINATION = "BasicAuthentication";
	static final String CLIENT_CERTIFICATE_AUTHENTICATION = "ClientCertificateAuthentication";
	
	// proxy type
	static final String DESTINATION_PROXY_TYPE = "ProxyType";

	// supported credentials types
	static final String DESTINATION_PREEMPTIVE = "Preemptive";
	
	// supported hostname verifiers type
	static final String DESTINATION_HOSTNAME_VERIFIER = "HostnameVerifier";
	/**
	 * These are possible values of the HostnameVerifier key, not keys themselves.
	 */
	static final String DESTINATION_BROWSER_COMPATIBLE_HOSTNAME_VERIFIER = "BrowserCompatible";
	static final String DESTINATION_STRICT_HOSTNAME_VERIFIER = "Strict";
	
	// internal system authentication
	static final String INTERNAL_SYSTEM_AUTHENTICATION = "InternalSystemAuthentication";
	// system proxy settings
	static final String SYSTEM_DESTINATION_PROXY = "SystemProxy";
	/**
	 * These keys mirror the proxy settings above for the system proxy and are read as separate
	 * properties.
	 */
	static final String SYSTEM_DESTINATION_PROXY_USER = "SystemProxyUser";
	static final String SYSTEM_DESTINATION_PROXY_PASSWORD = "SystemProxyPassword";
	
}
