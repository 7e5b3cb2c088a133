// Stand-in for the MaxDB driver's ConnectionPoolDataSource (see DataSourceSapDBBase).
package com.sap.dbtech.jdbcext;

import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

public class ConnectionPoolDataSourceSapDB extends DataSourceSapDBBase implements ConnectionPoolDataSource {

    @Override
    public PooledConnection getPooledConnection() throws SQLException {
        return target.getPooledConnection();
    }

    @Override
    public PooledConnection getPooledConnection(String user, String password) throws SQLException {
        return target.getPooledConnection(user, password);
    }
}
