/*
 * Unchecked exception with a message and optional cause; EcmServerTime.checkWriteAllowed throws it
 * when writes are disallowed.
 */
package com.sap.ecm.server.internal;

public class EcmServerTimeException extends RuntimeException {
  private static final long serialVersionUID = -4060342555372198937L;

  public EcmServerTimeException(String message, Throwable throwable) {
    super(message, throwable);
  }

  public EcmServerTimeException(String message) {
    super(message);
  }
}
