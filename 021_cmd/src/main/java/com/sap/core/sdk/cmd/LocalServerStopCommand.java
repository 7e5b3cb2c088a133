/*
 * Implements the stop-local command: it connects to the server console on localhost at the
 * shutdown port and sends "close". Deprecated options are handled in run rather than init, so a
 * clash between --consolePort and --shutdown-port is reported only when the command runs.
 */
package com.sap.core.sdk.cmd;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.sap.jpaas.infrastructure.console.command.PropertiesCommand;
import com.sap.jpaas.infrastructure.console.exception.CommandException;

import java.text.MessageFormat;

@Parameters(commandDescription="Stops a local server instance")
public class LocalServerStopCommand extends PropertiesCommand {
	private static final String COMMAND_NAME = "stop-local";
	
	@Parameter(names = "--shutdown-port", description = "Shutdown port opened by server (default: 8003)")
	private int shutdownPort = CommandHelper.DEFAULT_SHUTDOWN_PORT;	
	
	/** @deprecated */
	@Parameter(names = "--consolePort", description = "Deprecated parameter replaced by --shutdown-port", hidden = true)
	private int old_consolePort = -1;
	
	/** @deprecated */
	@Parameter(names = {"-d", "--debug"}, description = "Deprecated and no longer necessary to enable verbose debug output", hidden = true)
	private Boolean debug = false;
	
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
		stopLocalServer();
	}

	@Override
	public void init() throws CommandException {
	}

	@Override
	public void cleanup() throws CommandException {
	}

	private void stopLocalServer() throws CommandException {
		// Follows the same rule as start-local: --consolePort replaces the port only while
		// --shutdown-port keeps its default; otherwise the command fails.
		handleDeprecatedParameters();
		System.out.println("Stopping local server instance");
		try {
			Console console = new Console("localhost", shutdownPort);
			if(debug)
				console.setEcho(Console.Echo.DEBUG);
			// Only IllegalStateException from Console is converted into a CommandException with
			// exit code 1; other exception types pass through unchanged.
			console.connect();
			console.command("close");
			console.close();
		} catch(IllegalStateException e) {
			throw new CommandException(e.getMessage(), e, 1);
		}
	}
	
	private void handleDeprecatedParameters() {
		if(old_consolePort!=-1) {
			if(shutdownPort!=CommandHelper.DEFAULT_SHUTDOWN_PORT)
				throw new CommandException(MessageFormat.format("Deprecated parameter {0} must not be used with equivalent parameter {1}. Please use {1} only.", "consolePort", "shutdown-port"), 1);
			shutdownPort = old_consolePort;
		}
	}

}
