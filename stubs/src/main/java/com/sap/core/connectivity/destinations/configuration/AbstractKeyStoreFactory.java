package com.sap.core.connectivity.destinations.configuration;

import java.security.KeyStore;

/**
 * Stand-in for the connectivity service's factory of the VM key store and trust store.
 */
public abstract class AbstractKeyStoreFactory {

	public abstract KeyStore createVmKeystore();

	public abstract KeyStore createVmTruststore();

	public abstract String getVmKeystoreAndTruststorePassword();
}
