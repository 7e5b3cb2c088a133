// Stand-in for the Sybase jConnect ConnectionPoolDataSource (see SybDataSource).
package com.sybase.jdbc4.jdbc;

import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

public class SybConnectionPoolDataSource extends SybDataSource implements ConnectionPoolDataSource {

    @Override
    public PooledConnection getPooledConnection() throws SQLException {
        return target.getPooledConnection();
    }

    @Override
    public PooledConnection getPooledConnection(String user, String password) throws SQLException {
        return target.getPooledConnection(user, password);
    }
}
