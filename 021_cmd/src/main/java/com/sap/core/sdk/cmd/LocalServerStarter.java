/*
 * Runs as the main program of the helper JVM. It reads the installation directory, console port
 * and debug flag from its arguments and checks the directory. It then writes start-local- copies
 * of props.ini and of the start script for the current OS, and runs that script with the
 * installation directory as its working directory. Its exit status is the script's exit status, or
 * 1 when any step throws. Both copies are marked for deletion when this JVM exits.
 */
package com.sap.core.sdk.cmd;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Entry point run in a separate JVM that starts the local server process.
 */
public class LocalServerStarter {
	private static final String DESTINATION_PREFIX = "start-local-";
	
	private static final String SERVER_PROPERTIES_FILE = "props.ini";
	private static final String SERVER_START_SCRIPT_WINDOWS = "go.bat";
	private static final String SERVER_START_SCRIPT_LINUX = "daemon.sh";
	
	private static final String CONSOLE = "-console";
	
	private File location;
	private int consolePort;
	private boolean debug;
	

	public static void main(String[] args) {
		int exitVal = new LocalServerStarter(args).startLocalServer();
		System.exit(exitVal);
	}
	
	/**
	 * Needs at least three arguments. With fewer, or with a non-numeric port, the constructor
	 * throws before startLocalServer's handlers can catch anything.
	 */
	private LocalServerStarter(String[] args) {
		this.location = new File(args[0]);
		this.consolePort = Integer.parseInt(args[1]);
		this.debug = Boolean.parseBoolean(args[2]);
	}
	
	private int startLocalServer() {
		try {
			location = checkServerLocation(location);
			File dstScript = createStartFiles();
			Process process = startProcess(dstScript);
			// Blocks until the script process ends, so the parent's waitFor returns only then or
			// when it is interrupted.
			int exitVal = process.waitFor(); 
			return exitVal;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch(IllegalStateException e) {
			// The checks in checkServerLocation and getServerStartScript put a user-facing message
			// in this exception, so only the message is printed, not a stack trace.
			System.err.println(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 1;
	}
	
	private File createStartFiles() throws IOException {
		File srcProps = new File(location, SERVER_PROPERTIES_FILE);
		File dstProps = new File(location, DESTINATION_PREFIX + srcProps.getName());
		
		// For the default port, copyFileReplace receives the token "-console" and its
		// port-suffixed form "-console 8003", and writes start-local-props.ini next to props.ini.
		CommandHelper.copyFileReplace(srcProps, dstProps, CONSOLE, CONSOLE+" "+consolePort);
		dstProps.deleteOnExit();
		
		File srcScript = new File(location, getServerStartScript());
		File dstScript = new File(location, DESTINATION_PREFIX + srcScript.getName());
		
		// The script copy receives the name props.ini together with start-local-props.ini, which
		// ties the copied script to the port-specific properties copy.
		CommandHelper.copyFileReplace(srcScript, dstScript, SERVER_PROPERTIES_FILE, dstProps.getName());
		dstScript.setExecutable(true);
		dstScript.deleteOnExit();
		return dstScript;
	}
	
	private Process startProcess(File startScript) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add(startScript.getCanonicalPath());
		// On Linux and macOS the script gets the extra argument "console"; on Windows, go.bat is
		// started with no arguments.
		if(OsName.getOsName() != OsName.WINDOWS)
			command.add("console");
		ProcessBuilder processBuilder = new ProcessBuilder(command);
		processBuilder.directory(location);
		
		if(debug) {
			System.out.println("Working directory: "+location);
			System.out.println("Start: "+command);
			System.out.println();
		}
		
		Process process = processBuilder.start();
		
		// Both readers and the Disconnector are started before returning. The readers copy the
		// child's stdout and stderr line by line to this JVM's streams while the caller waits on
		// the process.
		PipeStreamReader outStreamHandler = new PipeStreamReader(process.getInputStream());
		outStreamHandler.setOutStream(System.out);
		outStreamHandler.start();
		
		PipeStreamReader errStreamHandler = new PipeStreamReader(process.getErrorStream());
		errStreamHandler.setOutStream(System.err);
		errStreamHandler.start();
		
		Disconnector disconnector = new Disconnector(outStreamHandler, errStreamHandler);
		disconnector.start();
		
		return process;
	}

	private static String getServerStartScript() {
		// LINUX falls through to MAC, so both use daemon.sh. The throw after the switch is reached
		// only for a constant the switch does not list.
		switch (OsName.getOsName()) {
		case WINDOWS:
			return SERVER_START_SCRIPT_WINDOWS;
		case LINUX:
		case MAC:
			return SERVER_START_SCRIPT_LINUX;
		}
		throw new IllegalStateException("Failed to determine server start script.");
	}
	
	/**
	 * Package-private so that LocalServerStartCommand.init can run the same check before it spawns
	 * the helper. Both the start script and props.ini must exist.
	 */
	static File checkServerLocation(File serverLocation) throws IllegalStateException, IOException {
		File canonicalLocation = serverLocation.getCanonicalFile();
		File[] serverInstallationCheckFiles = new File[] {
				new File(canonicalLocation, getServerStartScript()),
				new File(canonicalLocation, SERVER_PROPERTIES_FILE)
		};
		
		for (File checkFile : serverInstallationCheckFiles) {
			if(!checkFile.exists()) {
				// The comparison uses canonical paths, so a relative spelling of the default
				// location still gets the message that suggests -l and install-local.
				boolean usingDefaultLocation = serverLocation.getCanonicalPath().equals(CommandHelper.getDefaultServerDestination().getCanonicalPath());
				StringBuilder errorMsg = new StringBuilder();
				if(usingDefaultLocation) {
					errorMsg.append("The default location {0} does not point to a valid server installation directory. The file {1} does not exist. Use parameter -l to provide a valid local server installation location or run the 'install-local' command to create a new one.");
				} else {
					errorMsg.append("The provided location {0} does not point to a valid server installation directory. The file {1} does not exist.");		
				}
				throw new IllegalStateException(MessageFormat.format(errorMsg.toString(), serverLocation.getCanonicalPath(), checkFile.getCanonicalPath()));
			}
		}
		return canonicalLocation;
	}
}
