/*
 * Holds a single trusted source URL, set once in the constructor and exposed read-only through a
 * getter and toString.
 */
package com.sap.ecm.gateway.simpledr;

public class SimpleDrTrustedSource {

    private String trustedSourceUrl;

    public SimpleDrTrustedSource(String trustedSourceUrl) {
        this.trustedSourceUrl = trustedSourceUrl;

    }

    public String getTrustedSourceUrl() {
        return trustedSourceUrl;
    }

    @Override
    public String toString() {
        return "SimpleDrTrustedSource [trustedSourceUrl=" + trustedSourceUrl + "]";
    }

}
