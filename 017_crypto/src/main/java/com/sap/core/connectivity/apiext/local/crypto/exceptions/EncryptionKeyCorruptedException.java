/*
 * Checked exception for a corrupted encryption key, caught by any EncryptionCorruptedException
 * handler.
 */
package com.sap.core.connectivity.apiext.local.crypto.exceptions;

public class EncryptionKeyCorruptedException extends EncryptionCorruptedException {

  private static final long serialVersionUID = 1L;

  public EncryptionKeyCorruptedException(final String message) {
    super(message);
  }
}
