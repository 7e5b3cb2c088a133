package com.sap.ecm.gateway.clustergrouprepo;

/**
 * Static definitions of the mongo db database names used by the cluster.
 */
public class ClusterGroupRepoDbNames {
    /**
     * Database names as stored in MongoDB; changing them points to a different, empty database.
     */
    public final static String LANDSCAPE_REPO_DB = "LandscapeRepoDB";
    public final static String LOCAL_TRANSPORT_DB = "LocalTransportDb";
}
