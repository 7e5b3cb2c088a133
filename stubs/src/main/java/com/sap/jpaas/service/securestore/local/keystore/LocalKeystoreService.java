package com.sap.jpaas.service.securestore.local.keystore;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Stand-in for the local secure store's keystore service: hands out the entries of the local
 * server's key store.
 */
public interface LocalKeystoreService {

	KeyStore.Entry getEntry(String alias) throws GeneralSecurityException;
}
