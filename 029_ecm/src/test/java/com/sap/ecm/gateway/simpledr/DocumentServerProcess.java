/*
 * Launches a document server in a child JVM that uses the test's java binary and class path, with
 * its configuration passed as -D properties. It then waits for the child to report its URL. The
 * child runs main, which starts Tomcat on a free port and prints a READY line; the parent polls
 * the child's log file for that line. Once started, the instance sends operator commands and
 * repository creation over HTTP with fixed admin headers. It also opens CMIS browser-binding
 * sessions with the matching key and account headers, and close ends the child.
 */
package com.sap.ecm.gateway.simpledr;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.catalina.startup.Tomcat;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.enums.BindingType;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * One document server (the web application of src/main/webapp at /n in Tomcat, on its own in-memory
 * MongoDB) in a JVM of its own, so that two of them, each with its own static configuration, can
 * serve as source and peer. The settings are passed as system properties.
 */
public class DocumentServerProcess implements AutoCloseable {

	/**
	 * Key sent with every admin request and CMIS session, and the key of each repository
	 * newRepository creates.
	 */
	public static final String KEY = "0123456789-key";

	private final Process process;
	/**
	 * Base URL taken from the child's READY line; every request path is appended to it.
	 */
	private final String url;
	/** ECM_CONTENT_PATH of this server, with the partition part0000 (backed up: .snapshot) */
	public final File content;

	/**
	 * Fixed test-mode, local and admin settings come first, then the content path, then the
	 * caller's properties, each given a -D prefix.
	 */
	public DocumentServerProcess(String... systemProperties) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add("-DECM_RUNS_IN_TEST_MODE=true");
		command.add("-DECM_RUNS_LOCAL=true");
		command.add("-DECM_ADMIN_USERS=admin");
		content = Files.createTempDirectory("ecm-content").toFile();
		// The partition directory part0000 and its .snapshot subdirectory exist before the server
		// starts.
		new File(content, "part0000/.snapshot").mkdirs();
		command.add("-DECM_CONTENT_PATH=" + content.getAbsolutePath());
		for (String property : systemProperties) {
			command.add("-D" + property);
		}
		// The child's main class is this class, so main below is what runs in the child.
		command.add(DocumentServerProcess.class.getName());
		File log = File.createTempFile("ecm-server", ".log");
		// Standard output and error both go to the log file, which is where the READY line is read
		// from and what the failure message points to.
		process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		String found = null;
		// Polls up to 600 times at 100 ms, about a minute, and stops early once the line is found
		// or the child has exited. Each round rereads the whole log.
		for (int i = 0; i < 600 && found == null && process.isAlive(); i++) {
			for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)) {
				if (line.startsWith("READY ")) {
					found = line.substring(6).trim();
				}
			}
			sleep(100);
		}
		// Reached when the child died or a minute passed without a READY line.
		if (found == null) {
			throw new IOException("document server did not start, see " + log);
		}
		url = found;
	}

	/**
	 * Restores the interrupt flag instead of throwing, so the polling loop carries on and a caller
	 * can still see the interrupt.
	 */
	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** http://localhost:PORT/n */
	public String url() {
		return url;
	}

	/** Runs an operator command (ExtendedAdminCommandsServlet) and gives its output. */
	public String command(String command) throws IOException {
		StringBuilder body = new StringBuilder();
		// The command text is the POST body to the extended admin path; any status other than 200
		// becomes an IOException carrying the command, the status and the response or error body.
		int status = http("POST", "/s/expert/extendedadmin", command, null, body);
		if (status != 200) {
			throw new IOException(command + ": " + status + " " + body);
		}
		return body.toString();
	}

	/** Creates a repository of the account with the key KEY and connects to it. */
	public Session newRepository(String name, String account) throws IOException {
		StringBuilder body = new StringBuilder();
		// The body is a JSON object with visibility, key and appId, and the account goes in the
		// X-Account header; only status 201 counts as created.
		int status = http("PUT", "/repositories/" + name, "{\"visibility\":\"protected\",\"key\":\"" + KEY + "\",\"appId\":\"testapp\"}", account, body);
		if (status != 201) {
			throw new IOException("repository " + name + ": " + status + " " + body);
		}
		return connect(name, account);
	}

	/**
	 * Connects over the CMIS browser binding at url/json. The first repository the server lists
	 * for these headers is used, so the headers decide which repository is reached; an empty list
	 * makes get(0) throw.
	 */
	public Session connect(String name, String account) {
		Map<String, String> p = new HashMap<String, String>();
		p.put(SessionParameter.BINDING_TYPE, BindingType.BROWSER.value());
		p.put(SessionParameter.BROWSER_URL, url + "/json");
		// Numbered custom headers, each written as name:value.
		p.put(SessionParameter.HEADER + ".0", "X-EcmRepUniqueNameEnc:" + name);
		p.put(SessionParameter.HEADER + ".1", "X-EcmRepKeyEnc:" + KEY);
		p.put(SessionParameter.HEADER + ".2", "X-EcmUserEnc:tester");
		p.put(SessionParameter.HEADER + ".3", "X-Account:" + account);
		SessionFactoryImpl factory = SessionFactoryImpl.newInstance();
		p.put(SessionParameter.REPOSITORY_ID, factory.getRepositories(p).get(0).getId());
		return factory.createSession(p);
	}

	/**
	 * Every request carries KEY and user admin, and X-Account only when account is non-null. A
	 * body is always written, even for a command. For status 400 and above the answer comes from
	 * the error stream; if that stream is null, answer stays unchanged.
	 */
	private int http(String method, String path, String body, String account, StringBuilder answer) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("X-EcmRepKeyEnc", KEY);
		c.setRequestProperty("X-EcmUserEnc", "admin");
		if (account != null) {
			c.setRequestProperty("X-Account", account);
		}
		c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		int status = c.getResponseCode();
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		if (in != null) {
			answer.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		return status;
	}

	@Override
	public void close() {
		// destroy asks the child to end and does not wait for it.
		process.destroy();
	}

	/**
	 * Child entry point. It starts a MongoDB only when no ECM_MONGODB_SERVER was passed, and
	 * deploys src/main/webapp relative to the working directory at /n. It then prints READY with
	 * the bound port and blocks in await.
	 */
	public static void main(String[] args) throws Exception {
		// a MongoDB of its own unless one is given (multi-DC peers share one)
		if (System.getProperty("ECM_MONGODB_SERVER") == null) {
			MongoServer mongo = new MongoServer(new MemoryBackend());
			System.setProperty("ECM_MONGODB_SERVER", "localhost:" + mongo.bind().getPort());
		}
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("ecm-tomcat").toFile().getAbsolutePath());
		tomcat.setPort(0);
		// Port 0 lets the system pick a free port; getConnector creates the connector so that
		// getLocalPort gives the real port after start.
		tomcat.getConnector();
		tomcat.addWebapp("/n", new File("src/main/webapp").getAbsolutePath());
		tomcat.start();
		System.out.println("READY http://localhost:" + tomcat.getConnector().getLocalPort() + "/n");
		// Flushed so that the parent's polling sees the line at once.
		System.out.flush();
		tomcat.getServer().await();
	}
}
