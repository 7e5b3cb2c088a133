/*
 * Holds a content key with encryption and compressibility flags, and hands out the key only when
 * encryption is on.
 */
package com.sap.ecm.gateway.commons.util;

public class ContentStoreInfo {
    private String contentKey;
    private boolean encrypt;
    private boolean isCompressible;

    /**
     * This constructor leaves isCompressible false.
     */
    public ContentStoreInfo(String contentKey, boolean encrypt) {
        this.contentKey = contentKey;
        this.encrypt = encrypt;
    }

    public ContentStoreInfo(String contentKey, boolean encrypt, boolean isCompressible) {
        this.contentKey = contentKey;
        this.encrypt = encrypt;
        this.isCompressible = isCompressible;
    }

    public String getContentKey() {
        return contentKey;
    }

    public boolean isEncrypt() {
        return encrypt;
    }

    public boolean isCompressible() {
        return isCompressible;
    }

    /**
     * Returns the content key only when encrypt is true; with encrypt false the result is null
     * whatever the key is.
     */
    public String getKeyWithSalt() {
        if (isEncrypt()) {
            return getContentKey();
        } else
            return null;
    }

    /**
     * Includes the content key in plain text, so logging this output logs the key.
     */
    @Override
    public String toString() {
        return "ContentStoreInfo{" +
                "contentKey='" + contentKey + '\'' +
                ", encrypt=" + encrypt +
                ", isCompressible=" + isCompressible +
                '}';
    }
}
