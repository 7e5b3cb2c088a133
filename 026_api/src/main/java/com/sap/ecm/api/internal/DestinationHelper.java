/*
 * Looks up a named HTTP destination through the OSGi DestinationFactory and reads its URL and
 * properties by reflection on the implementation class. verifyDestination (or getName) performs
 * and caches the lookup. It must succeed before extractURLFromDestination or
 * getPropertiesFromDestination is called, because both dereference the cached destination. A
 * missing destination either raises CmisInvalidArgumentException or yields null for the caller's
 * localhost fallback, depending on whether the name was given explicitly.
 */
package com.sap.ecm.api.internal;

import com.sap.core.connectivity.api.DestinationFactory;
import com.sap.core.connectivity.api.DestinationNotFoundException;
import com.sap.core.connectivity.api.http.HttpDestination;
import com.sap.core.connectivity.httpdestination.common.HttpDestinationInfo;
import com.sap.core.connectivity.httpdestination.impl.HttpDestinationInfoDelegate;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Properties;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.log4j.Logger;

public class DestinationHelper {
    private static final Logger log = Logger.getLogger(DestinationHelper.class);
    
    /**
     * Shared by all instances and resolved on first use; a null lookup result is not kept, so the
     * next call tries again.
     */
    private static DestinationFactory destinationFactory;

    /**
     * Cached result of getAndVerifyDestination; it stays null until a lookup succeeds and the
     * destination's URL getter can be invoked.
     */
    private HttpDestination destination;

    private String actualDestinationName;

    /**
     * The name the caller passed, possibly null; it is compared with actualDestinationName to tell
     * an explicit request from a default one.
     */
    private String specifiedDestinationName;

    /**
     * Calling this triggers the factory lookup as a side effect.
     */
    static boolean isDestinationFactoryAvailable() {
        if (getDestinationFactory() != null) {
            return true;
        }
        return false;
    }

    DestinationHelper(String actualDestinationName, String specifiedDestinationName) {
        this.actualDestinationName = actualDestinationName;
        this.specifiedDestinationName = specifiedDestinationName;
    }

    /**
     * Extract the URL information from the destination.
     */
    String extractURLFromDestination() {

        // The 'getDestinationUrl' getter is invoked via reflection
        // on the implementation class of the destination.
        Class<? extends HttpDestination> destinationClass = destination.getClass();
        String destUrl = null;
        try {
            // Null parameter types select the no-argument getDestinationUrl. Any failure,
            // including a missing method, is logged and reported as a null URL.
            Method method = destinationClass.getMethod("getDestinationUrl", (Class<?>[]) null);
            destUrl = (String) method.invoke(destination, (Object[]) null);
            return destUrl;
        } catch (Exception e) {
            log.error("Could not obtain destination URL from destination object", e);
            return null;
        }
    }

    /**
     * Retrieve properties from the destination (e.g. contains the user).
     * 
     * @throws ServiceException if properties could not be retrieved
     */
    Properties getPropertiesFromDestination() {
        try {
            // Reads the implementation's private destinationInfoDelegate field. If that field is
            // absent or of another type, the reflection failure is wrapped in ServiceException.
            Field field = destination.getClass().getDeclaredField("destinationInfoDelegate");
            field.setAccessible(true);
            HttpDestinationInfoDelegate destinationInfoDelegate = (HttpDestinationInfoDelegate) field.get(destination);
            HttpDestinationInfo destinationInfo = destinationInfoDelegate.getHttpDestinationInfo();
            Properties destinationProperties = destinationInfo.getProperties();
            return destinationProperties;
        } catch (Exception e) {
            log.error("Could not get properties from destination", e);
            throw new ServiceException("Could not get properties from destination", e);
        }
    }

    /**
     * Returns placeholder text instead of throwing, so the result can go into log messages even
     * when no destination exists.
     */
    String getName() {
        if (getAndVerifyDestination() == null) {
            return "null(no destination)";
        }
        try {
            return destination.getName();
        } catch (Exception e) {
            log.error("Could not fetch name of destination", e);
            return "unknown(exc happened)";
        }
    }

    boolean verifyDestination() {
        if (getAndVerifyDestination() != null) {
            return true;
        }
        return false;
    }

    private static DestinationFactory getDestinationFactory() {
        if (destinationFactory == null) {
            // SessionLookup.class is the initiating class, so the service is fetched through the
            // bundle context of the bundle that contains SessionLookup.
            destinationFactory = OSGiHelper.get(DestinationFactory.class, SessionLookup.class);
        }
        return destinationFactory;
    }

    /**
     * Verify if the destination is valid.
     */
    private HttpDestination getAndVerifyDestination() {
        // Probes the destination by invoking getDestinationUrl. If the probe fails or the factory
        // returns null, nothing is cached and null is returned, so a later call repeats the
        // lookup.
        if (destination == null) {
            HttpDestination dest = null;
            try {
                // Verify if the destination is valid.
                dest = (HttpDestination) getDestinationFactory().getDestination(actualDestinationName);
                if (dest != null) {
                    // The 'getDestinationUrl' getter is invoked via reflection
                    // on the implementation class of the destination.
                    Class<? extends HttpDestination> destinationClass = dest.getClass();
                    try {
                        Method method = destinationClass.getMethod("getDestinationUrl", (Class<?>[]) null);
                        method.invoke(dest, (Object[]) null);
                    } catch (Exception e) {
                        log.info("Could not inspect destination '" + actualDestinationName + "'.");
                        return null;
                    }
                }
            } catch (DestinationNotFoundException e) {
                // Equal names mean the caller asked for this destination by name, so its absence
                // is an error. With a null specified name, as when the actual name is the
                // landscape default, equals is false and null is returned for the localhost
                // fallback.
                if (actualDestinationName.equals(specifiedDestinationName)) {
                    throw new CmisInvalidArgumentException("Specified destination " + specifiedDestinationName
                            + " not found.", e);
                } else {
                    log.info("Could not retrieve ecm destination. Fallback to localhost...", e);
                    return null;
                }
            } catch (NullPointerException e) {
                // A NullPointerException here can come from getDestinationFactory returning null,
                // and it is handled like a missing destination.
                if (actualDestinationName.equals(specifiedDestinationName)) {
                    throw new CmisInvalidArgumentException("Specified destination " + specifiedDestinationName
                            + " doesn't exist.", e);
                } else {
                    log.info("Could not retrieve ecm destination (npe). Fallback to localhost...", e);
                    return null;
                }
            }
            this.destination = dest;
        }
        return destination;
    }
}
