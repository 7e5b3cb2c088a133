package com.sap.core.connectivity.apiext.local;

import com.sap.core.connectivity.destinations.configuration.AbstractKeyStoreFactory;

import java.security.KeyStore;

/**
 * Placeholder for the LocalKeyStoreFactory. None of the methods in this class
 * are supported in local development environment.
 */
public class LocalKeyStoreFactory extends AbstractKeyStoreFactory {

	/**
	 * One message shared by all three methods, so every unsupported call reports the same text.
	 */
	private static final String UNSUPPORTED_OPERATION_MESSAGE = "Operation not supported in local dev environment!";

	@Override
	public KeyStore createVmKeystore() {
		// Callers that need a VM keystore locally get an unchecked exception rather than an empty
		// store.
		throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_MESSAGE);
	}

	@Override
	public KeyStore createVmTruststore() {
		throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_MESSAGE);
	}

	@Override
	public String getVmKeystoreAndTruststorePassword() {
		// Throws instead of returning a password, so no caller can build a store from this
		// factory.
		throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_MESSAGE);
	}
}
