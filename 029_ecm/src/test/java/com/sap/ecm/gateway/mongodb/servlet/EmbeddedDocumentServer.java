package com.sap.ecm.gateway.mongodb.servlet;

import java.io.File;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * The web application (web.xml of src/main/webapp) at /n in an embedded Tomcat against the
 * in-memory MongoDB stand-in, in local test mode, as the tests run the document server.
 */
public class EmbeddedDocumentServer {

	private final MongoServer mongo = new MongoServer(new MemoryBackend());
	private final Tomcat tomcat = new Tomcat();
	/** http://localhost:PORT/n */
	public final String base;

	/**
	 * The system properties are JVM-wide and are set before the web application is added and
	 * started. Port 0 takes a free port, so base is built only after start, from the local port.
	 */
	public EmbeddedDocumentServer() throws Exception {
		System.setProperty("ECM_MONGODB_SERVER", "localhost:" + mongo.bind().getPort());
		System.setProperty("ECM_RUNS_IN_TEST_MODE", "true");
		System.setProperty("ECM_RUNS_LOCAL", "true");
		tomcat.setBaseDir(Files.createTempDirectory("ecm-tomcat").toFile().getAbsolutePath());
		tomcat.setPort(0);
		// In embedded Tomcat no HTTP connector exists until getConnector() is called.
		tomcat.getConnector();
		Context context = tomcat.addWebapp("/n", new File("src/main/webapp").getAbsolutePath());
		((StandardJarScanner) context.getJarScanner()).setScanManifest(false);
		tomcat.start();
		base = "http://localhost:" + getPort() + "/n";
	}

	public int getPort() {
		return tomcat.getConnector().getLocalPort();
	}

	/**
	 * Tomcat stops before the database, so the web application never runs without MongoDB.
	 */
	public void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
		mongo.shutdownNow();
	}
}
