package com.sap.ecm.server.internal;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Small helpers shared by the internal API and the server.
 */
public class EcmUtilsApi {

  /**
   * Returns the full trace with causes, as printStackTrace writes it.
   */
  public static String getStackTraceAsString(Throwable t) {
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }

  /**
   * Returns the text "null" instead of throwing on a null argument.
   */
  public static String toStringOrNullString(Object o) {
    return o == null ? "null" : o.toString();
  }

  /** For example repository "r1" and tenant "t1" give "r1_t1". */
  public static String getRepTenantIndex(String repositoryId, String tenant) {
    // Parts are joined as they are: an underscore inside a part cannot be told apart from the
    // separator, and a null part becomes "null".
    return repositoryId + "_" + tenant;
  }

  /**
   * For example account a1, repository r1, tenant t1 and user u1 give "a1_r1_t1_u1".
   */
  public static String getAccountRepTenantUserIndex(String account, String repositoryId, String tenant, String user) {
    return account + "_" + repositoryId + "_" + tenant + "_" + user;
  }
}
