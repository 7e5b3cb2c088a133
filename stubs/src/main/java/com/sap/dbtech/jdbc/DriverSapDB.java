// Stand-in for the MaxDB JDBC driver: hands every connection on to an embedded H2 database
// named like the MaxDB database of the URL (jdbc:sapdb://host[:port]/DATABASE[?options]).
package com.sap.dbtech.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class DriverSapDB implements Driver {

    private static final String PREFIX = "jdbc:sapdb://";
    private static final DriverSapDB SINGLETON = new DriverSapDB();

    public static String getStaticShortVersion() {
        return "1.0";
    }

    public static Driver singleton() {
        return SINGLETON;
    }

    /** The embedded database URL for a MaxDB URL, null for another URL. */
    public static String toEmbeddedUrl(String url) {
        if (url == null || !url.startsWith(PREFIX)) {
            return null;
        }
        String rest = url.substring(PREFIX.length());
        int query = rest.indexOf('?');
        if (query >= 0) {
            rest = rest.substring(0, query);
        }
        return "jdbc:h2:mem:" + rest.substring(rest.indexOf('/') + 1) + ";DB_CLOSE_DELAY=-1";
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        String embeddedUrl = toEmbeddedUrl(url);
        // Unlike the MaxDB driver, no server is contacted; DB_CLOSE_DELAY=-1 keeps each in-memory
        // database until the JVM exits.
        return embeddedUrl == null ? null : new org.h2.Driver().connect(embeddedUrl, info);
    }

    @Override
    public boolean acceptsURL(String url) {
        return toEmbeddedUrl(url) != null;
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
