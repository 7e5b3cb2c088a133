package com.sap.cloud.security.oauth2;

/**
 * OAuth authorization fired unexpectedly system-wide errors
 */
public class OAuthSystemException extends Exception {

  /**
   * Checked, so every caller of isAuthorized must handle or declare it.
   */
  private static final long serialVersionUID = 1L;

  /**
   * @param message Detail message
   */
  public OAuthSystemException(String message) {
    super(message);
  }
  
  /**
   * @param message message Detail message
   * @param e nested exception
   */
  public OAuthSystemException(String message, Throwable e) {
    super(message, e);
  }

}
