/*
 * Checked exception for virus scan failures, built from a cause, a message, or both;
 * EcmVirusHelper methods declare it.
 */
package com.sap.ecm.server.internal;

public class EcmVirusException extends Exception {

  private static final long serialVersionUID = -5866861277123251135L;

  public EcmVirusException(Throwable cause) {
    super(cause);
  }

  public EcmVirusException(String message) {
    super(message);
  }

  public EcmVirusException(String message, Throwable cause) {
    super(message, cause);
  }

}
