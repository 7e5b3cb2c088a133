package com.sap.ecm.gateway.dr;

import org.apache.chemistry.opencmis.commons.impl.Base64;
import org.apache.chemistry.opencmis.commons.impl.IOUtils;

/**
 * User (and password) credentials for basic authentication (used for Disaster Recovery operations)
 * handled as a whole This class is designed for immutability.
 *
 */
public class DisasterRecoveryAuthentication {
  /**
   * The trailing space is part of the HTTP Basic scheme prefix.
   */
  private static final String BASIC_AUTH_PREFIX = "Basic ";

  private String user;
  private String password;
  private long expirationTime;
  private String basicAuthHeader;

  /**
   * The header is computed once here; every field is set only in the constructor.
   */
  public DisasterRecoveryAuthentication(String user, String password, long expirationTime) {
    this.user = user;
    this.password = password;
    this.expirationTime = expirationTime;
    this.basicAuthHeader = computeBasicAuthHeader(user, password);
  }

  public String getUser() {
    return user;
  }

  public String getPassword() {
    return password;
  }

  /**
   * @return time when token is going to expire
   */
  public long getExpirationTime() {
    return expirationTime;
  }

  public String getBasicAuthHeader() {
    return basicAuthHeader;
  }

  /**
   * This method returns the String representation of this instance. Use it by preference - and with
   * utmost care - for debugging only.
   * Otherwise, for security reasons use one of the dedicated methods.
   *
   * @see #toPublicString()
   */
  @Override
  public String toString() {
    // Includes the password in plain text.
    return "DisasterRecoveryAuthentication [user=" + user + ", password=" + password
        + ", expirationTime=" + expirationTime + "]";
  }

  /**
   * Same as toString but leaves out the password, so it is the form to use in logs.
   */
  public String toPublicString() {
    return "DisasterRecoveryAuthentication [user=" + user
        + ", expirationTime=" + expirationTime + "]";
  }

  /**
   * Format is "Basic " followed by the Base64 of the UTF-8 bytes of "user:password". A null user
   * or password becomes the text "null".
   */
  private static String computeBasicAuthHeader(String user, String password) {
    String userAndPasswordString = user + ":" + password;
    byte[] userAndPasswordBytes = IOUtils.toUTF8Bytes(userAndPasswordString);
    return BASIC_AUTH_PREFIX + Base64.encodeBytes(userAndPasswordBytes);
  }
}
