/*
 * Outside OSGi, reaches the tenant API and the connectivity configuration service through the
 * implementation class loader of ClassloadingBridge, using reflection.
 * getEcmUrlFromDestinationService loads ConnectivityConfiguration and picks a ServiceLoader
 * implementation that has getConfiguration(String). It asks that implementation for the
 * destination and copies the result of getAllProperties into a Properties object. Null tells the
 * caller to fall back to localhost; CmisInvalidArgumentException is thrown only when an explicitly
 * named destination is not found.
 */
package com.sap.ecm.api.internal;

import com.sap.cloud.runtime.impl.bridge.ClassloadingBridge;
import com.sap.core.tenant.common.TenantData;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.log4j.Logger;

public class LocalConfigurationServiceHelper {
    private static final Logger log = Logger.getLogger(LocalConfigurationServiceHelper.class);

    /**
     * Get the tenant data from the {@code Tenant} API.
     */
    public static TenantData getTenantData(){
        // Invokes the static Tenant.getData with a null target. Failures are printed and turned
        // into null; in the cloud, SessionLookup.addTenantSuffix then throws CmisRuntimeException
        // for the missing tenant.
        try {
            final Class<?> tenantClass = ClassloadingBridge.getImplClassLoader().loadClass(
                    "com.sap.core.tenant.api.Tenant");
            final TenantData result = (TenantData) ClassloadingBridge.invokeMethod(tenantClass, null, "getData",
                    null, null);
            return result;
        } catch (final IllegalStateException e) {
            e.printStackTrace();
            return null;
        } catch (final ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * actualDestinationName is the name looked up, and specifiedDestinationName is what the caller
     * passed, which may be null. When the two are equal, a missing destination is an error rather
     * than a fallback.
     */
    public static Properties getEcmUrlFromDestinationService(String actualDestinationName, String specifiedDestinationName) {
        Object connCfg = null;
        
        log.debug("getEcmUrlFromDestinationService called with actualDestinationName: " + actualDestinationName
                  + ", specifiedDestinationName: " + specifiedDestinationName);
        
        try {
            
            ClassLoader classLoader = ClassloadingBridge.getImplClassLoader();
            if (classLoader == null) {
                log.error("Failed to get ClassLoader from ClassloadingBridge");
                return null;
            }
            
            Class<?> clazz = classLoader.loadClass("com.sap.core.connectivity.api.configuration.ConnectivityConfiguration");
            if (clazz == null) {
                log.error("Failed to get class 'com.sap.core.connectivity.api.configuration.ConnectivityConfiguration' from ClassloadingBridge class loader");
                return null;
            }
            
            // Implementations are discovered with the same class loader that loaded the interface.
            ServiceLoader<?> svcLoader = ServiceLoader.load(clazz, classLoader);
            if (svcLoader == null) {
                log.error("Failed to lookup com.sap.core.connectivity.api.configuration.ConnectivityConfiguration via ServiceLoader");
                return null;
            }
            
            // The first implementation with a public getConfiguration(String) is chosen. getMethod
            // either succeeds or throws NoSuchMethodException, which goes to the outer handler and
            // makes the whole call return null.
            for (Object obj : svcLoader) {
                log.debug("Found instance of ConnectivityConfiguration: " + obj.getClass().getName());
                try {
                    if (log.isDebugEnabled()) {
                        dumpMethods(obj);
                    }
                    
                    obj.getClass().getMethod("getConfiguration", String.class);
                    log.debug("Found method getConfiguration");
                    
                    // we found the destination service
                    connCfg = obj;
                    
                    // and break out of the loop
                    break;

                } catch (IllegalArgumentException ex) {
                    // ignore and try the next implementation
                    continue;
                }
            }
            
            if (connCfg == null) {
                log.error("Failed to lookup com.sap.core.connectivity.api.configuration.ConnectivityConfiguration via ServiceLoader:");
                return null;
            }
            
            Method method = connCfg.getClass().getMethod("getConfiguration", String.class);
            if(method == null) {
                log.error("Could not find method: 'getConfiguration' in destination service, class was: " +
                        connCfg.getClass().getName());
                return null;
            }
            
            // Returns null when no destination has that name.
            final Object result = method.invoke(connCfg, actualDestinationName);
            if (result != null) {
                log.debug("Result of invoke: 'getConfiguration' in destination service is: " +
                        result.getClass().getName());
            }
            if (result == null) {
                log.warn("Could not find destination: '" + actualDestinationName + "'");
                // For example, a null specified name with a default actual name falls back to
                // localhost, while a caller who named "ecm" explicitly gets the exception.
                if (actualDestinationName.equals(specifiedDestinationName)) {
                    throw new CmisInvalidArgumentException("Specified destination " + specifiedDestinationName
                            + " not found.");
                } else {
                    log.info("Could not retrieve ecm destination. Fallback to localhost...");
                    return null;
                }
            }
            
            if (log.isDebugEnabled()) {
                dumpMethods(result);
            }
            
            // getAllProperties is looked up on the runtime class of the configuration object.
            method = result.getClass().getMethod("getAllProperties");
            Object propMap = method.invoke(result);
            
            if (propMap == null) {
                log.error("DestinationConfiguration result of getAllProperties() is null: ");
                return null;
            }
            
            // The cast is unchecked. A non-String entry, or a null key or value rejected by
            // Properties, throws inside the copy and is caught below, so the method returns null.
            if (propMap instanceof Map) {
                log.info("retrieved properties: " + propMap);
                // copy the map into a properties object
                return copyMapToProperties((Map<String, String>)propMap);
            } else {
                log.error("Unexpected class retrieved from destination service: " + propMap.getClass());
                return null;
            }
            
        } catch (NoSuchMethodException ex) {
            log.error("Could not find method in destination service", ex);
        } catch (CmisInvalidArgumentException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error("Failed to call destination service via reflection", ex);
        }
        
        return null;
    }

    
    /**
     * Copies the entries one by one into a new Properties object that the caller receives.
     */
    private static Properties copyMapToProperties(Map<String, String> map) {
        Properties result = new Properties();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            result.setProperty(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /**
     * Called only when debug logging is enabled, although it writes at error level; the arrow
     * lines mark where one object's listing starts and ends.
     */
    private static void dumpMethods(Object obj) {
        log.error("--->");
        dumpMethods(obj.getClass());
        log.error("<---");
    }

    /**
     * Lists declared methods, including private ones, then recurses into the superclass, stopping
     * before Object so Object's methods are not listed.
     */
    private static void dumpMethods(Class<?> clazz) {
        log.error("Methods of : " + clazz.getName());
        Method[] methods = clazz.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            log.error("Found method in ConnectivityConfiguration: " + methods[i].toString());
        }
        final Class<?> superClass = clazz.getSuperclass();
        if (superClass != Object.class) {
            dumpMethods(superClass);
        }
    }
    
}
