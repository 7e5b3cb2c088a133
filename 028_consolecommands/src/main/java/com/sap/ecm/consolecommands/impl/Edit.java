/*
 * Command that changes a repository's settings with a PUT request through the tunnel, addressed by
 * repository name and optional tenant. The current key is always sent. The new key, the new name
 * and the virus scan flag are added to the parameter map only when their options were given, so
 * leaving an option out leaves that setting unsent. One executeRequest call sends the map, and a
 * fixed confirmation line is printed only if it returns.
 */
package com.sap.ecm.consolecommands.impl;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.sap.ecm.consolecommands.AbstractCommandRepositoryKey;
import com.sap.ecm.consolecommands.CommandTunnelRequestExecutor;
import com.sap.jpaas.infrastructure.console.exception.CommandException;

import java.util.HashMap;

@Parameters(commandDescription = "Changes the name, key or virus scan settings of a repository")
public class Edit extends AbstractCommandRepositoryKey
{
	public static final String ECM_COMMAND_NAME = "edit-ecm-repository";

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

	@Parameter(names =
	{ "-v", "--virus-scan" }, description = "(Optional) Virus scan status [true|false]", hidden = false, required = false)
	private String virusScanStatus;

	/**
	 * This is never null; an omitted -v reads as false here, so run() sends the status only when -v
	 * was given.
	 */
	public Boolean getVirusScanStatus()
	{
		return Boolean.valueOf(virusScanStatus);
	}
	
	@Parameter(names =
	{ "-q", "--newkey" }, description = "(Optional) New repository key", hidden = false, required = false)
	private String newRepositoryKey;

	public String getNewRepositoryKey()
	{
		return newRepositoryKey;
	}
	
	@Parameter(names =
	{ "-o", "--newname" }, description = "(Optional) New name of the repository", hidden = false, required = false)
	private String newName;

	public String getNewName()
	{
		return newName;
	}

	@Override
	public void run() throws CommandException
	{
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("key", getRepositoryKey());
		// This tests the raw option field, not the getter, because the getter turns an omitted
		// option into FALSE.
		if ( virusScanStatus != null )
		{
			parameters.put("virusScanStatus", getVirusScanStatus());
		}
		if ( getNewRepositoryKey() != null )
		{
			parameters.put("newKey", getNewRepositoryKey());
		}
		if ( getNewName() != null )
		{
			// The new name goes under "newUniqueName", matching the "uniqueName" key that Create
			// uses for the name.
			parameters.put("newUniqueName", getNewName());
		}

		CommandTunnelRequestExecutor cmdExecutor = new CommandTunnelRequestExecutor("PUT", this, getURL("repositories/",
				getRepositoryName(), getTenantId()), getTunnelUrl(), parameters);

		cmdExecutor.executeRequest();
		
		System.out.println("edit-ecm-repository executed.");

	}

}
