package com.sap.ecm.api.internal.impl;

import java.lang.management.ManagementFactory;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.Query;

import org.apache.log4j.Logger;

/**
 * Helper functionality which has to be exchanged between on premise and cloud project
 * 
 * This class is on premise specific!
 */
public class LandscapeHelper {
	private static final String ECMSERVER_DEFAULT_DESTINATION_NAME = "ecmserver";
	private static final String ECM_SERVER_PORT_REPLACE = "%PORT%";
	private static final String ECM_SERVER_LOCAL_URL = "http://localhost:%PORT%/n/json";
	private static final Logger log = Logger.getLogger(LandscapeHelper.class);
	
	/**
	 * Detect if we run in cloud
	 * @return true if we run in cloud, false else
	 */
	public static boolean inCloud() {
		return false;
	}
	
	/**
	 * Get default ECM destination name
	 * @return On Premise destination name
	 */
	public static String getDefaultEcmDestinationName() {
		return ECMSERVER_DEFAULT_DESTINATION_NAME;
	}
	
	/**
	 * Get default ECM server URL (for local embedded LJS)
	 * @return the local ECM server URL with the current LJS port filled in
	 */
	public static String getEcmServerUrlLocalhostFallback() {
		return ECM_SERVER_LOCAL_URL.replace(ECM_SERVER_PORT_REPLACE, getCurrentLJSPort());
	}
	
	/**
	 * Helper to get the current port of the engine
	 * @return a string that contains the local JAVA side service port
	 */
	private static String getCurrentLJSPort() {
		
		MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();

		try {
			// Matches plain (scheme http) Tomcat HTTP connectors registered either by the generic protocol
			// name or by the NIO class name; HTTPS and other connectors such as AJP are ignored.
			Set<ObjectName> objs = mbeanServer.queryNames(new ObjectName("Catalina:type=Connector,*"),
		            Query.and(Query.match(Query.attr("scheme"), Query.value("http")), Query.or( 
		                      Query.match(Query.attr("protocol"), Query.value("HTTP/1.1")), 
		                      Query.match(Query.attr("protocol"), Query.value("org.apache.coyote.http11.Http11NioProtocol"))
		                    )));
			// Set order is unspecified, so with several plain HTTP connectors any one of them may supply
			// the port.
			for (Iterator<ObjectName> i = objs.iterator(); i.hasNext();) {
				ObjectName obj = i.next();
				String port = obj.getKeyProperty("port");
				// Connectors without a port key are skipped rather than returned as an empty port.
				if (port != null && !port.isEmpty()) {
					return port;
				}
			}
		} catch (MalformedObjectNameException e) {
			log.error("Could not get port of local LJS", e);
		}
		
		// Reached when no connector matched or the query name was malformed; the fallback may
		// point to the wrong port.
		log.error("Could not determine the port of local LJS (use default port 8080 that could be the wrong port number)");
		return "8080";
	}

}
