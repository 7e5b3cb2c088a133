/*
 * Unchecked exception for virus scanner failures: it passes through methods without being
 * declared, and a catch of EcmVirusException does not catch it.
 */
package com.sap.ecm.server.internal;

public class EcmVirusScannerException extends RuntimeException {

  private static final long serialVersionUID = -5866861277123251135L;

  public EcmVirusScannerException(Throwable cause) {
    super(cause);
  }

  public EcmVirusScannerException(String message) {
    super(message);
  }

  public EcmVirusScannerException(String message, Throwable cause) {
    super(message, cause);
  }

}
