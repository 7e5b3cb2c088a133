/*
 * Adds the ECM repository, user, principal, tenant and encryption headers to each request of an
 * OpenCMIS binding session, and exposes the client-certificate socket factory. setSession copies
 * each value from the session parameters into the provider's fixed-header map. It URL-encodes the
 * repository name, key, user and additional-principal values, and passes the tenant and encryption
 * values unchanged. It then builds the socket factory, so getSSLSocketFactory returns null until
 * setSession has run.
 */
package com.sap.ecm.api.auth;

import com.sap.ecm.api.internal.cert.ClientCertificate;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.apache.chemistry.opencmis.client.bindings.spi.BindingSession;
import org.apache.chemistry.opencmis.client.bindings.spi.StandardAuthenticationProvider;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;

/**
 * OpenCMIS authentication provider. This class takes care to
 * add the mandatory authentication information to the outgoing HTTP session.  
 */
public class EcmAuthenticationProvider extends StandardAuthenticationProvider {

    private static final long serialVersionUID = -997822829893698075L;
    
    private static final Logger log = Logger.getLogger(EcmAuthenticationProvider.class);

    
	//HTTP header fields
	public static final String HTTPHEADER_X_ECMREPUNIQUENAME = "X-EcmRepUniqueNameEnc";
	public static final String HTTPHEADER_X_ECMREPKEY = "X-EcmRepKeyEnc";
	public static final String HTTPHEADER_X_ECM_USER = "X-EcmUserEnc";
	public static final String HTTPHEADER_X_ECM_ADDITIONAL_PRINCIPALS = "X-EcmAddPrincipals";
    /**
     * Sent without URL encoding, unlike the four header values above it.
     */
    public static final String HTTPHEADER_SAP_TENANT_ID = "SAP-Tenant-Id";
    
    private static final String HTTPHEADER_SAP_ECM_ENCRYPTION = "SAP-Ecm-Encryption";
    
	/**
	 * Set only by setSession and null before that, so getSSLSocketFactory must be called after the
	 * session is bound.
	 */
	private SSLSocketFactory sslSocketFactory = null;
	
	
	
	/**
	 * A header already in the fixed-header map is left untouched, so it wins over the session
	 * parameter of the same name. A null or empty session value adds no header. Each session value
	 * is cast to String, so a non-String parameter under one of these keys throws
	 * ClassCastException.
	 */
	@Override
	public void setSession(final BindingSession session) {
	    super.setSession(session);
	    // Filled by the superclass setSession call, which is why that call must come first;
	    // entries put here are sent with every request of the session.
	    Map<String, List<String>> fixedHeaders = getFixedHeaders();
	    
	    // Pass utf-8 encoded values to "*Enc" headers if they are not already set
        if (!fixedHeaders.containsKey(HTTPHEADER_X_ECMREPUNIQUENAME)) {
            String temp = (String)getSession().get(HTTPHEADER_X_ECMREPUNIQUENAME);
            if ( temp != null && !temp.isEmpty() ) {
                temp = encodeUTF8(temp);
                fixedHeaders.put(HTTPHEADER_X_ECMREPUNIQUENAME, Collections.singletonList(temp));
            }
        }

        if (!fixedHeaders.containsKey(HTTPHEADER_X_ECM_ADDITIONAL_PRINCIPALS)) {
            String temp = (String)getSession().get(HTTPHEADER_X_ECM_ADDITIONAL_PRINCIPALS);
            if ( temp != null && !temp.isEmpty() ) {
                temp = encodeUTF8(temp);
                fixedHeaders.put(HTTPHEADER_X_ECM_ADDITIONAL_PRINCIPALS, Collections.singletonList(temp));
            }
        }

        if (!fixedHeaders.containsKey(HTTPHEADER_X_ECMREPKEY)) {
            String temp = (String)getSession().get(HTTPHEADER_X_ECMREPKEY);
            if ( temp != null && !temp.isEmpty() ) {
                temp = encodeUTF8(temp);
                fixedHeaders.put(HTTPHEADER_X_ECMREPKEY, Collections.singletonList(temp));
            }
        }

        if (!fixedHeaders.containsKey(HTTPHEADER_X_ECM_USER)) {
            String temp = (String)getSession().get(HTTPHEADER_X_ECM_USER);
            if ( temp != null && !temp.isEmpty() ) {
                temp = encodeUTF8(temp);
                fixedHeaders.put(HTTPHEADER_X_ECM_USER, Collections.singletonList(temp));
            }
        }

        // Don't encode the tenant id, but pass it as is, please
        if (!fixedHeaders.containsKey(HTTPHEADER_SAP_TENANT_ID)) {
            String temp = (String)getSession().get(HTTPHEADER_SAP_TENANT_ID);
            if ( temp != null && !temp.isEmpty() ) {
                fixedHeaders.put(HTTPHEADER_SAP_TENANT_ID, Collections.singletonList(temp));
            }
        }
        
        if (!fixedHeaders.containsKey(HTTPHEADER_SAP_ECM_ENCRYPTION)) {
            String temp = (String)getSession().get(HTTPHEADER_SAP_ECM_ENCRYPTION);
            if ( temp != null && !temp.isEmpty() ) {
                fixedHeaders.put(HTTPHEADER_SAP_ECM_ENCRYPTION, Collections.singletonList(temp));
            }
        }
		
		// set SSL socket factory to client certificate
		ClientCertificate clientCertificate = new ClientCertificate();
		// A new ClientCertificate is created on every setSession call, and its factory replaces
		// any earlier one.
		sslSocketFactory = clientCertificate.getSSLSocketFactory();
	}

	// Returns the SSL socket factory of the client certificate
	public SSLSocketFactory getSSLSocketFactory() {
	    return sslSocketFactory;
	}
	
    /**
     * Uses application/x-www-form-urlencoded rules, so "a b/ü" becomes "a+b%2F%C3%BC". Every Java
     * platform must support UTF-8, so the catch branch only turns a theoretical failure into an
     * unchecked CmisRuntimeException.
     */
    public static String encodeUTF8(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.error("Could not encode input" + text, e);
            throw new CmisRuntimeException("Could not encode input" + text, e);
        }
    }
}
