// Stand-in for the Sybase jConnect URL parser: jdbc:sybase:Tds:host:port[,host:port...][/database][?options].
package com.sybase.jdbc4.jdbc;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

public class SybUrlManager {

    static final String PREFIX = "jdbc:sybase:Tds:";

    private final SybUrlProvider urlProvider;

    public SybUrlManager(String url, Properties properties, SybProperty sybProperty) throws SQLException {
        if (url == null || !url.startsWith(PREFIX)) {
            throw new SQLException("Not a jConnect URL: " + url);
        }
        String rest = url.substring(PREFIX.length());
        int query = rest.indexOf('?');
        if (query >= 0) {
            // Options after ? are dropped here, whereas jConnect reads them as connection
            // properties.
            rest = rest.substring(0, query);
        }
        int slash = rest.indexOf('/');
        String addresses = slash >= 0 ? rest.substring(0, slash) : rest;
        String database = slash >= 0 ? rest.substring(slash + 1) : null;
        urlProvider = new SybUrlProvider(new Vector<>(Arrays.asList(addresses.split(","))), database);
    }

    public SybUrlProvider getUrlProvider() {
        return urlProvider;
    }
}
