// Stand-in for the platform's SAML 2.0 service provider configuration.
package com.sap.core.jpaas.security.saml2.service.cfg;

public class SAML2ConfigurationJPaaSImpl {

    private final boolean enabled;

    public SAML2ConfigurationJPaaSImpl(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
