package com.sap.security.um.user;

/**
 * The possible results of a password check.
 */
public enum PasswordCheckResult {

  /**
   * Indicates that the password check was disabled in the system.
   */
  PWD_DISABLED,
  /**
   * Indicates that the password has expired and cannot be used for password check. A
   * password change must be performed before the password check can be made.
   */
  PWD_EXPIRED,
  /**
   * Indicates that the user's password check is locked and cannot be used for password
   * check.
   */      
  PWD_LOCKED,        
  /**
   * Indicates that the supplied password is incorrect.                
   */
  PWD_WRONG,
  /**
   * Indicates that the password needs to be changed but can still be used for password
   * check.                
   */
  PWD_CHANGE_REQUIRED,        
  /**
   * Indicates that the password check was successful.                
   */
  PWD_OK,   
  /**
   * Indicates that the password check could not be performed, 
   * because the user is not active.             
   */
  USER_INACTIVE,
  /**
   * Indicates that the password check failed for unknown reasons.
   * The root cause may not be a Wrong password from the client. 
   */
  FAILED_UNKNOWN_REASON,
  /**
   * Indicates that access to the system is not allowed until the password is reset.
   */
  PASSWORD_RESET_REQUIRED; 

}
