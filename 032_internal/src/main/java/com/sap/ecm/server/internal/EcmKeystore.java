package com.sap.ecm.server.internal;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLSocketFactory;

/**
 * This Interface provides an SSL socket factory based on a keystore.
 */
 public interface EcmKeystore {

  /**
   * Gets an SSL socket factory.
   *
   * @return An instance of {@link SSLSocketFactory}.
   * @throws GeneralSecurityException when problems happen reading certificate store.
   * @throws IOException when problems happen reading certificate store.
   */
  public SSLSocketFactory createSSLSocketFactory() throws GeneralSecurityException, IOException;

}
