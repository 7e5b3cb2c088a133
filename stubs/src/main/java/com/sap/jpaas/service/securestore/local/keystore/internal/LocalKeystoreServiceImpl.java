package com.sap.jpaas.service.securestore.local.keystore.internal;

import com.sap.jpaas.service.securestore.local.keystore.LocalKeystoreService;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Stand-in for the local secure store's keystore service implementation: entries of one loaded
 * key store, key entries protected by the store's password.
 */
public class LocalKeystoreServiceImpl implements LocalKeystoreService {

	private final KeyStore keyStore;
	private final char[] password;

	LocalKeystoreServiceImpl(KeyStore keyStore, char[] password) {
		this.keyStore = keyStore;
		this.password = password;
	}

	@Override
	public KeyStore.Entry getEntry(String alias) throws GeneralSecurityException {
		// a trusted certificate entry takes no protection
		KeyStore.ProtectionParameter protection = keyStore.isKeyEntry(alias) ? new KeyStore.PasswordProtection(password) : null;
		return keyStore.getEntry(alias, protection);
	}
}
