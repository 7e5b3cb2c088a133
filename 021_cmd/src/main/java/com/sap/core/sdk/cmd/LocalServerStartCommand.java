/*
 * Implements the start-local command, which launches the local server through a separate JVM
 * running LocalServerStarter and then blocks until the server is usable. init resolves deprecated
 * options, validates the wait URL, the timeout and the installation directory, and checks that the
 * shutdown port is free. run then starts the helper process, polls the console port, optionally
 * polls an HTTP URL, and prints the configuration. The shutdownPort field is used at every step:
 * it is passed to the child process, used for the console check, and used again to send "close" if
 * the URL wait times out.
 */
package com.sap.core.sdk.cmd;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.sap.jpaas.infrastructure.console.command.PropertiesCommand;
import com.sap.jpaas.infrastructure.console.exception.CommandException;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.net.ServerSocketFactory;

import org.apache.commons.codec.binary.Base64;

@Parameters(commandDescription="Starts a local server instance")
public class LocalServerStartCommand extends PropertiesCommand {
	/**
	 * Milliseconds slept between retries in both polling loops, and for each of the two fixed
	 * pauses before the first console attempt.
	 */
	private static final long POLL_PERIOD = 1000;
	
	private static final String COMMAND_NAME = "start-local";
	
	@Parameter(names = {"-l", "--location"}, description = "Local server installation directory")
	private File location = CommandHelper.getDefaultServerDestination();
	
	@Parameter(names = "--shutdown-port", description = "Shutdown port opened by server (default: 8003)")
	private int shutdownPort = CommandHelper.DEFAULT_SHUTDOWN_PORT;
	
	@Parameter(names = "--wait-url", description = "Waits for a 2xx response from the specified URL before exiting")
	private String waitUrl = "";

	@Parameter(names = "--wait-url-timeout", description = "Seconds to wait for a 2xx response from the wait-url before exiting (default: 180)")
	private int waitUrlTimeout = CommandHelper.DEFAULT_WAIT_URL_TIMEOUT;
	
	/** @deprecated */
	@Parameter(names = "--consolePort", description = "Deprecated parameter replaced by --shutdown-port", hidden = true)
	private int old_consolePort = -1;
	
	/** @deprecated */
	@Parameter(names = "--waitUrl", description = "Deprecated parameter replaced by --wait-url", hidden = true)
	private String old_waitUrl = "";
	
	/** @deprecated */
	@Parameter(names = "--waitUrlTimeout", description = "Deprecated parameter replaced by --wait-url-timeout", hidden = true)
	private int old_waitUrlTimeout = -1;
	
	/** @deprecated */
	@Parameter(names = {"-d", "--debug"}, description = "Deprecated and no longer necessary to enable verbose debug output", hidden = true)
	private Boolean debug = false;
	
	/**
	 * Set by init only when waitUrl is non-empty; while it stays null, waitForURL does nothing.
	 */
	private URL waitUrlChecked = null;
	
	@Override
	public String getName() {
		return COMMAND_NAME;
	}
	
	@Override
	public String getGroup() {
		return "local-server";
	}

	@Override
	public void run() throws CommandException {
		// The order matters: a URL timeout shuts the server down through the console port, so the
		// console must already be known to be reachable. Any failure is rewrapped with exit code
		// 1.
		try {
			startLocalServer();
			waitForConsole();
			waitForURL();
			getLocalServerConfiguration().printConfiguration(System.out);
		} catch(Exception e) {
			throw new CommandException(e.getMessage(), e, 1);
		}
	}

	@Override
	public void init() throws CommandException {
		// Runs first, so a URL or timeout given through a deprecated option goes through the same
		// checks below.
		handleDeprecatedParameters();
		
		if(!waitUrl.isEmpty())
			try {
				waitUrlChecked = new URL(waitUrl);
			} catch (MalformedURLException e1) {
				throw new CommandException("Invalid URL: "+waitUrl, e1, 1);
			}
		
		// Zero is allowed and means waiting without limit in waitForURL.
		if(waitUrlTimeout<0)
			throw new CommandException("waitUrlTimeout must be >=0", 1);
		try {
			// Replaces the field with the canonical directory, which is what the child process and
			// the configuration reader then receive.
			location = LocalServerStarter.checkServerLocation(location);
		} catch(Exception e) {
			throw new CommandException(e.getMessage(), e, 1);
		}
		
		try {
			// Binding a socket and closing it at once shows the port is free at this moment; if
			// the bind fails, the command stops before anything is launched.
			ServerSocketFactory.getDefault().createServerSocket(shutdownPort).close();
		} catch(IOException e) {
			throw new CommandException("Console port:"+shutdownPort+" already in use", 1); 
		}
	}

