/*
 * Abstract checked exception base that lets callers catch corrupted-key and corrupted-properties
 * failures with one handler.
 */
package com.sap.core.connectivity.apiext.local.crypto.exceptions;

public abstract class EncryptionCorruptedException extends Exception {

  private static final long serialVersionUID = 1L;

  public EncryptionCorruptedException(final String message){
    super(message);
  }
}
