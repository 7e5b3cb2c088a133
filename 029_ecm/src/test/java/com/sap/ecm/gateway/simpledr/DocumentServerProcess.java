package com.sap.ecm.gateway.simpledr;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.catalina.startup.Tomcat;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * One document server (the web application of src/main/webapp at /n in Tomcat, on its own in-memory
 * MongoDB) in a JVM of its own, so that two of them, each with its own static configuration, can
 * serve as source and peer. The settings are passed as system properties.
 */
public class DocumentServerProcess implements AutoCloseable {

	private final Process process;
	private final String url;

	public DocumentServerProcess(String... systemProperties) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add("-DECM_RUNS_IN_TEST_MODE=true");
		command.add("-DECM_RUNS_LOCAL=true");
		command.add("-DECM_CONTENT_PATH=" + Files.createTempDirectory("ecm-content").toFile().getAbsolutePath());
		for (String property : systemProperties) {
			command.add("-D" + property);
		}
		command.add(DocumentServerProcess.class.getName());
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		String line;
		String found = null;
		while (found == null && (line = out.readLine()) != null) {
			if (line.startsWith("READY ")) {
				found = line.substring(6).trim();
			}
		}
		if (found == null) {
			throw new IOException("document server did not start");
		}
		url = found;
		Thread drain = new Thread(() -> {
			try {
				while (out.readLine() != null) {
				}
			} catch (IOException e) {
				// process ended
			}
		});
		drain.setDaemon(true);
		drain.start();
	}

	/** http://localhost:PORT/n */
	public String url() {
		return url;
	}

	@Override
	public void close() {
		process.destroy();
	}

	public static void main(String[] args) throws Exception {
		MongoServer mongo = new MongoServer(new MemoryBackend());
		System.setProperty("ECM_MONGODB_SERVER", "localhost:" + mongo.bind("localhost", 0).getPort());
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("ecm-tomcat").toFile().getAbsolutePath());
		tomcat.setPort(0);
		tomcat.getConnector();
		tomcat.addWebapp("/n", new File("src/main/webapp").getAbsolutePath());
		tomcat.start();
		System.out.println("READY http://localhost:" + tomcat.getConnector().getLocalPort() + "/n");
		System.out.flush();
		tomcat.getServer().await();
	}
}
