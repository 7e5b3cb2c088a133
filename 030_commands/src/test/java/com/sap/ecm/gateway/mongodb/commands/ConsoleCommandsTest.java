/*
 * Starts an OSGi framework in the test JVM and runs two activators against its system bundle
 * context, then takes the CommandProvider service found there. The server code gets its
 * configuration from system properties, which are set before the activators start. run calls a
 * console command method by name through reflection, feeding arguments and collecting printed
 * output through a proxy interpreter. The JMX test starts an RMI connector on the platform MBean
 * server and reads MBeans in the com.sap.ecm domain.
 */
package com.sap.ecm.gateway.mongodb.commands;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * The osgi> console commands: the activators of 029 and 030 started in Equinox, the registered
 * CommandProvider called with a console interpreter, against the in-memory MongoDB stand-in; the
 * bundle's MBeans read over a JMX connector.
 */
public class ConsoleCommandsTest {

	private static MongoServer mongo;
	private static Framework framework;
	/**
	 * CommandProvider looked up after both activators ran; every command test calls it through
	 * run.
	 */
	private static CommandProvider provider;

	@BeforeClass
	public static void start() throws Exception {
		mongo = new MongoServer(new MemoryBackend());
		System.setProperty("ECM_MONGODB_SERVER", "localhost:" + mongo.bind().getPort());
		System.setProperty("ECM_RUNS_IN_TEST_MODE", "true");
		System.setProperty("ECM_RUNS_LOCAL", "true");
		// A fresh temporary content directory for each run.
		System.setProperty("ECM_CONTENT_PATH", Files.createTempDirectory("content").toString());
		System.setProperty("ECM_MULTI_DC_SOURCE_ZONE", "z1");
		System.setProperty("ECM_MULTI_DC_TARGET_ZONE", "z2");
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString());
		// Takes the first FrameworkFactory on the class path through ServiceLoader, with framework
		// storage in a fresh temp directory.
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		BundleContext context = framework.getBundleContext();
		// The connection activator runs first, then this package's Activator; both get the system
		// bundle's context rather than that of an installed bundle.
		new com.sap.ecm.gateway.mongodb.connection.Activator().start(context);
		new Activator().start(context);
		provider = (CommandProvider) context.getService(context.getServiceReference(CommandProvider.class));
	}

	@AfterClass
	public static void stop() throws Exception {
		// Waits up to ten seconds for the framework to end before MongoDB is shut down.
		framework.stop();
		framework.waitForStop(10000);
		mongo.shutdownNow();
	}

	@Test
	public void helpStatusAndRepositoryCommands() throws Exception {
		assertTrue(provider.getHelp().contains("ecmCreate"));
		// Console command methods carry a leading underscore, and run passes the name exactly as
		// given.
		String status = run("_ecmStatus");
		// The status output must list localhost:9200 as the Elasticsearch server and both zone
		// properties set in start.
		assertTrue(status, status.contains("Elasticsearch Server: localhost:9200"));
		assertTrue(status, status.contains("Key: ECM_MULTI_DC_SOURCE_ZONE Value: z1") && status.contains("Key: ECM_MULTI_DC_TARGET_ZONE Value: z2"));
		// nextArgument hands these out in order: account, application, unique name, visibility,
		// key and a value under -t.
		String created = run("_ecmCreate", "-ac", "acc1", "-a", "app1", "-u", "console1", "-v", "protected", "-k", "0123456789-key", "-t", "t1");
		assertTrue(created, created.contains("Done"));
		assertTrue(run("_ecmList", "-a", "acc1").contains("console1"));
		// Without arguments the delete command answers with a signature error rather than
		// throwing.
		assertTrue(run("_ecmDelete").contains("Wrong Signature"));
	}

	@Test
	public void disasterRecoveryAndClusterTransportCommands() throws Exception {
		assertTrue(run("_ecmHelpDisasterRecovery").contains("ecmDisasterRecoveryStart"));
		assertTrue(run("_ecmDisasterRecoveryShowActivations").contains("Done"));
		// Without arguments the cluster transport command prints an error message.
		assertTrue(run("_ecmClusterGroupRepoTransport").contains("An error occured"));
	}

	@Test
	public void mbeansAreReadOverJmx() throws Exception {
		int port;
		// Binding port 0 gets a free port from the system, which is released before the RMI
		// registry takes it.
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The registry is exported in this JVM and serves the jmxrmi name that the URL points to.
		java.rmi.registry.LocateRegistry.createRegistry(port);
		JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi");
		// The connector server has no environment map and exposes the platform MBean server, where
		// the MBeans checked below are looked up.
		JMXConnectorServer jmx = JMXConnectorServerFactory.newJMXConnectorServer(url, null,
				ManagementFactory.getPlatformMBeanServer());
		jmx.start();
		try (JMXConnector connector = JMXConnectorFactory.connect(url)) {
			MBeanServerConnection server = connector.getMBeanServerConnection();
			// Only types are checked, not values: an Integer error count, a Long read rate, and
			// BackupStatus only has to be non-null.
			assertTrue(server.getAttribute(new ObjectName("com.sap.ecm:type=ErrorsAndWarnings"), "NumberOfErrors") instanceof Integer);
			assertTrue(server.getAttribute(new ObjectName("com.sap.ecm:type=Statistics"), "ReadsPerMinuteOnMaster") instanceof Long);
			assertTrue(server.getAttribute(new ObjectName("com.sap.ecm:type=BackupChecks"), "BackupStatus") != null);
			assertTrue(server.isRegistered(new ObjectName("com.sap.ecm:type=SystemChecks")));
			// The pattern matches MongoStats MBeans with any further key properties; at least one
			// must exist.
			assertFalse(server.queryNames(new ObjectName("com.sap.ecm:type=MongoStats,*"), null).isEmpty());
		} finally {
			// The connector server stops even when an assertion fails.
			jmx.stop();
		}
	}

	/**
	 * Builds a dynamic proxy for CommandInterpreter. nextArgument returns the given args one by
	 * one and then null. Each method whose name starts with print appends its first argument, or
	 * an empty string when it has none, plus a newline. All other calls return null. The command
	 * method is found on the provider by name with one CommandInterpreter parameter, and the
	 * collected text is returned.
	 */
	private static String run(String command, String... args) throws Exception {
		final Iterator<String> arguments = Arrays.asList(args).iterator();
		final StringBuilder out = new StringBuilder();
		CommandInterpreter intr = (CommandInterpreter) java.lang.reflect.Proxy.newProxyInstance(
				CommandInterpreter.class.getClassLoader(), new Class<?>[] { CommandInterpreter.class },
				(proxy, method, margs) -> {
					if (method.getName().equals("nextArgument")) {
						return arguments.hasNext() ? arguments.next() : null;
					}
					if (method.getName().startsWith("print")) {
						out.append(margs == null ? "" : String.valueOf(margs[0])).append('\n');
					}
					return null;
				});
		// Any exception the command throws arrives wrapped in an InvocationTargetException.
		provider.getClass().getMethod(command, CommandInterpreter.class).invoke(provider, intr);
		return out.toString();
	}
}
