package com.sap.cloud.crypto.keystore.api;

import java.security.KeyStore;
import java.util.Set;

/**
 * Service for the retrieval of named key stores by names with a default store password.
 *
 * <p>
 * A key store is a repository for keys and certificates necessary for securing communication with other programs or
 * parties. Accessing the key store requires a store password. The key store service allows {@link KeyStore}s to be
 * retrieved by key store names, which allows applications to use key stores with identical integration code.
 * </p>
 */
public interface KeyStoreService {

  /**
   * Returns the set of existing key store names.
   *
   * @return Set of existing key store names
   */
  Set<String> getKeyStoreNames();

  /**
   * Invalidates any cached data, e.g. the set of existing key stores. The key store service can retrieve data from its
   * sources and update its local cache.
   */
  void invalidateCache();

  /**
   * Returns the {@link KeyStore} object for a given key store name. The method can throw an exception when no key store
   * exists for the given key store name, see {@link KeyStoreNotFoundException}.
   *
   * @param keyStoreName
   *          name of the keystore to be retrieved, e.g. "TrustStore" or "KeyStore2"
   * @param defaultPassword
   *          the default password for the retrieved {@link KeyStore}
   * @return the {@link KeyStore} object for the requested key store name
   * @throws KeyStoreServiceException
   *           Thrown in case of problems with the key store definition
   * @throws KeyStoreNotFoundException
   *           Thrown when a key store with the given name does not exist in the service
   */
  KeyStore getKeyStore(String keyStoreName, char[] defaultPassword) throws KeyStoreServiceException, KeyStoreNotFoundException;
}
