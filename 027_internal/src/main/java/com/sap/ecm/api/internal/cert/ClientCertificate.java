/*
 * Exposes one accessor for an SSL socket factory, which always yields null.
 */
package com.sap.ecm.api.internal.cert;

import javax.net.ssl.SSLSocketFactory;

public class ClientCertificate {
    public SSLSocketFactory getSSLSocketFactory() {
        // Callers receive null here, so they must cope with having no factory.
        return null;
    }
}
