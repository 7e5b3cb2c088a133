// Stand-in for the MaxDB driver's XADataSource (see DataSourceSapDBBase).
package com.sap.dbtech.jdbcext;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

public class XADataSourceSapDB extends DataSourceSapDBBase implements XADataSource {

    @Override
    public XAConnection getXAConnection() throws SQLException {
        return target.getXAConnection();
    }

    @Override
    public XAConnection getXAConnection(String user, String password) throws SQLException {
        return target.getXAConnection(user, password);
    }
}
