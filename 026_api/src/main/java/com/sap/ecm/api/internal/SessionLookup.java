package com.sap.ecm.api.internal;

import com.sap.core.tenant.common.TenantData;
import com.sap.ecm.api.internal.impl.LandscapeHelper;
import com.sap.security.um.service.UserManagementAccessor;
import com.sap.security.um.user.PersistenceException;
import com.sap.security.um.user.User;
import com.sap.security.um.user.UserProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

import org.apache.chemistry.opencmis.client.api.SessionFactory;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;

/**
 * Internal helper class for retrieval of basic configuration parameters.
 */
public class SessionLookup {

    /**
     * This port replaces the port of any destination URL that has none.
     */
    private static final int S2S_HTTP_PORT = 8443;

    private static final Logger log = Logger.getLogger(SessionLookup.class);
    
    private static final String ECM_SERVER_URL_SYSTEM_PROPERTY_NAME = "ecm.server.url";
    
    /**
     * Checked once when the class loads; it decides whether the OSGi path or the reflective
     * ClassloadingBridge path is used.
     */
    private static final boolean isOSGi = (System.getProperty("osgi.install.area") != null);
    
    private static SessionFactory sessionFactory;
    
    private String specifiedDestinationName;
    private String actualDestinationName; // may differ from the specified destination e.g. if not specified
    private String ecmServerUrl;
    private String user;
    private String tenantId;

    
    public SessionLookup() {
        this(null, null, null);
    }

    public SessionLookup(String destinationName, String tenantId) {
        this(destinationName, tenantId, null);
    }
    
    /**
     * The URL and the user are resolved right here in the constructor, so the constructor can
     * throw CmisInvalidArgumentException, CmisRuntimeException or ServiceException.
     */
    public SessionLookup(String destinationName, String tenantId, String user) {
        this.specifiedDestinationName = destinationName;
        if (specifiedDestinationName == null) {
            actualDestinationName = LandscapeHelper.getDefaultEcmDestinationName();
        } else {
            actualDestinationName = specifiedDestinationName;
        }
        this.tenantId = tenantId;
        this.user = user;

        computeEcmServerUrlAndUser();
    }

    /**
     * OpenCmis factory used in this instance.
     * 
     * @return {@link SessionFactory} instantiated by OpenCmis.
     */
    public static SessionFactory getOpenCmisSessionFactory() {
        // This lazy initialisation has no synchronization, so concurrent first calls may create
        // more than one factory; only the last one is kept.
        if (sessionFactory == null) {
            sessionFactory = SessionFactoryImpl.newInstance();
            if (sessionFactory == null) {
                throw new ServiceException("Cannot instantiate OpenCmis SessionFactory.");
            }
        }
        return sessionFactory;
    }

