/*
 * Runs the configuration web application in an embedded Tomcat at /config on a free port. start
 * writes a runtime folder of fixtures first and names that folder in
 * path.to.runtime.installation.folder. Each test sends HTTP GETs and checks the status code and
 * the body. The server, the port and the folder are static and shared by all tests. Some tests add
 * files to the folder while the server runs, so later requests see them. The last two tests reach
 * the server through the client helper classes rather than through raw URLs.
 */
package com.sap.cloud.local.configuration.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sap.cloud.runtime.impl.util.connectivity.LocalConfigurationServiceHelper;
import com.sap.cloud.runtime.impl.util.connectivity.ServerConnectionInitializer;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The configuration web application (and its client, 012) deployed at /config in an embedded Tomcat, reading a runtime folder made here. */
public class ConfigurationServiceTest {

	/**
	 * Static state lives for the whole class: set once in start, released in stop.
	 */
	static Tomcat tomcat;
	static Path runtime;
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		runtime = Files.createTempDirectory("runtime");
		write("config_master/service.destinations/destinations/dest1", "URL=http://localhost/x\nName=dest1\n");
		write("config_master/service.destinations/destinations/mailsession", "Type=MAIL\nmail.smtp.host=localhost\n");
		// Unprefixed keys make up the default data source, so /persistence/default returns only
		// jdbc:first. Keys prefixed "two." form a second set whose dsname is "second", and that
		// set is served under /persistence/second.
		write("config_master/connection_data/connection.properties", "javax.persistence.jdbc.url=jdbc:first\n"
				+ "two.javax.persistence.jdbc.url=jdbc:second\ntwo.com.sap.cloud.persistence.dsname=second\n");
		// The bytes are 97, 10, 98, and the filesystem test expects them unchanged, line break
		// included.
		write("notes.txt", "a\nb");
		write("config_master/com.sap.core.jpaas.security.saml2.cfg/saml2.properties", "saml2.sp=local\n");
		write("config_master/com.sap.core.jpaas.security.saml2.cfg/saml2_cfg.json", "{\n}");
		write("config_master/com.sap.core.jpaas.security.auth.service/tenant_session_cookie.properties", "cookie=on\n");
		write("config_master/com.sap.security.um.provider.neo.local/neogroups.json", "[]");
		write("config_master/com.sap.security.um.provider.neo.local/neousers.json", "[1]");
		write("config_master/com.sap.core.jpaas.security.um.service/um_cfg.props", "user_provider_name=local\n");
		// Set before tomcat.start() so the folder is named before the web application begins
		// handling requests.
		System.setProperty("path.to.runtime.installation.folder", runtime.toString());

		tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		// Port 0 lets the operating system choose; the real port is read back from the connector
		// once the server has started.
		tomcat.setPort(0);
		// Calling getConnector creates the default HTTP connector, without which the server would
		// not listen.
		tomcat.getConnector();
		// Without the default web.xml, only the web application's own descriptor configures it.
		tomcat.setAddDefaultWebXmlToWebapp(false);
		// the web application as the build lays it out for the WAR
		tomcat.addWebapp("/config", System.getProperty("webapp.dir"));
		tomcat.start();
		port = tomcat.getConnector().getLocalPort();
		// Published as a system property so code running in this JVM can locate the server.
		System.setProperty("config.server.port", String.valueOf(port));
	}

	@AfterClass
	public static void stop() throws Exception {
		// stop ends request handling, and destroy then frees the server's components.
		tomcat.stop();
		tomcat.destroy();
	}

	/**
	 * Paths are relative to the runtime folder; missing parent folders are created, and an
	 * existing file is overwritten.
	 */
	static void write(String path, String content) throws Exception {
		File file = runtime.resolve(path).toFile();
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The common case: a JSON Accept header and no user provider header.
	 */
	static String get(String path, int status) throws Exception {
		return get(path, status, "application/json", null);
	}

	/**
	 * The path is the assertion message, so a wrong status names the request. Bodies of answers
	 * below 400 come from the input stream, and the rest from the error stream. A null error
	 * stream reads as "", which tenantIsUnauthorized relies on.
	 */
	static String get(String path, int status, String accept, String umProvider) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		connection.setRequestProperty("Accept", accept);
		if (umProvider != null) {
			connection.setRequestProperty("com.sap.cloud.security.um.user_provider_name", umProvider);
		}
		assertEquals(path, status, connection.getResponseCode());
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void destinations() throws Exception {
		// A plain destination and a tenant-scoped mail destination are both answered from the
		// destinations folder. The unnumbered lines below expect 404 for an unknown name and for a
		// name that climbs out with "..".
		assertTrue(get("/config/v1/services/connectivity/dest1", 200).contains("\"URL\":\"http://localhost/x\""));
		assertTrue(get("/config/v1/tenant/t1/services/mail/mailsession", 200).contains("\"mail.smtp.host\":\"localhost\""));
		get("/config/v1/services/connectivity/none", 404);
		get("/config/v1/services/connectivity/../../connection_data/connection.properties", 404);
	}

	@Test
	public void dataSources() throws Exception {
		// An exact match, so none of the "two." keys may leak into the default data source. An
		// unknown name such as "third" answers 404.
		assertEquals("{\"javax.persistence.jdbc.url\":\"jdbc:first\"}", get("/config/v1/services/persistence/default", 200));
		assertTrue(get("/config/v1/services/persistence/second", 200).contains("jdbc:second"));
		get("/config/v1/services/persistence/third", 404);
	}

	@Test
	public void tenantIsUnauthorized() throws Exception {
		// The subscription level under a tenant answers 401 with an empty body.
		assertEquals("", get("/config/v1/tenant/t1/level/subscription/services/tenant/x", 401));
	}

	@Test
	public void fileKeepsItsLineBreaks() throws Exception {
		// Files are sent as byte arrays: "a\nb" becomes [97,10,98]. A missing file answers 404,
		// and a path climbing out with ".." answers 400.
		assertEquals("{\"content\":[97,10,98]}", get("/config/v1/services/filesystem/notes.txt", 200));
		get("/config/v1/services/filesystem/missing.txt", 404);
		get("/config/v1/services/filesystem/../../outside.txt", 400);
	}

	@Test
	public void securityConfigurations() throws Exception {
		// Each .properties or .props file is answered as a JSON object of its keys. Each .json
		// file is answered as its raw bytes, for example "{\n}" as [123,10,125] and "[]" as
		// [91,93].
		assertEquals("{\"saml2.sp\":\"local\"}", get("/config/v1/services/security/saml2.properties", 200));
		assertEquals("{\"content\":[123,10,125]}", get("/config/v1/services/security/saml2_cfg.json", 200));
		assertEquals("{\"cookie\":\"on\"}", get("/config/v1/services/security/tenant_session_cookie.properties", 200));
		assertEquals("{\"content\":[91,93]}", get("/config/v1/services/security/neogroups.json", 200));
		assertEquals("{\"content\":[91,49,93]}", get("/config/v1/services/security/neousers.json", 200));
		// Without the user provider header, the value in the file is served. The next request
		// carries the header, and the answer then holds the decoded header value instead of the
		// file's value.
		assertEquals("{\"user_provider_name\":\"local\"}", get("/config/v1/services/security/um_cfg.props", 200));
		// "aGVhZGVy" is Base64 for "header"
		assertEquals("{\"user_provider_name\":\"header\"}",
				get("/config/v1/services/security/um_cfg.props", 200, "application/json", "aGVhZGVy"));
		get("/config/v1/services/security/other.json", 404);
	}

	@Test
	public void listingAndBadRequests() throws Exception {
		// The listing names every collector mapping as a quoted string. The lines after it expect
		// 400 for a text/plain Accept header, an unknown collector, a v2 path and the level
		// "Tenant".
		String mappings = get("/config/v1/services/", 200);
		for (String mapping : new String[] { "/connectivity", "/mail", "/persistence", "/tenant", "/filesystem", "/security" }) {
			assertTrue(mappings, mappings.contains("\"" + mapping + "\""));
		}
		get("/config/v1/services/connectivity/dest1", 400, "text/plain", null);
		assertTrue(get("/config/v1/services/unknown/x", 400).contains("No service configuration collector available"));
		get("/config/v2/services/connectivity/dest1", 400);
		get("/config/v1/tenant/t1/level/Tenant/services/connectivity/dest1", 400);
	}

	@Test
	public void clientReadsDestinationsAndRetriesFailedOnes() throws Exception {
		// The client helper reads through the running server; a destination that does not exist
		// yields null.
		assertEquals("http://localhost/x", LocalConfigurationServiceHelper.getDestinationProperties("dest1").getProperty("URL"));
		assertNull(LocalConfigurationServiceHelper.getDestinationProperties("later"));
		// The file appears after the failed lookup, and the next call finds it, so a failed lookup
		// is not remembered.
		write("config_master/service.destinations/destinations/later", "URL=http://localhost/later\n");
		assertEquals("http://localhost/later", LocalConfigurationServiceHelper.getDestinationProperties("later").getProperty("URL"));
	}

	@Test
	public void connectionGoesThroughTheDestinationsProxy() throws Exception {
		// The URL host cannot be resolved, and SystemProxy names this Tomcat's port, so the
		// connection has to go through the proxy.
		write("config_master/service.destinations/destinations/proxied",
				"URL=http://config.invalid/config/v1/services/tenant\nSystemProxy=localhost:" + port + "\n");
		// The second argument is the extra path given to createConnection, "/x" here and "" below.
		// The two null arguments are accepted.
		HttpURLConnection connection = ServerConnectionInitializer.createConnection("proxied", "/x", null, null);
		connection.setRequestProperty("Accept", "application/json");
		// config.invalid resolves nowhere: only the proxy, this Tomcat, can answer
		assertEquals(401, connection.getResponseCode());

		// SystemProxy with a non-numeric port, "http"; createConnection must refuse it with an
		// IOException.
		write("config_master/service.destinations/destinations/badproxy", "URL=http://localhost/\nSystemProxy=localhost:http\n");
		try {
			ServerConnectionInitializer.createConnection("badproxy", "", null, null);
			throw new AssertionError("a non-numeric proxy port is refused");
		} catch (IOException expected) {
		}
	}
}
