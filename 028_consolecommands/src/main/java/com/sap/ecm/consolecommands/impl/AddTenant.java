/*
 * Command that adds a tenant alias to an existing repository by POSTing the repository key, the
 * alias and a virus scan flag to the repository's "tenants/" path through the tunnel. checkArgs
 * first rejects a missing tenant option, then runs the inherited checks. run() then builds the
 * parameter map and the URL, sends the request, and prints a confirmation only if executeRequest
 * returns without throwing.
 */
package com.sap.ecm.consolecommands.impl;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.sap.ecm.consolecommands.AbstractCommandRepositoryKey;
import com.sap.ecm.consolecommands.CommandTunnelRequestExecutor;
import com.sap.ecm.consolecommands.HttpClientProvider;
import com.sap.jpaas.infrastructure.console.exception.CommandException;
import com.sap.jpaas.infrastructure.console.util.CheckHelper;

import java.util.HashMap;

@Parameters(commandDescription = "Adds a new tenant to a repository")
public class AddTenant extends AbstractCommandRepositoryKey
{

	public static final String ECM_COMMAND_NAME = "add-ecm-tenant";

	@Parameter(names =
	{ "-t", "--tenant" }, description = "Tenant alias")
	protected String tenantId;

	public final String getTenantId()
	{
		return tenantId;
	}

	@Override
	protected void checkArgs()
	{
		checkArgTenant();
		// The tenant is checked before the inherited argument checks, so a missing -t is reported
		// first.
		super.checkArgs();
	}

	private void checkArgTenant()
	{
		CheckHelper.checkArgSpecified("-t", "--tenant", getTenantId());
	}

	@Parameter(names =
	{ "-v", "--virus-scan" }, description = "(Optional) Virus scan status [true|false]", hidden = false, required = false)
	private String virusScanStatus;

	/**
	 * Boolean.valueOf returns TRUE only for "true" in any letter case. An omitted -v (null) or
	 * "yes" both give FALSE, never null.
	 */
	public Boolean getVirusScanStatus()
	{
		return Boolean.valueOf(virusScanStatus);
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
		parameters.put("key", getRepositoryKey());
		parameters.put("tenantAlias", getTenantId());
		
		if ( getVirusScanStatus() != null )
		{
			parameters.put("virusScanStatus", getVirusScanStatus());
		}
		
		// The repository name is URL-encoded, so "my repo" gives the path
		// "repositories/my+repo/tenants/".
		final String url = new StringBuilder().append("repositories/").append(HttpClientProvider.encodeURLString(getRepositoryName()))
				.append("/").append("tenants/").toString();
		
		CommandTunnelRequestExecutor cmdExecutor = new CommandTunnelRequestExecutor("POST", this, url, getTunnelUrl(), parameters);

		cmdExecutor.executeRequest();

		System.out.println("Tenant \"" +getTenantId() + "\" added to repository \"" +getRepositoryName() +"\".");
	}

}
