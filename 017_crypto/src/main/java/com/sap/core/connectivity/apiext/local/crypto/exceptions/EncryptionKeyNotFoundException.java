/*
 * Checked exception for a missing key; it extends Exception directly, so
 * EncryptionCorruptedException handlers miss it.
 */
package com.sap.core.connectivity.apiext.local.crypto.exceptions;

public class EncryptionKeyNotFoundException extends Exception {

  private static final long serialVersionUID = 1L;

  public EncryptionKeyNotFoundException(final String message) {
    super(message);
  }
}
