/*
 * Checks requests by their client certificate, which arrives Base64-encoded in the ssl_client_cert
 * header and is parsed as X.509. The subject and issuer go to CertificateToAccountMapper. A found
 * account, plus any properties the mapper returns, is stored as prefixed request attributes. A
 * request with no certificate or no mapped account still passes if it is an OPTIONS request or
 * carries a non-empty token header. An optional whitelist, enabled by an init parameter, can then
 * reject it. Admitted requests go on wrapped so that getUserPrincipal returns the certificate
 * subject, and the rest get 403.
 */
package com.sap.ecm.gateway.mongodb.servlet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

public class CertificateAccessFilter implements Filter {
    private static Logger logger = Logger.getLogger(CertificateAccessFilter.class);
    private static final String CERT_HEADER_NAME = "ssl_client_cert";
    
    private static final String WHITELIST_CHECK_HEADER_NAME = "CheckedCertificateInWhiteList";
    private static final String WHITELIST_CHECK_INIT_PARAMETER = "checkWhiteList";

    /**
     * Matched by exact string equality against X500Principal.toString, so attribute order, spacing
     * and case must match that form.
     */
    private static final List<String> WHITE_LIST = Arrays.asList(
	"EMAILADDRESS=dev-team@mail.example, CN=Document Service Dev Team, OU=Dev Document Service, O=Example Org, ST=Example State, C=DE",
   "CN=doctest.dev.example, OU=Managed Services, O=Example Org, L=Exampletown, ST=Example State, C=DE"
   );
	
    public static final String AL_PREFIX = "com.sap.ecm.ArchiveLink.";
    public static final String HCP_ACCOUNT = "account";
    private static final String ONE_TIME_TOKEN_HEADER = "X-AccessToken";
    private static final String AL_ACCOUNT_HEADER = AL_PREFIX + "ACCOUNT";

    public static final String S4_TENANT_HEADER = "S4-Tenant";
    public static final String S4_DOMAIN_HEADER = "S4-Domain";
    
    /**
     * Set only in init. It is false unless the checkWhiteList init parameter is non-empty and
     * parses as true.
     */
    boolean doWhiteListCheck;
	
