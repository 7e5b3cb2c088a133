/*
 * Runs a database query and returns its JDBC result set, propagating SQLException.
 */
package com.sap.ecm.gateway.hana;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface Query {
  public ResultSet execute() throws SQLException;
}