	@Override
	public void cleanup() throws CommandException {
	}
	
	private void startLocalServer() throws CommandException, IOException {
		System.out.println("Starting local server instance");
		String commandArchivePath = CommandHelper.getCommandArchivePath().getCanonicalPath();
		if(debug)
			System.out.println(commandArchivePath);
		List<String> command = new ArrayList<String>();
		String jvm = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		command.add(jvm);
		command.add("-cp");
		command.add(commandArchivePath);
		// The arguments after the class name must stay in the order location, port, debug, because
		// LocalServerStarter reads them by position as args[0], args[1] and args[2].
		command.add(LocalServerStarter.class.getName());
		command.add(location.getCanonicalPath());
		command.add(Integer.toString(shutdownPort));
		command.add(Boolean.toString(debug));
		
		ProcessBuilder processBuilder = new ProcessBuilder(command);
		Process process;
		try {
			process = processBuilder.start();
		} catch (IOException e) {
			throw new CommandException("Unable to start process", e, 1);
		}
		
		InterruptingStreamHandler outputHandler = new InterruptingStreamHandler(process.getInputStream(), Thread.currentThread());
		outputHandler.setOutStream(System.out);
		InterruptingStreamHandler errorHandler = new InterruptingStreamHandler(process.getErrorStream(), Thread.currentThread());
		errorHandler.setOutStream(System.err);
		outputHandler.start();
		errorHandler.start();
		
		try {
			// A non-zero exit from the helper JVM fails the command; this includes its fallback
			// code 1 on any startup error.
			int exitValue = process.waitFor();
			if(exitValue!=0)
				throw new CommandException("Process exits with code "+exitValue, 1);
		} catch (InterruptedException e) {
			// An interrupt counts as normal only when the stdout handler reports that it caused
			// it; the method then returns while the child is still running.
			if(!outputHandler.didInterrupt())
				throw new CommandException("Unexpected interrupt", e, 1);
		}
	}

	private void waitForConsole() {
		if(debug)
			System.out.println("Connecting to server console port "+shutdownPort);
		boolean connected = false;
		Console console = new Console("localhost", shutdownPort);
		if(debug)
			console.setEcho(Console.Echo.DEBUG);
		final long startTime = System.currentTimeMillis();
		// Two fixed pauses of about one second each give the server time to open its port before
		// the first attempt.
		waitBeforeRetry();
		waitBeforeRetry();
		// Elapsed time is counted in whole seconds by integer division, so 2999 ms counts as 2.
		// The loop ends once that count reaches CommandHelper.CONSOLE_PORT_TIMEOUT. Each failed
		// connect sleeps one poll period before the next try.
		while(!connected && ((System.currentTimeMillis()-startTime)/1000) < CommandHelper.CONSOLE_PORT_TIMEOUT)
			try {
				console.connect();
				connected = true;
			} catch(Exception e) {
				waitBeforeRetry();
			}
		if(connected) {
			System.out.println("Checked connection to server on console port "+shutdownPort);
			console.close();
		} else {
			throw new CommandException("Console port connection timeout", 1);
		}
	}
	
