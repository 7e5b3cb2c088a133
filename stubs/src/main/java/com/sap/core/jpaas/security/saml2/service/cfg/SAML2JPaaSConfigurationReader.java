// Stand-in for the platform's SAML 2.0 configuration reader: the local server has no SAML
// configuration, so getConfiguration() returns null (callers answer "Cannot read SAML configuration!").
package com.sap.core.jpaas.security.saml2.service.cfg;

public class SAML2JPaaSConfigurationReader {

    private static final SAML2JPaaSConfigurationReader INSTANCE = new SAML2JPaaSConfigurationReader();

    public static SAML2JPaaSConfigurationReader getConfigurationFileReader() {
        return INSTANCE;
    }

    public SAML2ConfigurationJPaaSImpl getConfiguration() {
        return null;
    }
}
