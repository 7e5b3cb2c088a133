/*
 * Value object for one trusted source URL. Equality and hashCode both use only that URL, so equal
 * instances collapse in hash sets and map keys.
 */
package com.sap.ecm.gateway.transfer;

import java.util.Objects;

public class TransferTrustedSource {

    private String trustedSourceUrl;

    public TransferTrustedSource(String trustedSourceUrl) {
        super();
        this.trustedSourceUrl = trustedSourceUrl;
    }

    public String getTrustedSourceUrl() {
        return trustedSourceUrl;
    }
    
    @Override
    public String toString() {
        return new StringBuilder("TransferTrustedSource [trustedSourceUrl=")
            .append(trustedSourceUrl).append("]").toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof TransferTrustedSource))
            return false;
        TransferTrustedSource other = (TransferTrustedSource) obj;
        // Objects.equals treats two null URLs as equal instead of throwing.
        return Objects.equals(trustedSourceUrl, other.trustedSourceUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(trustedSourceUrl);
    }
    
}
