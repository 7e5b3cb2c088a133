// Stand-in for the MaxDB driver's DataSource (see DataSourceSapDBBase).
package com.sap.dbtech.jdbcext;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public class DataSourceSapDB extends DataSourceSapDBBase implements DataSource {

    @Override
    public Connection getConnection() throws SQLException {
        return target.getConnection();
    }

    @Override
    public Connection getConnection(String user, String password) throws SQLException {
        return target.getConnection(user, password);
    }
}