    private void computeEcmServerUrlAndUser() {
        // check if the system property is set to provide the ECM server url
        String systemProp = System.getProperty(ECM_SERVER_URL_SYSTEM_PROPERTY_NAME);
        if (systemProp != null) {
            ecmServerUrl = addTenantSuffix(systemProp);
            log.info("Calculated ECM Server URL from system property is " + ecmServerUrl + ".");
            return;
        }
        
        DestinationHelper currentDestinationHelper;
        Properties destinationProperties = null;
        String destUrl = null;
        String destinationName = null;
        
        if (isOSGi)
        {
	        if (DestinationHelper.isDestinationFactoryAvailable()) {
	        	currentDestinationHelper = new DestinationHelper(actualDestinationName, specifiedDestinationName);
	
	            // There are two reasons, why we may not get a destination object:
	            // 1. The HTTP destination service is currently unavailable
	            // 	  -> we can happily fallback to localhost
	            // 2. The HTTP destination service is currently available
	            //    but the specified destination does not exist
	            //    -> this is an exception.
	            if (!currentDestinationHelper.verifyDestination()) {
	            	log.info("Could not find/inspect destination with name " + actualDestinationName);
	            } else {
		            destUrl = currentDestinationHelper.extractURLFromDestination();
		            destinationName = currentDestinationHelper.getName();
		            destinationProperties = currentDestinationHelper.getPropertiesFromDestination();
	            }
	        } else {
	        	// OSGi impl present, but no destination service - log this info, and continue with localhost
	        	log.error("DestinationService raised a NPE. Probably destination service bundles are not installed/started. Cannot use destination service and will fall back to localhost.");
	        }
        }
        else
        {
        	destinationProperties = LocalConfigurationServiceHelper.getEcmUrlFromDestinationService(actualDestinationName,  specifiedDestinationName);
        	if (destinationProperties != null)
        	{
        		destUrl = destinationProperties.getProperty("URL");
        		destinationName = actualDestinationName;
        	}
        	else
        	{
        		log.info("Local configuration service cannot find destination properties for " + actualDestinationName + ". Cannot use destinations and will fall back to localhost.");
        	}
        }
        
        // A missing URL or missing properties both lead to the localhost fallback. In that case
        // only the logged in user is used, and no tenant suffix is added.
        if (destUrl == null || destinationProperties == null) {
            // fall back to localhost and the logged in user
            ecmServerUrl = LandscapeHelper.getEcmServerUrlLocalhostFallback();
            if (user == null) {
                try {
                    user = getLoggedInUser();
                } catch (PersistenceException e) {
                    log.error("Could not obtain logged in user", e);
                }
            }
            log.info("Fallbak ECM Server URL is " + ecmServerUrl + ".");
            return;
        }
        
        // The port is set first and the tenant suffix added second.
        ecmServerUrl = computeDestinationURL(destUrl);
        ecmServerUrl = addTenantSuffix(ecmServerUrl);
        
        extractUser(destinationProperties);
        
        log.info("Computed user and calculated ECM Server URL from destination '" + destinationName + "' to "
                 + ecmServerUrl + ".");
    }

    
    private String addTenantSuffix(String url) {
        if (!LandscapeHelper.inCloud()) {
            return url;
        }
        // The tenant ID has be added only for accesses to the neo cloud
        TenantData tenantData = TenantHelper.getTenantData();
        if (tenantData == null) {
            final String msg = "Tenant Service returned 'null' as current tenant - using the NW Cloud Document Service "
                    + "is not possible in a context without current tenant";
            CmisRuntimeException exc = new CmisRuntimeException(msg);
            log.error(msg, exc);
            throw exc;
        } else {
            log.info("Tenant found: Id: " + tenantData.getId() + ", Name: " + tenantData.getName() + ", Alias: "
                    + tenantData.getAlias());
        }
        
        // the URL has the tenant name hard-coded as part of the hostname
        // we have to detect which part of the URL contains the tenant + replace the new one
        int startIndex = url.indexOf("://") + 3;
        int endIndex = url.indexOf(".", startIndex);
        if(endIndex == -1) {
            endIndex = url.indexOf(":", startIndex);
            if(endIndex == -1) {
                endIndex = url.indexOf("/", startIndex);
            }
        }
        String host = url.substring(startIndex, endIndex);
        // if it contains a dash, we assume it already has the member tenant appended
        if(host.indexOf("-") == -1) {
            String newHost = host + "-" + tenantData.getAlias();
            // replace changes every place the label occurs in the URL, not just the host.
            String tenantUrl = url.replace(host, newHost);
            log.info("Computed ECM URL is: " + tenantUrl);

            // An explicitly given tenantId is kept; otherwise the tenant from the tenant data is
            // used, but only on the branch that adds the suffix.
            if (tenantId == null) {
                tenantId = tenantData.getId();
            }
            return tenantUrl;
            
        } else {
            log.info("Tenant specific ECM URL in destination is: " + url);
            return url;
        }
    }

    
    private String computeDestinationURL(String destUrl) {
        if (destUrl == null) {
            log.warn("Found ecm destination '" + actualDestinationName + "' but could not fetch URL attribute.");
        } else {
            log.info("Found ecm destination and parsed ecm server to be " + destUrl);
        }
        
        try {
            if (urlContainsPort(destUrl)) {
                return destUrl;
            }
            URL orgUrl = new URL(destUrl);
            URL s2sUrl = new URL(orgUrl.getProtocol(), orgUrl.getHost(), S2S_HTTP_PORT, orgUrl.getFile());
            return s2sUrl.toString();
        } catch (MalformedURLException e) {
            throw new CmisInvalidArgumentException("Unable to parse URL " + destUrl + " ", e);
        }
    }

    private void extractUser(Properties destinationProperties) {
        // An explicitly given user takes priority over the destination settings.
        if (user != null) {
            return;
        }
        String authType = destinationProperties.getProperty("Authentication");
        // Only basic authentication uses the User property of the destination. Any other
        // authentication type uses the logged in user, and a failure there throws.
        if (authType != null && authType.toLowerCase(Locale.ENGLISH).equals("basicauthentication")) {
            user = destinationProperties.getProperty("User");
        } else {
            try {
                user = getLoggedInUser();
            } catch (Exception e) {
                log.error("Could not compute logged in user)", e);
                throw new ServiceException("Could not compute logged in user", e);
            }
        }
    }
    
    private String getLoggedInUser() throws PersistenceException {
        try {
            UserProvider userProvider = UserManagementAccessor.getUserProvider();
            User currentUser = userProvider.getCurrentUser();
            return (currentUser != null) ? currentUser.getName() : null;
        } catch (NullPointerException e) {
            log.error("NPE in usermanagement", e);
            return null;
        }
    }

    public String getEcmServerUrl() {
        return ecmServerUrl;
    }

    public String getUser() {
        return user;
    }

    public String getTenantId() {
        return tenantId;
    }

    private static boolean urlContainsPort(String url) {
        if (url != null) {
            int start = url.indexOf("://");
            // add the length of "://", because we also want to skip
            // all characters that appear in the separator.
            // If the separator does not appear, we either have a malformed url 
            // or a relative one, so we can ignore that case.
            start = start + 3;
            // start is at least 2 here, so this check is always true. A URL with no "/" after the
            // host is checked up to its end.
            if (start != -1) {
                int end = url.indexOf("/", start);
                if (end == -1) {
                    end = url.length();
                }
                if (url.substring(start, end).indexOf(":") != -1) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }
}
