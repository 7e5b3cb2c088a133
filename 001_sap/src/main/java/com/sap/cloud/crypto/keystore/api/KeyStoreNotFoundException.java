package com.sap.cloud.crypto.keystore.api;

/**
 * Signals that the requested key store does not exists.
 *
 * @see KeyStoreService
 */
public class KeyStoreNotFoundException extends KeyStoreServiceException {

  /**
   * A subclass of KeyStoreServiceException, so a catch for that type also catches this one. To
   * handle a missing store separately, place this catch first.
   */
  private static final long serialVersionUID = 4976033887318463998L;

  /**
   * Creates a new instance on the basis of a detail message and the exception that
   * stands as root cause.
   *
   * @param msg
   *          Detail message
   * @param cause
   *          Root cause of this exception
   */
  public KeyStoreNotFoundException(String msg, Throwable cause) {
    super(msg, cause);
  }

  /**
   * Creates a new instance on the basis of a detail message.
   *
   * @param msg
   *          Detail message
   */
  public KeyStoreNotFoundException(String msg) {
    super(msg);
  }

}
