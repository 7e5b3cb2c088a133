// Stand-in for the Sybase jConnect driver: hands connections on to the embedded H2 database named
// like the database of the URL.
package com.sybase.jdbc4.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class SybDriver implements com.sybase.jdbcx.SybDriver, Driver {

    private int version;

    static String embeddedUrl(String databaseName) {
        return "jdbc:h2:mem:" + databaseName + ";DB_CLOSE_DELAY=-1";
    }

    @Override
    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        SybUrlManager urlManager = new SybUrlManager(url, info, new SybProperty(info, version));
        // Unlike jConnect, no server is contacted: the URL's database name picks an in-memory H2
        // database, and info goes to H2 unchanged.
        return new org.h2.Driver().connect(embeddedUrl(urlManager.getUrlProvider().getDatabaseName()), info);
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(SybUrlManager.PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
