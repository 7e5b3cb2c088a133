package com.sap.cloud.crypto.keystore.api;

/**
 * Signals that the {@link KeyStoreService} is in an illegal state.
 *
 * @see KeyStoreService
 */
public class KeyStoreIllegalStateException extends IllegalStateException {

  /**
   * Extends IllegalStateException, so it is unchecked and caught by existing IllegalStateException
   * handlers.
   */
  private static final long serialVersionUID = -7344244792388936075L;

  public KeyStoreIllegalStateException(String string) {
    super(string);
  }

  public KeyStoreIllegalStateException(String string, Throwable cause) {
    super(string, cause);
  }
}
