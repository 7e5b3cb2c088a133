// Stand-in for the Sybase jConnect data source interface (implemented over an embedded H2 database).
package com.sybase.jdbcx;

import java.sql.SQLException;
import java.util.Properties;

public interface SybDataSource {

    void setVersion(int version);

    void setAddressList(String addressList);

    void setDatabaseName(String databaseName);

    void setUser(String user);

    void setPassword(String password);

    void setConnectionProperties(Properties properties);

    void setLoginTimeout(int seconds) throws SQLException;
}
