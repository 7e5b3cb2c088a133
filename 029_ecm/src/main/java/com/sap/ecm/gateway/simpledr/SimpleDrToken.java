package com.sap.ecm.gateway.simpledr;

/**
 * A token of simple disaster recovery with its creation time.
 */
public class SimpleDrToken {

    private String token;
    private long creationTime;

    public SimpleDrToken(String token, long creationTime) {
        this.token = token;
        this.creationTime = creationTime;
    }

    public String getToken() {
        return token;
    }

    public long getCreationTime() {
        return creationTime;
    }
}
