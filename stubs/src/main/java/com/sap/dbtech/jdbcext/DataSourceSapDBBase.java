// Stand-in for the MaxDB driver's data source base: url, user and password of an embedded H2
// database (see DriverSapDB).
package com.sap.dbtech.jdbcext;

import com.sap.dbtech.jdbc.DriverSapDB;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.CommonDataSource;

import org.h2.jdbcx.JdbcDataSource;

public abstract class DataSourceSapDBBase implements CommonDataSource {

    protected final JdbcDataSource target = new JdbcDataSource();

    public void setUrl(String url) {
        // Unlike MaxDB's data source, this targets in-memory H2; other URLs become null.
        target.setURL(DriverSapDB.toEmbeddedUrl(url));
    }

    public void setUser(String user) {
        target.setUser(user);
    }

    public void setPassword(String password) {
        target.setPassword(password);
    }

    @Override
    public PrintWriter getLogWriter() {
        return target.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) {
        target.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) {
        target.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() {
        return target.getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        return target.unwrap(iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return target.isWrapperFor(iface);
    }
}
