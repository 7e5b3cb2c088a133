/*
 * Fetches OSGi services through the bundle context of a given class, and reads tenant data
 * directly from the Tenant API.
 */
package com.sap.ecm.api.internal;

import com.sap.core.tenant.api.Tenant;
import com.sap.core.tenant.common.TenantData;

import org.apache.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

public class OSGiHelper {

    private static final Logger log = Logger.getLogger(OSGiHelper.class);

    /**
     * initiatingClass selects the bundle whose context is used. A missing context throws
     * ServiceException, while an unregistered service only logs and returns null, which
     * DestinationHelper treats as an unavailable destination factory.
     */
    public static <T> T get(Class<T> referenceType, Class<?> initiatingClass) {
        T result = null;
        BundleContext context = FrameworkUtil.getBundle(initiatingClass).getBundleContext();
        if (context == null) {
            throw new ServiceException("Cannot get BundleContext for " + initiatingClass);
          }
        ServiceReference<T> serviceReference = context.getServiceReference(referenceType);
        if (serviceReference == null) {
            log.error("Cannot get service reference to " + referenceType + ". Corresponding bundle not started?");
            return null;
          }
        result = context.getService(serviceReference);
        return result;
      }
    
    /**
     * Get the tenant data from the {@link Tenant} API.
     */
    public static TenantData getTenantData(){
        // Static call into the Tenant API; TenantHelper uses this only when running under OSGi.
        return Tenant.getData();
    }
}
