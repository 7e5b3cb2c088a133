package com.sap.ecm.server.internal;

import javax.servlet.http.HttpServletRequest;

public interface UserManagementApi
{

  /**
   * Checks whether ECM has permission to communicate with a specific user of a
   * given tenant/repository.
   * 
   * @param req
   *          request with authorization header of the user to check
   * @param repositoryId
   *          is the repository to check
   * @param tenantAlias
   *          is the tenant of the repository or null if repository is
   *          tenant-unspecific
   * @param useridentifier
   *          is the identifier of the user to check
   * @return whether the authorization header is valid and belongs to a user
   *         with the given user identifier of the given repository/tenant
   * @throws UserManagementException
   */
  boolean hasUserPermission(HttpServletRequest req, String repositoryId, String tenantAlias, String useridentifier)
      throws UserManagementException;

  /**
   * Carries the HTTP status a caller should answer with when the user-permission check fails.
   */
  public static class UserManagementException extends Exception
  {

    private static final long serialVersionUID = 1L;

    /**
     * Stays -1 only if set so explicitly, since both constructors require a code.
     */
    private int               httpReturnCode   = -1;

    /**
     * The cause is kept for logging. The http code is passed through unchanged, with no range
     * check.
     */
    public UserManagementException(String message, Throwable cause, int httpReturnCode)
    {
      super(message, cause);
      this.httpReturnCode = httpReturnCode;
    }

    public UserManagementException(String message, int httpReturnCode)
    {
      super(message);
      this.httpReturnCode = httpReturnCode;
    }

    /**
     * Returns the status exactly as given to the constructor, so any int, including invalid HTTP
     * codes, can come back.
     */
    public int getHttpReturnCode()
    {
      return httpReturnCode;
    }
  }
}
