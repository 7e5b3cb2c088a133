package com.sap.ecm.server.internal;

/**
 * Signals that a persistence backend (database, index, remote store) could not be reached or used.
 */
public class PersistenceException extends Exception {

  private static final long serialVersionUID = 1L;

  public PersistenceException(String message) {
    super(message);
  }

  /**
   * Keeps the backend's exception as the cause, so its stack trace is kept too.
   */
  public PersistenceException(String message, Throwable cause) {
    super(message, cause);
  }
}
