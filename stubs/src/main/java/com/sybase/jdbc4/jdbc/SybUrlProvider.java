// Stand-in for the Sybase jConnect URL parts: server addresses and database name.
package com.sybase.jdbc4.jdbc;

import java.util.Vector;

public class SybUrlProvider {

    private final Vector<String> hostPortList;
    private final String databaseName;

    SybUrlProvider(Vector<String> hostPortList, String databaseName) {
        this.hostPortList = hostPortList;
        this.databaseName = databaseName;
    }

    public Vector<String> getHostPortList() {
        return hostPortList;
    }

    public String getDatabaseName() {
        return databaseName;
    }
}