    private Base64 base64 = new Base64();
    /**
     * Fetched from the singleton on the first request rather than in init.
     */
    private CertificateToAccountMapper accountMapper;
    
    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
	    FilterChain chain) throws IOException, ServletException {

	X500Principal principal = null;
	if (accountMapper == null) {
	    accountMapper = CertificateToAccountMapper.getInstance();
	}


	// An absent header and bytes that do not parse as X.509 both give null. Both are then handled
	// like a request without a certificate.
	X509Certificate cert = checkCertificate((HttpServletRequest)request);
	if(cert != null) {
	    principal = cert.getSubjectX500Principal();
	} else {	    
	    if(logger.isInfoEnabled()) {
		logger.info("Certificate was null!");
	    }
	}

	boolean continueProcessing = true;
	if (principal == null) {
	    continueProcessing = isAllowedWithoutCertRequest((HttpServletRequest)request);
	    if (!continueProcessing)
		logger.warn("No principal retrieved from certificate and no valid non-cert request, rejecting.");

	} else {
	    if (logger.isDebugEnabled()) {
		HttpServletRequest r = (HttpServletRequest) request;
		logger.debug("filtering URL: " + r.getQueryString()
			+ ", for method " + r.getMethod());
	    }

	    if (logger.isInfoEnabled()) {
		logger.info("Retrieved user " + principal.toString()
			+ " from certificate.");
	    }
	    // A certificate without an issuer ends filtering here, without calling the chain and
	    // without setting a status.
	    X500Principal issuer = cert.getIssuerX500Principal();
	    if (issuer == null) {
		logger.error("No issuer found in certificate: "
			+ cert.toString());
		return;
	    }

	    if (logger.isDebugEnabled()) {
		logger.info("Certificate issuer is: " + issuer.toString());
	    }

	    Properties certProperties = new Properties();
	    // Besides returning the account, the mapper may fill certProperties. Both are copied into
	    // request attributes below.
	    String account = accountMapper.mapSSLClientCertificateToAccount(
		    principal.toString(), issuer.toString().trim(), certProperties);

	    if (account != null) {
		if (logger.isDebugEnabled()) {

		    logger.debug("Found account for certificate: " + account);
		}
		continueProcessing = true;

		request.setAttribute(AL_ACCOUNT_HEADER, account);
		for (Map.Entry<Object, Object> prop : certProperties
			.entrySet()) {
		    // Each property key gets the ArchiveLink prefix. Example: key "tenant" becomes
		    // attribute "com.sap.ecm.ArchiveLink.tenant", beside the account under
		    // "com.sap.ecm.ArchiveLink.ACCOUNT".
		    request.setAttribute(AL_PREFIX + prop.getKey(),
			    prop.getValue());
		}
		
	    } else {
		if (logger.isDebugEnabled()) {
		    HttpServletRequest r = (HttpServletRequest) request;
		    logger.debug("rejected URL: " + r.getQueryString()
			    + ", for method " + r.getMethod());
		}

		// A certificate with no mapped account still passes when the request is OPTIONS or carries
		// a token.
		continueProcessing = isAllowedWithoutCertRequest(
			(HttpServletRequest) request);
		if (!continueProcessing) {
		    logger.warn("No account and no token found for this certificate, rejecting request for principal: "
			    + principal + ", issuer: " + issuer);
		}
	    }
	}
	
	// With the whitelist on, requests without a certificate principal fail here even if they
	// passed as OPTIONS or token requests, because isCertificateAllowed rejects null.
	if(continueProcessing && doWhiteListCheck) {
	    if(isCertificateAllowed(principal)) {
		request.setAttribute(WHITELIST_CHECK_HEADER_NAME, "true");
	    } else {
		if(logger.isInfoEnabled()) {
		    logger.warn("Subject in SSL client certificate is not present or whitelisted, access denied.");
		}
		continueProcessing = false;
	    }
	}


	// Rejected requests get status 403 with no body and never reach the chain.
	if (continueProcessing) {
	    if (logger.isDebugEnabled()) {
		HttpServletRequest r = (HttpServletRequest) request;
		logger.debug("Filter done, request passed, URL: "
			+ r.getQueryString() + ", for method " + r.getMethod());
	    }
	    // Downstream, getUserPrincipal returns the certificate subject, or null for requests
	    // admitted without a certificate.
	    chain.doFilter(new CertificateRequestWrapper(
		    (HttpServletRequest) request, principal), response);
	} else {
	    ((HttpServletResponse) response)
			.setStatus(HttpServletResponse.SC_FORBIDDEN);
	}
    }

    @Override
    public void init(FilterConfig config) throws ServletException {
	String whiteListCheckFromConfig = config.getInitParameter(WHITELIST_CHECK_INIT_PARAMETER);
	
	if(whiteListCheckFromConfig != null && whiteListCheckFromConfig.length() != 0) {
	    // Boolean.valueOf accepts "true" in any case; any other text turns the check off.
	    doWhiteListCheck = Boolean.valueOf(whiteListCheckFromConfig);
	}
	else {
	    doWhiteListCheck = false;
	}
    }

    private X509Certificate checkCertificate(HttpServletRequest request) {

	String certificateString = request.getHeader(CERT_HEADER_NAME);

	if (certificateString == null) {
	    return null;
	}

	byte[] certificateBytes = base64.decode(certificateString);		    

	X509Certificate cert = null;
	try {
	    CertificateFactory cf = CertificateFactory.getInstance("X.509");
	    cert = (X509Certificate) cf
		    .generateCertificate(new ByteArrayInputStream(certificateBytes));
	} catch (CertificateException e) {
	    if (logger.isInfoEnabled())
		logger.info("Certificate Exception: {}" + e.getMessage());
	    return null;
	}
	return cert;
    }


    private static class CertificateRequestWrapper extends HttpServletRequestWrapper {

	private X500Principal user;

	public CertificateRequestWrapper(HttpServletRequest request,
		X500Principal user) {
	    super(request);
	    this.user = user;
	}

	@Override
	public Principal getUserPrincipal() {
	    return user;
	}

    }
    
    private boolean isCertificateAllowed(X500Principal certSubject) {
	if(certSubject == null) {
	    return false;
	}
	    
	String subjectName = certSubject.toString();
	boolean ok = WHITE_LIST.contains(subjectName);
	
	if(logger.isDebugEnabled()) {
	    logger.debug("check whitelist, got: '" + certSubject +"'");
	    logger.debug("certificate is allowed: " + ok);
	}
	
	return ok;
    }
    
    /**
     * OPTIONS requests pass without credentials. Otherwise only the presence of a non-empty
     * X-AccessToken value is checked here.
     */
    private boolean isAllowedWithoutCertRequest(HttpServletRequest request) {

	if(isOptionsRequest(request))
	    return true;
	if(hasTokenHeader(request))
	    return true;
	
	return false;
    }

    private boolean hasTokenHeader(HttpServletRequest request) {
	String oneTimeToken = request.getHeader(ONE_TIME_TOKEN_HEADER);
	if (logger.isDebugEnabled())
	    logger.debug("Found one time token in request: " + (oneTimeToken != null && !oneTimeToken.isEmpty()));

	return (oneTimeToken != null && !oneTimeToken.isEmpty());
    }
    
    private boolean isOptionsRequest(HttpServletRequest request) {
	return(request.getMethod().equalsIgnoreCase("OPTIONS"));
    }    
}
