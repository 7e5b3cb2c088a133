/*
 * Builds and carries the per-call context of the CMIS gateway: tenant, user, repository name and
 * key, account, certificate subject and request hints. A context is built in one of three ways:
 * from an HTTP request (with separate parsing for the Cloud Foundry runtime and for other
 * runtimes), from an existing CMIS CallContext, or from a tenant and user for admin use. It also
 * decides whether reads may go to replica nodes, using one static OperationHistoryCache shared by
 * every context. startWriteOperation records changes in that cache, and startReadOperation
 * consults it, so one of the start methods must run before isReadMetaDataFromSlaves or
 * isReadContentFromSlaves is read. The remaining state is plain hints, transport state and
 * optional detailed profiling data that callers set and read during the call.
 */
package com.sap.ecm.gateway.commons.util;

import com.mongodb.AggregationOutput;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.sap.ecm.gateway.commons.mongobasic.ConstDbsAndCollections;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.profiling.VmInfo;
import com.sap.ecm.server.internal.AbstractEcmContext;
import com.sap.ecm.server.internal.AbstractTracer;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.chemistry.opencmis.commons.data.ExtensionsData;
import org.apache.chemistry.opencmis.commons.enums.CmisVersion;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.server.CallContext;
import org.apache.chemistry.opencmis.server.shared.BasicAuthCallContextHandler;
import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

public class EcmContext extends AbstractEcmContext {
    /**
     * Sentinel for mongoMasterCounter meaning no counter has been stored; clearMasterCounter
     * writes it back.
     */
    public static final int MASTER_COUNTER_NOT_SET = -1;
    
    /**
     * Header names read by the request constructor. Only the exact value "true" switches on the
     * boolean ones.
     */
    public static final String ECM_REP_USER = "X-EcmUserEnc";
    public static final String ECM_REP_UNIQUE_NAME = "X-EcmRepUniqueNameEnc"; 
    public static final String ECM_ADDITIONAL_PRINCIPALS = "X-EcmAddPrincipals";
    public static final String ECM_SEARCH_LANGUAGES = "X-EcmSearchLanguages";
    public static final String ECM_CMIS_DOC_VERSIONABLE = "X-CmisDocVersionable";
    public static final String ECM_CMIS_ACL_FOR_LAST = "X-CmisAclForLast";
    public static final String ECM_CMIS_GET_CHILDREN_PWC = "X-CmisGetChildrenPwc";
    public static final String ECM_MAX_NUM_OLD_VERS_AUTO_REM = "X-EcmMaxNumOldVersAutoRem";
    
    /**
     * The repository key, account and tenant names also serve as keys for values read from a
     * CallContext in the CallContext constructor.
     */
    public static final String ECM_REP_KEY = "X-EcmRepKeyEnc";
    public static final String ECM_ACCOUNT = "SAP-Ecm-Account";
    public static final String ECM_TENANT = "SAP-Ecm-Tenant";
    private static final String HTTPHEADER_SAP_ECM_ENCRYPTION = "SAP-Ecm-Encryption";
    /**
     * Accepted values of the encryption header, compared case-insensitively. Any other value is
     * rejected with CmisInvalidArgumentException.
     */
    private static final String ASE_128 = "ASE_128";
    private static final String ASE_256 = "ASE_256";
    private static final String HTTPHEADER_SAP_FULL_TEXT = "SAP-Full-Text";
    
    public static final String ECM_NO_LAST_MOD_UPDATE = "X-EcmNoLastModUpdate";  //value 'true' is suppress lastModDate update
    public static final String ECM_READ_FROM_MASTER = "X-EcmReadFromMaster"; //value 'true' is read from master only 
    
    public static final String ECM_SIMPLE_DR_INFOS = "X-EcmSimpleDrInfos";
    public static final String ECM_MULTI_DC_INFOS = "X-EcmMultiDcInfos";
    
	private static Logger logger = Logger.getLogger(EcmContext.class);
    
    /**
     * Static, so read/write history is shared by all contexts and threads in the VM. That is what
     * lets a read in one request see a recent write by the same user in another.
     */
    private final static OperationHistoryCache HISTORY_CACHE = new OperationHistoryCache(500, 120000, 120000, 120000);

    private HttpServletRequest httpRequest = null;
    
    /**
     * Only setCmisVersion changes this, and it rejects null, so the getter never returns null.
     */
    private CmisVersion cmisVersion = CmisVersion.CMIS_1_1; // Decides what version of processing will be used for Cmis calls.,
    											  // default is CMIS 1.1
    
    private String tenantId; // $NON-NLS-L$ // $NON-NLS-P$
    private String userId;
    private String uniqueRepName; // $NON-NLS-L$ // $NON-NLS-P$
    
    
    protected String account = null;
    private Boolean virusScannerStatus = null;
    /**
     * Starts at zero rather than null, so getChangeLogDuration returns 0 until a value is set.
     */
    private Long changeLogDuration = 0l;

    private String hashAlgorithms = null;
    private String application = null;
    private String component = null;
    
    
    
    /**
     * Set only through getAdminContext. When true, the slave-read getters refuse to report true.
     */
    protected boolean isAdminContext = false;
    
    /**
     * True only for contexts built from a request or a CallContext, or after setOriginalContext.
     * Contexts from the tenant/user constructor leave it false, so their writes are not recorded
     * in the history cache and their reads never go to slaves.
     */
    private boolean checkIfReadFromSlaveAllowed = false;
    private boolean readMetaDataFromSlaves = false;
    private boolean readContentFromSlaves = false;
    /**
     * Holds MASTER_COUNTER_NOT_SET until setMongoMasterCounter stores a value; clearMasterCounter
     * resets it.
     */
    private int mongoMasterCounter = MASTER_COUNTER_NOT_SET;
    
    
    
