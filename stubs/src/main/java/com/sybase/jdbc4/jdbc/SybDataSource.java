// Stand-in for the Sybase jConnect DataSource: connections go to the embedded H2 database named
// like the database (the server addresses and jConnect options have no meaning there).
package com.sybase.jdbc4.jdbc;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

public class SybDataSource implements com.sybase.jdbcx.SybDataSource, DataSource {

    protected final JdbcDataSource target = new JdbcDataSource();

    /**
     * An empty body, so the version has no effect here, unlike jConnect, where it sets the version
     * of jConnect behaviour.
     */
    @Override
    public void setVersion(int version) {
    }

    @Override
    public void setAddressList(String addressList) {
    }

    @Override
    public void setDatabaseName(String databaseName) {
        // Unlike jConnect, which names a database on the server, this picks the in-memory H2
        // database of that name, which H2 keeps open while the JVM runs.
        target.setURL(SybDriver.embeddedUrl(databaseName));
    }

    @Override
    public void setUser(String user) {
        target.setUser(user);
    }

    @Override
    public void setPassword(String password) {
        target.setPassword(password);
    }

    @Override
    public void setConnectionProperties(Properties properties) {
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
    public PrintWriter getLogWriter() {
        return target.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) {
        target.setLogWriter(out);
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Connection getConnection() throws SQLException {
        return target.getConnection();
    }

    @Override
    public Connection getConnection(String user, String password) throws SQLException {
        return target.getConnection(user, password);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return target.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return target.isWrapperFor(iface);
    }
}
