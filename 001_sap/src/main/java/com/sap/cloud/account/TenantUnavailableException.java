package com.sap.cloud.account;

/**
 * Indicates that the Account Service was unable to retrieve the tenant from the
 * provisioning service.
 * 
 */
public class TenantUnavailableException extends RuntimeException {
  /**
   * Creates a new instance based on a detail message and an exception which
   * stands as root cause.
   * 
   * @param message
   *          Detail message
   * @param nestedException
   *          Root cause of this exception
   */
  public TenantUnavailableException(String message, Exception nestedException) {

    // Unchecked; keeps the nested exception as the cause so the provisioning failure remains
    // visible to callers.
    super(message, nestedException);
  }

  /**
   * Creates a new instance based on a detail message.
   * 
   * @param message
   *          Detail message
   */
  public TenantUnavailableException(String message) {
    // Without a cause, getCause() returns null unless initCause is called.
    super(message);
  }
}