    protected String repositoryKey; // repository key taken from the request
    
    protected String certificateSubject = null; 
    
    /**
     * Stays null when no encryption header was sent or when the 128 value was sent; only the 256
     * value sets it.
     */
    private Integer contentEncryptionLength = null;  //will be set by a header of the http request
    /**
     * Null means not requested. The request path sets only true, while the CallContext path always
     * stores a parsed true or false.
     */
    private Boolean fullTextIndexed = null;  //will be set by a header of the http request, if needed
    /**
     * Lazily computed cache for isUserInEcmRole. A value preset through setIsUserInEcmRole is
     * returned without consulting the request.
     */
    private Boolean isUserInEcmRole = null; 
    
    /**
     * Set when a non-CF request had no authenticated principal; isUserInEcmRole then returns true.
     */
    private boolean isLocalUnauthenticated = false; 
    
    public final static String CERT_HEADER_NAME = "ssl_client_cert"; //$NON-NLS-L$ //this is the name of the certificate header for authentication
    
    private TransportState transportState = new TransportState();
    
    private boolean noResetMasterException = false;  
    private boolean hintIgnoreOwner = false;  
    private boolean hintNoPath = false;
    /**
     * A non-null list, even an empty one, makes isHintOldVersions report true.
     */
    private List<String> oldVersionIndexes = null; 
    
    private DetailedProfiler detailedProfiler = null;
		
    private boolean isMassOperation = false; 
    private boolean noLastModUpdate = false; 
    
    private boolean isSimpleDrContext = false;
    private Map<String, String> simpleDrProps = null;
    
    private boolean transferContext = false;
    private Map<String, String> transferProps = null;
    
    
    /**
     * Holds the optional request hints parsed in the constructors and the hosts collected by
     * addDetailedProfilerEntry.
     */
    private AdditionalContextInfo additionalContextInfo = new AdditionalContextInfo(); 
   
