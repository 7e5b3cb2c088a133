/*
 * Command that deletes a repository, or the part of it addressed by an optional tenant alias, with
 * a DELETE request through the tunnel. Unless --silent is given, run() first asks on the console
 * for confirmation and does nothing if the answer is not yes. The repository key goes in the
 * parameter map, and the target URL comes from the inherited getURL with the tenant as its third
 * argument.
 */
package com.sap.ecm.consolecommands.impl;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.sap.ecm.consolecommands.AbstractCommandRepositoryKey;
import com.sap.ecm.consolecommands.CommandTunnelRequestExecutor;
import com.sap.jpaas.infrastructure.console.exception.CommandException;

import java.io.Console;
import java.util.HashMap;
import java.util.Locale;

@Parameters(commandDescription = "Deletes a repository including the data of any tenants in the repository")
public class Delete extends AbstractCommandRepositoryKey
{
	public static final String ECM_COMMAND_NAME = "delete-ecm-repository";

	@Override
	public String getName()
	{
		return ECM_COMMAND_NAME;
	}

	@Parameter(names =
	{ "-t", "--tenant" }, description = "(Optional) Tenant alias", hidden = false, required = false)
	protected String tenantId;

	public final String getTenantId()
	{
		return tenantId;
	}
	
	@Parameter(names = "--silent",description ="(Optional) Suppresses the command line confirmation prompt", hidden = true, required = false)
	private boolean silent=false;

	public final boolean getSilent() {
		return silent;
	}
	

	@Override
	protected boolean confirmMessage() {
		// System.console() returns null when the process has no interactive console, for example
		// when input is piped. In that case the command fails with exit code 255 instead of
		// deleting without asking.
		Console cons = System.console();
          if (cons == null) {
                throw new CommandException("No console availaible. Please use parameter --silent do force the deletion.",255);
          }

		System.out.println("Are you sure you want to permanently delete all data? This operation cannot be reverted. (yes/no) ");

		String line = cons.readLine();
		// end of input counts as "no"
		if (line == null) {
			return false;
		}
		// The answer is compared in lower case using English rules, so "YES" and "Y" also confirm.
		// Surrounding spaces are not trimmed, so " yes" counts as no.
		String answer = line.toLowerCase(Locale.ENGLISH);
		return ("yes".equals(answer) || "y".equals(answer));		
	}


	@Override
	public void run() throws CommandException
	{
		// With --silent, the || short-circuits, so confirmMessage is never called and no console
		// is needed.
		if (getSilent() || confirmMessage()) {
			HashMap<String, Object> parameters = new HashMap<String, Object>();

			parameters.put("-k", getRepositoryKey());

			CommandTunnelRequestExecutor cmdExecutor = new CommandTunnelRequestExecutor("DELETE", this,
					getURL("repositories/", getRepositoryName(), getTenantId()), getTunnelUrl(), parameters);

			cmdExecutor.executeRequest();
			
			System.out.println("Repository " + getRepositoryName() + " deleted.");
		}
	}

}
