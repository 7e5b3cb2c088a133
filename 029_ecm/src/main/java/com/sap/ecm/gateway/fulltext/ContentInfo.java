/*
 * Immutable pair of an object id and its CMIS change token, set once in the constructor and read
 * back through two getters.
 */
package com.sap.ecm.gateway.fulltext;

public class ContentInfo {

    private String objectId;
    private String cmisChangeToken;

    public ContentInfo(String objectId, String cmisChangeToken) {
        this.objectId = objectId;
        this.cmisChangeToken = cmisChangeToken;
    }

    public String getObjectId() {
        return this.objectId;
    }

    public String getCmisChangeToken() {
        return this.cmisChangeToken;
    }
}
