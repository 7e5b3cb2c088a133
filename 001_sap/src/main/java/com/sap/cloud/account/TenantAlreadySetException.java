package com.sap.cloud.account;

/**
 * Indicates that a tenant couldn't be set for executing e.g. a Callable or
 * Runnable because a tenant has already been set before.
 */
public class TenantAlreadySetException extends RuntimeException {

  /**
   * Creates a new instance based in a detail message and an exception which
   * stands as root cause.
   * 
   * @param message
   *          Detail message
   * @param nestedException
   *          Root cause of this exception
   */
  public TenantAlreadySetException(String message, Exception nestedException) {
    // Unchecked; the nested exception is kept as the cause so the earlier failure stays in the
    // stack trace.
    super(message, nestedException);
  }

  /**
   * Creates a new instance based in a detail message.
   * 
   * @param message
   *          Detail message
   */
  public TenantAlreadySetException(String message) {
    // Leaves the cause unset, so getCause() returns null unless initCause is called.
    super(message);
  }
}
