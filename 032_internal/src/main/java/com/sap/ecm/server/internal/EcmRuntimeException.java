/*
 * Unchecked exception carrying a message and optionally a cause, so it propagates without throws
 * clauses.
 */
package com.sap.ecm.server.internal;

public class EcmRuntimeException extends RuntimeException {
  private static final long serialVersionUID = 4280031031125196501L;

  public EcmRuntimeException(String message, Throwable throwable) {
    super(message, throwable);
  }

  public EcmRuntimeException(String message) {
    super(message);
  }
}
