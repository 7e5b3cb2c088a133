/*
 * Checks JNDI lookups answered by LocalServiceObjectFactory once Activator.start has handed it a
 * local connectivity configuration. The bundle context is a dynamic proxy whose every method
 * returns null, which is enough for start's service registration call. The test expects a
 * configuration that refuses an unknown account, an authentication header provider, null for a
 * type it does not handle, and a NamingException for a reference with no type.
 */
package com.sap.core.connectivity.apiext.local;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.core.connectivity.api.authentication.AuthenticationHeaderProvider;
import com.sap.core.connectivity.api.configuration.ConnectivityConfiguration;
import com.sap.core.connectivity.api.configuration.NotAuthorizedException;

import java.lang.reflect.Proxy;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.spi.NamingManager;

import org.junit.Test;
import org.osgi.framework.BundleContext;

/** JNDI lookups through the object factory, once the bundle has started. */
public class LocalServiceObjectFactoryTest {

	static Object lookup(String type) throws Exception {
		// The Reference names the requested type and LocalServiceObjectFactory as its factory, so
		// NamingManager creates that factory and asks it for an instance.
		return NamingManager.getObjectInstance(new Reference(type, LocalServiceObjectFactory.class.getName(), null), null, null, null);
	}

	@Test
	public void answersTheLookupsItHandles() throws Exception {
		BundleContext context = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { BundleContext.class }, (proxy, method, args) -> null);
		new Activator().start(context);

		ConnectivityConfiguration configuration = (ConnectivityConfiguration) lookup(ConnectivityConfiguration.class.getName());
		try {
			configuration.getConfigurations("account");
			fail("the local configuration knows no account");
		} catch (NotAuthorizedException expected) {
		}
		assertTrue(lookup(AuthenticationHeaderProvider.class.getName()) instanceof AuthenticationHeaderProvider);
		assertNull(lookup("java.lang.String"));
		try {
			lookup(null);
			fail("a reference without a type is a configuration problem");
		} catch (NamingException expected) {
		}
	}
}
