// Stand-in for the platform's SAML 2.0 response validation: no identity provider is trusted
// locally, so every response is refused.
package com.sap.security.saml2.sp.sso;

import com.sap.core.jpaas.security.saml2.service.cfg.SAML2ConfigurationJPaaSImpl;

import java.security.Principal;

import javax.security.auth.login.LoginException;

public class SAML2Authentication {

    private static final SAML2Authentication INSTANCE = new SAML2Authentication();

    public static SAML2Authentication getInstance() {
        return INSTANCE;
    }

    public Principal validateResponse(SAML2ConfigurationJPaaSImpl config, String samlResponseXml, Object relayState,
            String url) throws LoginException {
        throw new LoginException("no trusted SAML 2.0 identity provider");
    }
}
