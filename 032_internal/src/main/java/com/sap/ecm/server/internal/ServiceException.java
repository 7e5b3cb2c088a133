package com.sap.ecm.server.internal;

/**
 * Signals that a platform service is not available in this landscape.
 */
public class ServiceException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Unchecked, so callers need not declare it.
   */
  public ServiceException(String message) {
    super(message);
  }
}
