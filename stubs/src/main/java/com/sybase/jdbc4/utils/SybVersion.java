// Stand-in for the Sybase jConnect version constants.
package com.sybase.jdbc4.utils;

public final class SybVersion {

    public static final String PRODUCT_NAME = "Sybase";
    public static final String PRODUCT_VERSION = "1.0";

    private SybVersion() {
    }
}
