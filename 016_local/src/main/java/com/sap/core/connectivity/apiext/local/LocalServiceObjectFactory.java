/*
 * Resolves JNDI resource references by the class name they carry. A ConnectivityConfiguration
 * reference gets the configuration held in a static field, and an AuthenticationHeaderProvider
 * reference gets a new provider. The static setter and unsetter manage that field for all factory
 * instances. Until the setter is called, or after the unsetter runs, configuration lookups return
 * null.
 */
package com.sap.core.connectivity.apiext.local;

import com.sap.core.connectivity.api.authentication.AuthenticationHeaderProvider;
import com.sap.core.connectivity.api.configuration.ConnectivityConfiguration;
import com.sap.core.connectivity.apiext.impl.authentication.AuthenticationHeaderProviderImpl;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

import org.apache.log4j.Logger;

/**
 * ObjectFactory class implementation
 */
public class LocalServiceObjectFactory implements ObjectFactory {

    /**
     * The message of the exception thrown when wrong {@link Reference} is obtained from the JNDI lookup
     */
    private static final String WRONG_REFERENCE_TYPE_MESSAGE = 
            "Internal problem, Reference from type \"com.sap.cloud.connectivity.configuration.ConnectivityConfiguration\" expected, but the object is: ";
	Logger log = Logger.getLogger(this.getClass());
	
	/**
	 * Static, so every factory instance JNDI creates sees the same configuration. It is null
	 * before the setter runs.
	 */
	private static ConnectivityConfiguration connectivityConfiguration;

	/**
	 * Returns the currently set {@link ConnectivityConfiguration}, or a new
	 * {@link AuthenticationHeaderProviderImpl} instance depending on the class name of the provided
	 * resource reference. In all other cases the method returns <code>null</code>
	 */
	@Override
	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) throws Exception {
		// A null object is reported as a wrong reference type, with "null" appended to the
		// message.
		if (obj == null) {
			throw new NamingException(WRONG_REFERENCE_TYPE_MESSAGE
					+ "null");
		}
		// Objects that are not References skip both checks and reach the final null return.
		if (obj instanceof Reference) {
            final Reference ref = (Reference) obj;
            final String className = ref.getClassName();
            
            if (className == null) {
                throw new NamingException(
                        "Resource configuration problem, the reference type is not configured, should be "
                                + "<res-type>com.sap.core.connectivity.api.configuration.ConnectivityConfiguration<res-type> "
                                + " or <res-type>com.sap.core.connectivity.api.authentication.AuthenticationHeaderProvider<res-type> "
                                + "in your web.xml or ejb-jar.xml or correct type in your annotation.");
            }

            // Names must match exactly. A match returns the shared instance, which may still be
            // null.
            if (className.equals(ConnectivityConfiguration.class.getName())) {
    			return connectivityConfiguration;
    		}
    		
            if (className.equals(AuthenticationHeaderProvider.class.getName())) {
            	// Each lookup builds its own provider, so callers never share one.
            	return new AuthenticationHeaderProviderImpl();
            }

		}
		// Returning null tells JNDI that this factory could not create the object.
		return null;
	}

	public static void setConnectivityConfiguration(ConnectivityConfiguration connectivityConfiguration) {
		LocalServiceObjectFactory.connectivityConfiguration = connectivityConfiguration;
	}
	
	/**
	 * The argument is ignored. Whatever configuration is currently held is cleared.
	 */
	public static void unsetConnectivityConfiguration(ConnectivityConfiguration connectivityConfiguration) {
		LocalServiceObjectFactory.connectivityConfiguration = null;
	}

}
