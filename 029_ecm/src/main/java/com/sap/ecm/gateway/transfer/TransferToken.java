package com.sap.ecm.gateway.transfer;

/**
 * A token of transfer with its creation time.
 */
public class TransferToken {

    private String token;
    private long creationTime;

    public TransferToken(String token, long creationTime) {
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
