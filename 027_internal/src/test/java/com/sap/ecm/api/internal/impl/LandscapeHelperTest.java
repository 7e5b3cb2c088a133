/*
 * Registers two Tomcat HTTP/1.1 connectors in the shared modeler registry, the TLS one first, then
 * checks that the localhost fallback URL from LandscapeHelper is built from the plain HTTP
 * connector on port 8080.
 */
package com.sap.ecm.api.internal.impl;

import static org.junit.Assert.assertEquals;

import javax.management.ObjectName;

import org.apache.catalina.connector.Connector;
import org.apache.tomcat.util.modeler.Registry;
import org.junit.Test;

public class LandscapeHelperTest {

	private static void register(int port, String scheme) throws Exception {
		Connector connector = new Connector("HTTP/1.1");
		connector.setPort(port);
		connector.setScheme(scheme);
		// Each connector gets its own object name built from its port, so both registrations stand
		// side by side in the process-wide registry.
		Registry.getRegistry(null, null).registerComponent(connector, new ObjectName("Catalina:type=Connector,port=" + port), null);
	}

	@Test
	public void localFallbackTakesThePlainHttpConnectorBesideTheHttpsOne() throws Exception {
		// the local server's default-server.xml: both connectors speak HTTP/1.1, the one over TLS is listed first
		register(8443, "https");
		register(8080, "http");
		assertEquals("http://localhost:8080/n/json", LandscapeHelper.getEcmServerUrlLocalhostFallback());
	}
}
