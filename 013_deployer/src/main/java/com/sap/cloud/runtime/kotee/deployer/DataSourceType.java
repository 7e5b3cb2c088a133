package com.sap.cloud.runtime.kotee.deployer;

/** The kinds of data sources. */
enum DataSourceType {
    /**
     * A null DataSourceType is also used, meaning the type is unspecified.
     */
    JTA, NON_JTA
}