	private void waitForURL() {
		if(waitUrlChecked != null) {
			System.out.println("Waiting for "+waitUrlChecked);
			System.out.println("Wait timeout: "+(waitUrlTimeout==0 ? " infinite" : waitUrlTimeout+" seconds"));

			boolean connected = false;
			HttpURLConnection urlConnection = null;
			final long startTime = System.currentTimeMillis();
			// Zero becomes Integer.MAX_VALUE seconds, which is in effect no limit. This overwrites
			// the field.
			if(waitUrlTimeout==0)
				waitUrlTimeout = Integer.MAX_VALUE;
			while(!connected && ((System.currentTimeMillis()-startTime)/1000) < waitUrlTimeout) {
				try {
					urlConnection = (HttpURLConnection)waitUrlChecked.openConnection();
					urlConnection.setConnectTimeout(1000);
					urlConnection.setRequestMethod("HEAD");
					if (waitUrlChecked.getUserInfo() != null) {
					    String basicAuth = "Basic " + new String(new Base64().encode(waitUrlChecked.getUserInfo().getBytes()));
					    urlConnection.setRequestProperty("Authorization", basicAuth);
					}
					urlConnection.connect();
					int responseCode = urlConnection.getResponseCode();
					// Only codes 200 to 299 end the loop; any other code or any exception leads to
					// another attempt after one poll period.
					if(!(connected = responseCode >=200 && responseCode < 300))
						waitBeforeRetry();
				} catch(Exception e) {
					waitBeforeRetry();
				}
			}
			// On timeout, the server that was just started is stopped through its console before
			// the failure is reported.
			if(!connected) {
				System.out.println("URL connection timeout. Stopping local server instance");
				stopLocalServer();				
				throw new CommandException("URL connection timeout", 1);
			} else {
				System.out.println("Connected to URL after "+((System.currentTimeMillis()-startTime)/1000)+" seconds");
				urlConnection.disconnect();
			}
		}
	}

	private LocalServerConfiguration getLocalServerConfiguration() {
		LocalServerConfiguration localServerConfiguration = new LocalServerConfiguration(location);
		// The Tomcat settings are read first, then the properties. The shutdown port is set after
		// both reads, so the printed configuration carries the port used for this start.
		localServerConfiguration.readFromTomcatConfiguration();
		localServerConfiguration.readFromProperties();
		localServerConfiguration.setShutdownPort(shutdownPort);
		return localServerConfiguration;
	}
	
	/**
	 * An interrupt during the sleep is swallowed, which only cuts that pause short.
	 */
	private static void waitBeforeRetry() {
		try {
			Thread.sleep(POLL_PERIOD);
		} catch (InterruptedException e1) {
		}
	}
	
	private void stopLocalServer() throws CommandException {
		try {
			Console console = new Console("localhost", shutdownPort);
			if(debug)
				console.setEcho(Console.Echo.DEBUG);
			console.connect();
			console.command("close");
			console.close();
		} catch(IllegalStateException e) {
			throw new CommandException(e.getMessage(), e, 1);
		}
	}
	
	/**
	 * A deprecated option counts as given when it differs from its sentinel value (-1 or empty).
	 * It conflicts only if the new option has also moved off its default. For example,
	 * --consolePort 9000 alone sets shutdownPort to 9000, while adding --shutdown-port 9001 fails.
	 * If --shutdown-port is given with exactly the default value, the old option's value is used.
	 */
	private void handleDeprecatedParameters() {
		if(old_consolePort!=-1) {
			if(shutdownPort!=CommandHelper.DEFAULT_SHUTDOWN_PORT)
				throw new CommandException(MessageFormat.format("Deprecated parameter {0} must not be used with equivalent parameter {1}. Please use {1} only.", "consolePort", "shutdown-port"), 1);
			shutdownPort = old_consolePort;
		}
		if(old_waitUrlTimeout!=-1) {
			if(waitUrlTimeout!=CommandHelper.DEFAULT_WAIT_URL_TIMEOUT)
				throw new CommandException(MessageFormat.format("Deprecated parameter {0} must not be used with equivalent parameter {1}. Please use {1} only.", "waitUrlTimeout", "wait-url-timeout"), 1);
			waitUrlTimeout = old_waitUrlTimeout;
		}
		if(!old_waitUrl.isEmpty()) {
			if(!waitUrl.isEmpty())
				throw new CommandException(MessageFormat.format("Deprecated parameter {0} must not be used with equivalent parameter {1}. Please use {1} only.", "waitUrl", "wait-url"), 1);
			waitUrl = old_waitUrl;
		}
	}
}
