/*
 * Command that creates a repository by POSTing its name, key, optional display name and
 * description, a fixed application id and a virus scan flag to "repositories/" through the tunnel.
 * The options are gathered into a parameter map, sent with one executeRequest call, and a
 * confirmation line is printed afterwards. Optional options that were not given go into the map as
 * null values.
 */
package com.sap.ecm.consolecommands.impl;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.sap.ecm.consolecommands.AbstractCommandRepositoryKey;
import com.sap.ecm.consolecommands.CommandTunnelRequestExecutor;
import com.sap.jpaas.infrastructure.console.exception.CommandException;

import java.util.HashMap;

@Parameters(commandDescription = "Creates a new repository")
public class Create extends AbstractCommandRepositoryKey
{

	public static final String ECM_COMMAND_NAME = "create-ecm-repository";

	@Parameter(names =
	{ "-d", "--display-name" }, description = "(Optional) Display name", hidden = false, required = false)
	private String displayName;

	public String getDisplayName()
	{
		return displayName;
	}

	@Parameter(names =
	{ "-e", "--description" }, description = "(Optional) Description", hidden = false, required = false)
	private String description;

	public String getDescription()
	{
		return description;
	}
	
	@Parameter(names =
	{ "-v", "--virus-scan" }, description = "(Optional) Virus scan status [true|false]", hidden = false, required = false)
	private String virusScanStatus;
	
	
	/**
	 * Gives FALSE for anything other than "true" in any letter case, including an omitted option.
	 */
	public Boolean getVirusScanStatus()
	{
		return Boolean.valueOf(virusScanStatus);
	}
	
	
	@Parameter(names = "--premium-dr", description = "(Optional) Premium Disaster Recovery [true|false]", hidden = false, required = false)
	private String premiumDisasterRecovery;
	
	/**
	 * Same parsing as the virus scan flag, so "--premium-dr yes" reads as FALSE. run() doesn't
	 * send this value.
	 */
	public Boolean getPremiumDR()
	{
		return Boolean.valueOf(premiumDisasterRecovery);
	}
	
	@Override
	public String getName()
	{
		return ECM_COMMAND_NAME;
	}

	@Override
	public void run() throws CommandException
	{
		HashMap<String, Object> parameters = new HashMap<String, Object>();

		parameters.put("uniqueName", getRepositoryName());
		parameters.put("key", getRepositoryKey());
		// The display name and description are put in the map even when they are null.
		parameters.put("displayName", getDisplayName());
		parameters.put("description", getDescription());
		// A fixed literal is sent with every create request made by this command.
		parameters.put("applicationId", "Neo CLI");
		if ( getVirusScanStatus() != null )
		{
			parameters.put("virusScanStatus", getVirusScanStatus());	
		}
		else
		{
			parameters.put("virusScanStatus", false);
		}
		

		CommandTunnelRequestExecutor cmdExecutor = new CommandTunnelRequestExecutor("POST", this, "repositories/", getTunnelUrl(),
				parameters);

		cmdExecutor.executeRequest();
		
		System.out.println("Repository \"" + getRepositoryName() + "\" created.");
	}

}