    /**
     * Builds a context through the tenant/user constructor and marks it as admin, so slave reads
     * stay off for it.
     */
    public static EcmContext getAdminContext(String tenantId, String userId) {
    	EcmContext adminContext = new EcmContext(tenantId, userId);
    	adminContext.setAdminContext(true);
    	return adminContext;
    }
    public static EcmContext getAdminContext(String tenantId) {
    	// Uses the built-in admin user id when no user is given.
    	return getAdminContext(tenantId, "{sap:builtin}admin"); //$NON-NLS-L$
    }
    public static EcmContext getAdminContext() {
    	// The built-in admin id is passed as the tenant id as well, and the overload above adds it
    	// again as the user.
    	return getAdminContext("{sap:builtin}admin"); //$NON-NLS-L$
    }
    
    
    /**
     * Returns the subject DN of the client certificate sent base64-encoded in the ssl_client_cert
     * header. Returns null when the header is absent or the decoded bytes do not parse as X.509;
     * parse failures are logged, not thrown.
     */
    public static String extractCertificateSubject(HttpServletRequest httpRequest) {
    	String certificateString = httpRequest.getHeader(CERT_HEADER_NAME);
    	String certificateSubject = null;
    	Base64 base64 = new Base64();
    	if (certificateString != null) {
	        // CertificateFactory below receives the decoded bytes, not the header text.
	        byte[] certificateBytes = base64.decode(certificateString);  //decoding of certificate string base 64
	        try
	        {
	            CertificateFactory cf = CertificateFactory.getInstance("X.509");
	            X509Certificate x509 = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certificateBytes));
	            certificateSubject = x509.getSubjectDN().toString();
			} catch (CertificateException e) {
				AbstractTracer.logError(logger, 
    			  new StringBuilder("No valid certificate: {}").append(e.getMessage()).toString(), null, null, null );
			}
    	}
    	return certificateSubject;
    }
    
    /**
     * Creates a context for the given tenant and user.
     * @param tenantId 
     * @param userId 
     */
    public EcmContext(final String tenantId, final String userId) {
    	// Null values are only logged with a stack trace and still stored, so getters may return
    	// null for such contexts.
    	if ((tenantId == null) || (userId == null)) {
    		String s = new StringBuilder("tenant or user is null - tenant: ").append(tenantId).append(" - user: ").append(userId).toString();
    		Tracer.logWarningWithStacktrace(logger, s, null);
    	}
        this.tenantId = tenantId; 
        this.userId = userId;
    }
    
    /**
     * Creates a context from the http request.
     * @param request
     */
    public EcmContext(final HttpServletRequest request) {
    	// Reading a null request would fail at the first header access, so it is rejected up front
    	// with a CmisRuntimeException.
    	if (request == null) {
    		throw Tracer.createCmisRuntimeException("http request is null", null, null, null, logger);
    	}
    	// Request-built contexts take part in master/slave routing through the history cache.
    	checkIfReadFromSlaveAllowed = true; //read from master must have been checked
    	httpRequest = request; 
    	
    	// Identity parsing differs by runtime: initCf fails with CmisInvalidArgumentException when
    	// the repository name, key or account is missing, while initNonCf falls back to older
    	// headers.
    	if (ConstDbsAndCollections.isCloudFoundryRuntime()) {
    		initCf(request);
    	}
    	else {
    		initNonCf(request);
    	}
    	
        String encodedPrincipals = httpRequest.getHeader(ECM_ADDITIONAL_PRINCIPALS);
        if (encodedPrincipals != null && encodedPrincipals.length() > 0) {
        	// The principals header is URL-decoded here before splitting, unlike the CallContext
        	// constructor, which splits the raw value.
        	encodedPrincipals = decodeUTF8(encodedPrincipals);
        	additionalContextInfo.setAdditionalPricipals(EcmUtils.decodeToList(encodedPrincipals));
        }
        
        String searchLanguagesString = httpRequest.getHeader(ECM_SEARCH_LANGUAGES);
        if (searchLanguagesString != null) {    
        	additionalContextInfo.setSearchLanguages(searchLanguagesString);
        }
        
        String cmisDocumentIsVersionable = httpRequest.getHeader(ECM_CMIS_DOC_VERSIONABLE);
        if (Boolean.TRUE.toString().equals(cmisDocumentIsVersionable)) {
        	additionalContextInfo.setCmisDocVersionable(true);
        }

        String setAclForLastVersion = httpRequest.getHeader(ECM_CMIS_ACL_FOR_LAST);
        if (Boolean.TRUE.toString().equals(setAclForLastVersion)) {
        	additionalContextInfo.setAclForLastVersion(true);;
        }
        
        String getChildrenPwc = httpRequest.getHeader(ECM_CMIS_GET_CHILDREN_PWC);
        if (Boolean.TRUE.toString().equals(getChildrenPwc)) {
        	additionalContextInfo.setGetChildrenPwc(true);;
        }
        
        
        String maxNumOldVersString = httpRequest.getHeader(ECM_MAX_NUM_OLD_VERS_AUTO_REM);
        if (maxNumOldVersString != null) {
        	// A non-numeric header value throws NumberFormatException here. Zero or negative
        	// values are ignored, leaving the additional-info default untouched.
        	Integer maxNumOfOldVersions = new Integer(maxNumOldVersString);
        	if (maxNumOfOldVersions > 0) {
        		additionalContextInfo.setMaxNumOldVersionsAutoRemove(maxNumOfOldVersions);
        	}
        }
        
        // When this flag is set, startReadOperation keeps both slave-read flags false regardless
        // of the history cache.
        String readFromMaster = httpRequest.getHeader(ECM_READ_FROM_MASTER);
        if (Boolean.TRUE.toString().equals(readFromMaster)) {
        	additionalContextInfo.setHttpReadFromMaster(true);
        }
        
        String simpleDrInfos = httpRequest.getHeader(ECM_SIMPLE_DR_INFOS);
        if (Boolean.TRUE.toString().equals(simpleDrInfos)) {
        	additionalContextInfo.setSimpleDrInfos(true);
        }
        
        String multiDcInfos = httpRequest.getHeader(ECM_MULTI_DC_INFOS);
        if (Boolean.TRUE.toString().equals(multiDcInfos)) {
        	additionalContextInfo.setMultiDcInfos(true);
        }
        
        // Must run last, because it reads account, repository name, tenant and user, which the
        // init methods fill in.
        VmInfo.setThreadAnnotation(getAccount(), getUniqueRepName(), getTenant(), getUsername(), request.getMethod() + " " + request.getRequestURL());
    }
    
    private void initCf(final HttpServletRequest request) {
	    	
	    // The request passed in is the same object already stored in httpRequest by the
	    // constructor, so either reference gives the same headers.
	    String authHeader = httpRequest.getHeader("Authorization");
			
		// No usable Authorization header: null, or at most six characters, which is too short to
		// hold "basic " plus credentials. The repository name and key must then come from their
		// headers, and each is required and URL-decoded.
		if ((authHeader == null) || (authHeader.length() <= 6)) {
			uniqueRepName = httpRequest.getHeader(ECM_REP_UNIQUE_NAME);
			if (uniqueRepName != null && uniqueRepName.length() > 0) {
	            uniqueRepName = decodeUTF8(uniqueRepName);
	        } else {
	        	throw new CmisInvalidArgumentException("uniqueRepName is empty");
	        }
			
			repositoryKey = httpRequest.getHeader(ECM_REP_KEY);
			if (repositoryKey != null && repositoryKey.length() > 0) {
				repositoryKey = decodeUTF8(repositoryKey);
			} else {
				throw new CmisInvalidArgumentException("repo key is empty");
	        }
		}
		else {
			String authHeaderLower = authHeader.toLowerCase(Locale.ENGLISH);
			// The scheme check is case-insensitive. substring(6) skips the "basic " prefix, for
			// example "Basic cmVwbzprZXk=" decodes to "repo:key".
			if (authHeaderLower.startsWith("basic")) { //$NON-NLS-L$
			    // get encoded repository name and key, comes after "BASIC "
			    Base64 base64 = new Base64();
			    String userAndPassword = null;
			    try {
			        userAndPassword = new String(base64.decode(authHeader.substring(6)), "ISO-8859-1"); //$NON-NLS-L$
			    } catch (UnsupportedEncodingException e) {
			        throw new CmisRuntimeException(e.getMessage(), e);
			    }
			    int x = userAndPassword.indexOf(':');
			    // The name is the text before the first colon and must be non-empty. The key is
			    // taken only when more than one character follows the colon: "repo:ab" (x=4,
			    // length 7 > 6) gives key "ab", while "repo:a" leaves the key null.
			    if (x > 0) {
			    	uniqueRepName = userAndPassword.substring(0, x);
			    	if (userAndPassword.length() > (x + 2)) {
			    		repositoryKey = userAndPassword.substring(x + 1);
			    	}
			    } 
			}
			// This check also catches a non-basic scheme, because neither field is set in that
			// case.
			if ((uniqueRepName == null) || uniqueRepName.isEmpty() ||  
				(repositoryKey == null) || repositoryKey.isEmpty()) {
				throw new CmisInvalidArgumentException("invalid authorisation header");
			}
		}
			
		// In this runtime the user comes only from the user header; without it the call runs as
		// the built-in anonymous user.
		userId = httpRequest.getHeader(ECM_REP_USER);
		if (userId != null && userId.length() > 0) {
		    userId = decodeUTF8(userId);
		} else {
			userId = "{sap:builtin}anonymous";
		}
		
		try {
			// The account is derived from the repository key, so the key must be known by now. A
			// RuntimeException from that lookup is reported as an invalid repository key.
			account = CloudFoundryUtils.getAccountFromKey(repositoryKey);
		} catch (RuntimeException re) {
			throw new CmisInvalidArgumentException("invalid repo key", re);
		}

		if (account != null && account.length() > 0) {
		    account = decodeUTF8(account);
		} else {
			throw new CmisInvalidArgumentException("account is empty");
		}
		// Every context built on this path gets the same fixed tenant id.
		tenantId = "cf_default_id";
    }

    private void initNonCf(final HttpServletRequest request) {
    	
        // The current key header is URL-decoded. The fallback headers below are used as given,
        // without decoding.
        repositoryKey = httpRequest.getHeader(ECM_REP_KEY);
       if (repositoryKey != null && repositoryKey.length() > 0) {
            repositoryKey = decodeUTF8(repositoryKey);
        } else {
            // The info log is written whenever the current header is missing, even when the
            // fallback header is missing too.
            repositoryKey = httpRequest.getHeader("X-EcmRepKey");
            AbstractTracer.logInfo(logger, "Deprecated header in use: X-EcmRepKey", null, null, true, null); //$NON-NLS-L$.
            if (repositoryKey == null) {
               repositoryKey = httpRequest.getHeader("EcmRepKey");
               AbstractTracer.logInfo(logger, "Deprecated header in use: EcmRepKey", null, null, true, null); //$NON-NLS-L$.
            }
        }

        uniqueRepName = httpRequest.getHeader(ECM_REP_UNIQUE_NAME);
        if (uniqueRepName != null && uniqueRepName.length() > 0) {
            uniqueRepName = decodeUTF8(uniqueRepName);
        } else {
            uniqueRepName = httpRequest.getHeader("X-EcmRepUniqueName");
            AbstractTracer.logInfo(logger, "Deprecated header in use: X-EcmRepUniqueName", null, null, true, null); //$NON-NLS-L$.
            if (uniqueRepName == null) {
                uniqueRepName = httpRequest.getHeader("EcmRepUniqueName");
                AbstractTracer.logInfo(logger, "Deprecated header in use: EcmRepUniqueName", null, null, true, null); //$NON-NLS-L$.
            }
        }
         
        String noLastModUpdateString = httpRequest.getHeader(ECM_NO_LAST_MOD_UPDATE);   
        // Matching is case-sensitive: only "true" suppresses the last-modified update.
        if (noLastModUpdateString != null && noLastModUpdateString.equals(Boolean.TRUE.toString())) {
        	noLastModUpdate = true;
        }
         
        String ecmEncryption = (String) httpRequest.getHeader(HTTPHEADER_SAP_ECM_ENCRYPTION);
        if (ecmEncryption != null) {
             ecmEncryption = decodeUTF8(ecmEncryption);
             // The header is URL-decoded before the case-insensitive comparison. The 256 value
             // sets the key length, the 128 value leaves it null, and anything else rejects the
             // request.
             if (ecmEncryption.equalsIgnoreCase(ASE_256)) {
                 contentEncryptionLength = Const.CONTENT_ENCR_KEY_LENGTH_256;
             } else if (ecmEncryption.equalsIgnoreCase(ASE_128)) {
             	    // nothing to set, the length stays unset
             } else 	{
                 throw new CmisInvalidArgumentException("wrong encryption header provided: " + ecmEncryption);
             }
        } 

        String fullText = (String) httpRequest.getHeader(HTTPHEADER_SAP_FULL_TEXT);
	    if (fullText != null) {
	      // After decoding and trimming, only an exact "true" sets the flag; other values leave it
	      // null rather than false.
	      fullText = decodeUTF8(fullText).trim();  
	      if (Boolean.TRUE.toString().equals(fullText)) {
	    	  fullTextIndexed = true;
	      }
	    } 
	              
        String authenticatedUserName = null;
	    if (httpRequest.getUserPrincipal() != null) {
	    	authenticatedUserName = httpRequest.getUserPrincipal().getName();
	    }

	    // computeAccount may set userId for one specific account/component pair. The user
	    // selection below runs afterwards and replaces that value when a principal exists or the
	    // Basic-auth map is returned.
	    computeAccount(httpRequest);
	    setCertificate(httpRequest);



		if (authenticatedUserName != null) {
			userId = authenticatedUserName;
		} else {
			// Without a container principal, the context is treated as local-unauthenticated and
			// the user is read from Basic-auth credentials through the OpenCMIS handler.
			isLocalUnauthenticated = true;
			BasicAuthCallContextHandler basic = new BasicAuthCallContextHandler();
			Map<String, String> callContextMap = basic.getCallContextMap(request);
			if (callContextMap != null) {
				// This can still be null if the map lacks a username, which the check below maps
				// to anonymous.
				userId = callContextMap.get("username"); //$NON-NLS-L$
			}
		}
		
		if (userId == null || userId.trim().isEmpty()) {
			userId = "{sap:builtin}anonymous";
		}
		
		
		// The tenant is not set earlier on this path, so for request-built contexts it always
		// comes from TenantApiHelper.
		if (tenantId == null) {
			tenantId = TenantApiHelper.getId(httpRequest);
		}    	
    }
    
   /** Creates a context taken from an already existing call context (e.g. when using the <code>EcmCmisService</code>)
     *
     * @param callContext
     */
    public EcmContext(final CallContext callContext) {
    	if (callContext == null) {
    		throw Tracer.createCmisRuntimeException("call context is null", null, null, null, logger);
    	}
    	// Contexts built from a CallContext also take part in slave-read routing, like
    	// request-built ones.
    	checkIfReadFromSlaveAllowed = true; //read from master must have been checked
        userId = callContext.getUsername();
        if (userId == null || userId.trim().isEmpty()) {
			userId = "{sap:builtin}anonymous";
		}
        // Values from the CallContext are used as stored, with no URL decoding, fallback headers
        // or account mapping.
        repositoryKey = (String) callContext.get(EcmContext.ECM_REP_KEY);
        uniqueRepName = (String) callContext.get(EcmContext.ECM_REP_UNIQUE_NAME);
        
        String ecmEncryption = (String) callContext.get(EcmContext.HTTPHEADER_SAP_ECM_ENCRYPTION);
        if (ecmEncryption != null) {
            // Same rule as the request path, except the value is not URL-decoded first.
            if (ecmEncryption.equalsIgnoreCase(EcmContext.ASE_256)) {
                contentEncryptionLength = Const.CONTENT_ENCR_KEY_LENGTH_256;
            } else 
            if (ecmEncryption.equalsIgnoreCase(EcmContext.ASE_128)) {
        	    // nothing to set, the length stays unset
            } else 	{
                throw new CmisInvalidArgumentException("wrong encryption parameter provided: " + ecmEncryption);
            }
        } //else nothing to do (no parameter got)
        
        String noLastModUpdateString = (String) callContext.get(EcmContext.ECM_NO_LAST_MOD_UPDATE);
       	if (noLastModUpdateString != null && noLastModUpdateString.equals(Boolean.TRUE.toString())) {
       		noLastModUpdate = true;
       	}
       
        
        // parseBoolean is case-insensitive and yields false for null, so here the flag is never
        // left null.
        fullTextIndexed =  Boolean.parseBoolean((String) callContext.get(EcmContext.HTTPHEADER_SAP_FULL_TEXT));
        
        String encodedPrincipals = (String) callContext.get(EcmContext.ECM_ADDITIONAL_PRINCIPALS);
        if (encodedPrincipals != null && encodedPrincipals.length() > 0) {
        	additionalContextInfo.setAdditionalPricipals(EcmUtils.decodeToList(encodedPrincipals));
        }
        
        String searchLanguagesString = (String) callContext.get(EcmContext.ECM_SEARCH_LANGUAGES);
        if (searchLanguagesString != null) {    
        	additionalContextInfo.setSearchLanguages(searchLanguagesString);
        }
       
        // Account and tenant are taken as given, so either may be null if the CallContext lacks
        // them.
        account = (String) callContext.get(EcmContext.ECM_ACCOUNT);
        tenantId = (String) callContext.get(EcmContext.ECM_TENANT);
    }

    public void setCertificate(HttpServletRequest httpRequest) {
    	// Overwrites any earlier subject, including with null when the request carries no valid
    	// certificate.
    	certificateSubject = extractCertificateSubject(httpRequest);
    }
    
    public void setCertificate(String certSubject) {
    	certificateSubject = certSubject;
    }
    
    private void computeAccount(HttpServletRequest request) {
        // The account is cleared first, so a value set earlier is not kept if no source provides
        // one.
        account = null;
        /*
         * The account is taken from the role access filter properties, else from the client certificate properties,
         * else (local or cloud foundry runtime) from the "X-Account" header.
         */
        Properties roleAccessFilterProperties = (Properties)request.getAttribute("roleAccessFilterProperties");
        Properties certProperties = (Properties)request.getAttribute("clientProperties");
        if (roleAccessFilterProperties != null) {
            // Role-filter properties take precedence, and their account is used without account
            // mapping.
            account = roleAccessFilterProperties.getProperty("account");   
        }
        else { 
	        if (certProperties != null) { // get account from certificate properties
	            account = certProperties.getProperty("account");  
	            application = certProperties.getProperty("appliance");
	            component = certProperties.getProperty("component");
	            // Mapping is looked up by the certificate's appliance and component. For example,
	            // account "a1" with appliance "app" and component "c" gives the key "app,c", and a
	            // map entry a1 -> {"app,c" -> "a2"} makes the account "a2".
	            account = getAccountMapping(account, combineApplicationAndComponent(application, component));
		        // Only this one account/component pair consults the S2S-Account header and the
		        // certificate's user property.
		        if ("ngjpinfra".equals(account) && "datamanager".equals(component)) { //this combination uses special header information
		        	//the "S2S-Account" header may switch the account; if it is missing, the account of the certificate is used.
		        	//a user given in the certificate properties replaces the user.
		        	String accountFromHeader = request.getHeader("S2S-Account");
		        	if (accountFromHeader != null && !accountFromHeader.isEmpty()) {
		        		account = accountFromHeader;
		        	}
		        	String userFromHeader = certProperties.getProperty("user");
		        	if (userFromHeader != null && !userFromHeader.isEmpty()) {
		        		userId = userFromHeader;
		        	}
		        }
	        } else {

	            // The X-Account header is honoured only when running locally or in the CF runtime.
	            if (EcmConfig.runsLocal() || ConstDbsAndCollections.isCloudFoundryRuntime()) {
	                account = httpRequest.getHeader("X-Account");        
	                // On this path, application and component are still null in a request-built
	                // context, so the combined key is null and getAccountMapping returns the
	                // header value unchanged.
	                account = getAccountMapping(account, combineApplicationAndComponent(application, component));
	            }
	        }
      

        }


        // Outside local mode an account is required, whichever source was tried.
        if (!EcmConfig.runsLocal() && account == null) {
            throw new CmisInvalidArgumentException("No account provided!");
        }
    
    }
    
    private String combineApplicationAndComponent (String application, String component) {
    	// The component is appended after a comma only when the component field is set. With a
    	// null application and component the result is null.
    	String result = application;
    	if (this.component != null) {
    		result = result + "," + component;
    	}
    	return result;
    }
    
    /**
     * Returns the account unchanged when the account, the application key or the configured
     * mapping is null, or when no entry exists for the account or application. Only a full match
     * replaces it.
     */
    private static String getAccountMapping(String account, String application) {
    	HashMap<String, HashMap<String, String>> tmpAccountMapping = EcmConfig.getAccountMapping();
    	if (account != null && application != null && tmpAccountMapping != null) {
    		HashMap<String, String> appMapping = tmpAccountMapping.get(account);
    		if (appMapping == null) {
    			return account;
    		}
    		String mappedAccount = appMapping.get(application);
    		if (mappedAccount == null) {
    			return account;
    		}
    		return mappedAccount;
    	}
    	return account;
    }

    
    public String getTenant() {
        return tenantId;
    }

    public String getUsername() {
        return userId;
    }

    public String getUniqueRepName() {
        return uniqueRepName;
    }
    
	public void setUniqueRepName(String uniqueRepName) {
		this.uniqueRepName = uniqueRepName;
	}

    public boolean isReadMetaDataFromSlaves() {
    	// Admin contexts must not read from slaves. In test mode this is raised as an exception,
    	// otherwise it is logged as an error and false is returned.
    	if (readMetaDataFromSlaves && isAdminContext ) {
    		if (EcmConfig.runsInTestMode()) {
    			throw new CmisRuntimeException();
    		}
    		AbstractTracer.logError(logger, "isReadMetaDataFromSlaves", null, null, this);
    		return false; //never read from slaves in an admin context
    	}
    	return readMetaDataFromSlaves;
    }
    
    public boolean isReadContentFromSlaves() {
    	// Same admin guard as isReadMetaDataFromSlaves, applied to content reads.
    	if (readContentFromSlaves && isAdminContext) {
    		if (EcmConfig.runsInTestMode()) {
    			throw new CmisRuntimeException();
    		}
    		AbstractTracer.logError(logger, "isReadContentFromSlaves", null, null, this);
    		return false; //never read from slaves in an admin context
    	}
    	return readContentFromSlaves;
    }

	
	/**
	 * Writes always go to the master, so both slave flags are cleared first. For routing-enabled
	 * contexts, the write is recorded per repository and user so later reads by that user can be
	 * sent to the master.
	 */
	public void startWriteOperation(final String repositoryId, WriteScope writeScope, ExtensionsData exData) {
		log(repositoryId, "startWriteOperation: start");
	    readMetaDataFromSlaves = false;
	    readContentFromSlaves = false;
	    if (checkIfReadFromSlaveAllowed) { 
	    	boolean metadataChange = false;
	    	boolean contentChange = false;
	    	
	    	// ALL marks both kinds of change, META_DATA and CONTENT mark one each, and a null
	    	// scope is rejected with CmisInvalidArgumentException.
	    	if (writeScope == WriteScope.ALL) {
	    		metadataChange = true;
	    		contentChange = true;
	    	} else if (writeScope == WriteScope.META_DATA) {
	    		metadataChange = true;
	    	} else if (writeScope == WriteScope.CONTENT) {
	    		contentChange = true;
	    	} else {
	    		throw new CmisInvalidArgumentException("write scope is not set");
	    	}
	    	
	    	getHistoryCache().setChanges(repositoryId, userId, metadataChange, contentChange);
	    } 
	    log(repositoryId, "startWriteOperation: end");
	}
	
	/**
	 * Clears the slave flags, then either keeps them off when the read-from-master header was
	 * sent, or takes them from the history cache indicator for this repository and user. Contexts
	 * with routing disabled stay on the master.
	 */
	public void startReadOperation(final String repositoryId, ReadScope readScope, ExtensionsData exData) {
		log(repositoryId, "startReadOperation: start");
		readMetaDataFromSlaves = false;
	    readContentFromSlaves = false;
	    
	    if (additionalContextInfo.isHttpReadFromMaster()) { //means read from master only
	    	readMetaDataFromSlaves = false;
		    readContentFromSlaves = false;
	    } else if (checkIfReadFromSlaveAllowed) {
	    	OperationHistoryCache.MasterSlaveIndicator indicator = getHistoryCache().getMasterSlaveIndicator(repositoryId, getUsername());
	    	readMetaDataFromSlaves = indicator.readMetadataFromSlave();
	    	readContentFromSlaves = indicator.readContentFromSlave();
	    } 
	    log(repositoryId, "startReadOperation: end");
	}    
	
    /**
     * Every instance shares the static cache unless a subclass overrides this method.
     */
    protected OperationHistoryCache getHistoryCache() {
    	return HISTORY_CACHE;
    }
    
	/**
	 * Forces master reads for the current operation. Callers can save the previous flags and
	 * restore them with resetReadFromSlaves.
	 */
	public void startReadFromMasterOperation(final String repositoryId, ExtensionsData exData) {
		log(repositoryId, "startReadFromMasterOperation: start");
	    readMetaDataFromSlaves = false;
	    readContentFromSlaves = false;
	    log(repositoryId, "startReadFromMasterOperation: end");
	}
	
    /**
     * Restores flags saved before a temporary change such as startReadFromMasterOperation.
     */
    public void resetReadFromSlaves(final boolean oldReadMetaDataFromSlaves, final boolean oldReadContentFromSlaves) {
    	this.readMetaDataFromSlaves = oldReadMetaDataFromSlaves;
    	this.readContentFromSlaves = oldReadContentFromSlaves;
    }
    
    
    private void log(String repositoryId, String message) {
    	// The history cache indicator is only queried when debug logging is on, so this method has
    	// no effect on routing.
    	if (logger.isDebugEnabled()) {
		Tracer.logDebug(logger,
			new StringBuilder(String.valueOf(message)). 
		    append(" - readMetaDataFromSlaves: ").append(readMetaDataFromSlaves) 
			.append(" - readContentFromSlaves: ").append(readContentFromSlaves).toString(), null, null);
    	OperationHistoryCache.MasterSlaveIndicator indicator = getHistoryCache().getMasterSlaveIndicator(repositoryId, getUsername());
		Tracer.logDebug(logger, new StringBuilder("Indicator-readMetaDataFromSlaves: ").append(indicator.readMetadataFromSlave()) 
			.append(" - Indicator-readContentromSlaves: ").append(indicator.readContentFromSlave()).toString(), null, null);
		} 
    }
    /**
     * Sets the <code>HttpServletRequest</code> of the original context.
     *
     * @param request
     */
    protected void setOriginalContext(final HttpServletRequest request) {
        this.httpRequest = request;
        // Giving a context a request also enables slave-read routing, as in the request
        // constructor.
        checkIfReadFromSlaveAllowed = true; //read from master must have been checked
    }
    
    /**
     * @return the isAdminContext
     */
    public boolean isAdminContext() {
		return isAdminContext;
	}

	/**
	 * @param isAdminContext the isAdminContext to set
	 */
	private void setAdminContext(boolean isAdminContext) {
		this.isAdminContext = isAdminContext;
	}
	/**
	 * The repository key.
	 */
	public String getRepositoryKey() {
		return this.repositoryKey;
	}

	public boolean isUserInEcmRole() {
	    // Local unauthenticated requests pass this check without a role lookup.
	    if (isLocalUnauthenticated) {
            return true;
        }
        
        // The role is looked up once and cached. Without a request, the result is false.
        if (isUserInEcmRole == null) {
            isUserInEcmRole = false; //default
            if (httpRequest != null && httpRequest.isUserInRole("EcmUser")) {
                isUserInEcmRole = true;
            }
        }
        return isUserInEcmRole;
	}
	  
	public String getCertificateSubject(){
		return certificateSubject;
	}

	/**
	 * This method returns the account.
	 */
	public String getAccount() {
		return account;
	}

	/**
	 * This method returns the virus scanner status.
	 */
	public Boolean getVirusScannerStatus(){
		return virusScannerStatus;
	}
	
	/**
	 * This method returns the changeLogDuration, the time for which entries have to be kept in the changelog.
	 * @return changeLogDuration
	 */
	public Long getChangeLogDuration() {
		return changeLogDuration;
	}
	
	public String getHashAlgorithms() {
		return hashAlgorithms;
	}
	
	public void setAccount(String account) {
		// The given account goes through the same mapping as certificate accounts, using the
		// application and component stored at call time.
		this.account = getAccountMapping(account, combineApplicationAndComponent(application, component));
	}

	public void setVirusScannerStatus(Boolean virusScannerEnabled) {
		this.virusScannerStatus = virusScannerEnabled;
	}

	public void setChangeLogDuration(Long changeLogDuration){
		this.changeLogDuration = changeLogDuration;
	}
	
	public void setHashAlgorithms(String hashAlgorithms) {
		this.hashAlgorithms = hashAlgorithms;
	}
	
	public void setRepositoryKey(String repositoryKey) {
		this.repositoryKey = repositoryKey;
	}

	public void setCertificateSubject(String certificateSubject) {
		this.certificateSubject = certificateSubject;
	}
	
	public void setIsUserInEcmRole(Boolean isUserInEcmRole) {
		this.isUserInEcmRole = isUserInEcmRole;
	}
	public void setApplication(String application) {
		this.application = application;
	}
	public String getApplication() {
		return application;
	}
	/**
	 * This decodes the input via utf 8. The input will be delivered e.g. via a http header, so it might only contain ascii characters
	 *
	 * @param message
	 * @return the decoded input
	 */
	public static String decodeUTF8(final String message) {
            // URL-decodes header values: "%20" and "+" both become a space, so "a%20b+c" gives "a
            // b c". A malformed percent sequence makes URLDecoder throw IllegalArgumentException,
            // which is not caught here.
            try {
                return URLDecoder.decode(message, "UTF-8"); //$NON-NLS-L$
            } catch (UnsupportedEncodingException e) {
            	// UTF-8 is a required charset in Java, but the checked exception is still logged
            	// and wrapped in a CmisRuntimeException.
            	AbstractTracer.logError(logger,
      			  new StringBuilder("Could not decode input").append(message).toString(), e, null, null );
            	throw Tracer.createCmisRuntimeException(
	      			 new StringBuilder("Could not decode input").append(message).toString(), null, null, e, logger); 
            }
        }	
	    public String getComponent() {
        return component;
        }


	public int getMongoMasterCounter() {
		return mongoMasterCounter;
	}
	
	public void setMongoMasterCounter(int mongoMasterCounter) {
		this.mongoMasterCounter = mongoMasterCounter;
	}
	
	public void clearMasterCounter() {
		// Resets to the not-set sentinel so a later call does not reuse a stored counter.
		setMongoMasterCounter(MASTER_COUNTER_NOT_SET);
	}
	  
    /**
     * Transport flags and ids are kept in a separate TransportState object; these methods only
     * delegate to it.
     */
    public boolean isTranportContext() {
        return transportState.isTransportContext(); 
    }

    public void setTranportContext(boolean isTranportContext) {
    	transportState.setTransportContext(isTranportContext);
    }

    public boolean isStableIds() {
        return transportState.isStableIds(); 
    }

    public void setStableIds(final boolean stableIds, final String objectId, final String versionSeriesId, final String versionCheckedOutId) {
        transportState.setStableIds(stableIds, objectId, versionSeriesId, versionCheckedOutId);
    }

    public String getTransportObjectId() {
         return transportState.getTransportObjectId();
    }

    public String getTransportVersionSeriesId() {
        return transportState.getTransportVersionSeriesId(); 
    }
    public String getTransportVersionCheckedOutId(){
    	return transportState.getTransportVersionCheckedOutId();
    }
    public void setNameOfVersionBefore(String nameOfVersionBefore) {
    	transportState.setNameOfVersionBefore(nameOfVersionBefore);
    }
    
    public String getNameOfVersionBefore() {
    	return transportState.getNameOfVersionBefore();
    }
    
    
	public CmisVersion getCmisVersion() {
		return cmisVersion;
	}

	public void setCmisVersion(CmisVersion cmisVersion) {
		if (cmisVersion == null) {
			throw new CmisInvalidArgumentException("cmis version is null");
		}
		this.cmisVersion = cmisVersion;
	}
	public AdditionalContextInfo getAdditionalContextInfo() {
		return additionalContextInfo;
	}

	public Integer getContentEncryptionLength() {
		return contentEncryptionLength;
	}


	public Boolean getFullTextIndexed() {
		return fullTextIndexed;
	}


	public boolean isNoResetMasterException() {
		return noResetMasterException;
	}


	public void setNoResetMasterException(boolean noResetMasterException) {
		this.noResetMasterException = noResetMasterException;
	}


	public HttpServletRequest getHttpRequest() {
		return httpRequest;
	}


	public boolean isHintIgnoreOwner() {
		return hintIgnoreOwner;
	}


	public void setHintIgnoreOwner(boolean ignoreOwner) {
		this.hintIgnoreOwner = ignoreOwner;
	}
    
    public boolean isHintNoPath() {
        return hintNoPath;
    }
    
    
    public void setHintNoPath(boolean hintNoPath) {
        this.hintNoPath = hintNoPath;
    }
    
    
    /**
     * Profiling must never break a call, so RuntimeExceptions are logged as warnings and
     * swallowed. A second call replaces any running profiler after a warning, and a profiler is
     * created only when DetailedProfiler reports itself active for these message objects.
     */
    public void startDetailedProfiling(final long startTime, final Object[] messageObjects) {
    	try {
    		if (detailedProfiler != null) {
    			Tracer.logWarning(logger, "startDetailedProfiling called more than once", null, this);
    		}
    		if (DetailedProfiler.isActive(messageObjects)) {
    			detailedProfiler = new DetailedProfiler();
    			detailedProfiler.cmisStart(messageObjects, startTime, this);
    		}
    	} catch (RuntimeException re) {
			Tracer.logWarning(logger, "startDetailedProfiling failed", re, this);
    	}
    }
    
    /**
     * The profiler is cleared in the finally block, even if stopping fails, so a later start
     * begins fresh.
     */
    public void stopDetailedProfiling(final long endTime) {
    	if (detailedProfiler != null) {
    		try {
    			detailedProfiler.cmisStop(endTime);
        	} catch (RuntimeException re) {
    			Tracer.logWarning(logger, "stopDetailedProfiling failed", re, this);
        	} finally {
        		detailedProfiler = null;
        	}
    	}
    }
    
    /**
     * Adds the database operation to the active profiler, if there is one. For request-built
     * contexts it also records the serving host and timing from the cursor in the additional
     * context info.
     */
    public void addDetailedProfilerEntry(final long startTime, final long endTime, final DBObject query, final DBCursor cursor, final AggregationOutput aggregate) {
    	try {
	    	if (detailedProfiler != null) {
	    		detailedProfiler.cmisAddOperation(startTime, endTime, query, cursor, aggregate);
	    	}
	    	if (httpRequest != null && cursor != null && cursor.getServerAddress() != null) {
	    		String host = cursor.getServerAddress().getHost();
	    		additionalContextInfo.addHost(host, startTime, endTime);
	    	}
    	} catch (RuntimeException re) {
			Tracer.logWarning(logger, "addDetailedProfilerEntry failed", re, this);
    	}
    }


	public boolean isMassOperation() {
		return isMassOperation;
	}


	public void setMassOperation(boolean isMassOperation) {
		this.isMassOperation = isMassOperation;
	}


	public boolean isNoLastModUpdate() {
		return noLastModUpdate;
	}


	public void setNoLastModUpdate(boolean noLastModUpdate) {
		this.noLastModUpdate = noLastModUpdate;
	}


	public void setHttpServletRequestForTest(HttpServletRequest testHttpServletRequest) {
		httpRequest = testHttpServletRequest;
	}


	public boolean isHintOldVersions() {
		// Only the presence of a list matters here, not whether it has entries.
		if (oldVersionIndexes != null) {
			return true;
		}
		return false;
	}


	public void setHintOldVersions(List<String> oldVersionIndexes) {
		this.oldVersionIndexes = oldVersionIndexes;
	}


	public List<String> getOldVersionIndexes() {
		return oldVersionIndexes;
	}


	public boolean isSimpleDrContext() {
		return isSimpleDrContext;
	}


	public void setSimpleDrContext(boolean isSimpleDrContext) {
		this.isSimpleDrContext = isSimpleDrContext;
	}


	public Map<String, String> getSimpleDrProps() {
		return simpleDrProps;
	}


	public void setSimpleDrProps(Map<String, String> simpleDrProps) {
		this.simpleDrProps = simpleDrProps;
	}


	public boolean isTransferContext() {
		return transferContext;
	}


	public void setTransferContext(boolean transferContext) {
		this.transferContext = transferContext;
	}


	public Map<String, String> getTransferProps() {
		return transferProps;
	}


	public void setTransferProps(Map<String, String> transferProps) {
		this.transferProps = transferProps;
	}

    
  
}
