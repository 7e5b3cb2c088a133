package com.sap.cloud.security.oauth2;

import java.util.ServiceLoader;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * The OAuthAuthorizationService implements protection of HTTP resources by
 * OAuth 2.0 Bearer Tokens, and it checks the authorization based on the scopes
 * contained in the token.
 */
public abstract class OAuthAuthorization {
  /**
   * Static and private; the first registered OAuthAuthorization service, else null, and one
   * value is shared by every caller in this class loader.
   */
  private static OAuthAuthorization service = ServiceLoader.load(OAuthAuthorization.class).findFirst().orElse(null);

  /**
   * Returns null while no implementation has been assigned, so callers should check the result
   * before calling isAuthorized.
   */
  public static OAuthAuthorization getOAuthAuthorizationService() {
    return service;
  }

  /**
   * Returns if the request can be authorized (OAuth token present and valid).
   * Please note that the method does not check the required scopes. This is done by
   * isAuthorized(HttpServletRequest, String).
   * 
   * @param request
   * @return true if user can be authorized
   * @throws OAuthSystemException
   */
  abstract public boolean isAuthorized(HttpServletRequest request)
      throws OAuthSystemException;

  /**
   * Returns if the request can be authorized with provider scope
   * 
   * @param request the current request
   * @param scope the requested scope to perform
   * @return true if user can be authorized
   * @throws OAuthSystemException
   */
  abstract public boolean isAuthorized(HttpServletRequest request, String scope)
      throws OAuthSystemException;

  /**
   * Returns if current request can be authorized with provider scope
   * 
   * @param scope the requested scope to perform
   * @return true if user can be authorized
   * @throws OAuthSystemException
   */
  abstract public boolean isAuthorized(String scope) throws OAuthSystemException;
  
  /**
   * Returns if the request can be authorized for at least one of the mentioned scopes
   * 
   * @param request the current request
   * @param scopes a set of scopes where at least one must be authorized
   * @return true if user can be authorized
   * @throws OAuthSystemException
   */
  abstract public boolean isAuthorized(HttpServletRequest request, Set<String> scopes)
      throws OAuthSystemException;

  /**
   * Returns if current request can be authorized for at least one of the mentioned scopes
   * 
   * @param scopes a set of scopes where at least one must be authorized
   * @return true if user can be authorized
   * @throws OAuthSystemException
   */
  abstract public boolean isAuthorized(Set<String> scopes) throws OAuthSystemException;

  //OAuth2 HTTP authentication
  @SuppressWarnings("javadoc")
  public static final String ACCESS_FORBIDDEN = "access_forbidden";
  /**
   * These public String constants are compile-time constants. They are copied into calling
   * classes, so changing a value only takes effect after those callers are recompiled.
   */
  @SuppressWarnings("javadoc")
  public static final String MISSING_ACCESS_TOKEN = "missing_access_token";
  /**
   * The values are plain strings; compare them with equals when they come from another source.
   */
  @SuppressWarnings("javadoc")
  public static final String INVALID_ACCESS_TOKEN = "invalid_access_token";
}
