// Stand-in for the Sybase jConnect XADataSource (see SybDataSource).
package com.sybase.jdbc4.jdbc;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

public class SybXADataSource extends SybDataSource implements XADataSource {

    @Override
    public XAConnection getXAConnection() throws SQLException {
        return target.getXAConnection();
    }

    @Override
    public XAConnection getXAConnection(String user, String password) throws SQLException {
        return target.getXAConnection(user, password);
    }
}
