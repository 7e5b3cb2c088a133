/*
 * Holds one repository's info together with flags and names for a metadata or content database and
 * a collection; the constructor sets every value once and the getters only read them.
 */
package com.sap.ecm.gateway.data.api;

import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;

public class UnreferencedDb {
    private RepositoryInfoMongo repositoryInfo;
    /**
     * These false initializers never survive, since the only constructor always assigns both flags
     * from its arguments.
     */
    private boolean isMetaData = false;
    private boolean storedInMongoDb = false;
    private String metaDataDbName;
    private String collectionUuid;
    private String contentDbName;

    /**
     * Stores each argument exactly as given, without null checks or validation, so callers must
     * pass consistent names and flags.
     */
    public UnreferencedDb(RepositoryInfoMongo repositoryInfo, boolean isMetaData, boolean storedInMongoDb, String metaDataDbName, String collectionUuid, String contentDbName) {
        this.repositoryInfo = repositoryInfo;
        this.isMetaData = isMetaData;
        this.storedInMongoDb = storedInMongoDb;
        this.metaDataDbName = metaDataDbName;
        this.collectionUuid = collectionUuid;
        this.contentDbName = contentDbName;
    }

    public RepositoryInfoMongo getRepositoryInfo() {
        return repositoryInfo;
    }

    public boolean isMetaData() {
        return isMetaData;
    }

    public boolean isStoredInMongoDb() {
        return storedInMongoDb;
    }

    public String getMetaDataDbName() {
        return metaDataDbName;
    }

    public String getCollectionUuid() {
        return collectionUuid;
    }

    public String getContentDbName() {
        return contentDbName;
    }

}
