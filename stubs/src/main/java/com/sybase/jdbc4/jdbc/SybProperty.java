// Stand-in for the Sybase jConnect connection properties of one jConnect version.
package com.sybase.jdbc4.jdbc;

import java.util.Properties;

public class SybProperty {

    final Properties properties;
    final int version;

    public SybProperty(Properties properties, int version) {
        this.properties = properties;
        this.version = version;
    }
}
