/*
 * Command that prints one repository together with its tenants and their usage statistics. It
 * issues up to three GET requests through the tunnel: the repository itself, statistics for the
 * repository or one tenant, and the tenant list or single tenant. It then parses each JSON reply
 * with Gson and attaches tenants and statistics to the Repository object before printing it.
 * Without -t, all tenants are listed and matched to statistics by tenant alias. A failure in that
 * step is swallowed and leaves an empty tenant list. With -t, the single tenant is fetched and any
 * failure propagates.
 */
package com.sap.ecm.consolecommands.impl;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.google.gson.Gson;
import com.sap.ecm.consolecommands.AbstractCommandRepository;
import com.sap.ecm.consolecommands.CommandTunnelRequestExecutor;
import com.sap.ecm.consolecommands.output.Repository;
import com.sap.ecm.consolecommands.output.Statistics;
import com.sap.ecm.consolecommands.output.Tenant;
import com.sap.jpaas.infrastructure.console.exception.CommandException;

@Parameters(commandDescription = "Returns details and settings of one repository, including tenant details")
public class Display extends AbstractCommandRepository
{

	public static final String ECM_COMMAND_NAME = "display-ecm-repository";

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

	@Override
	public void run() throws CommandException
	{
		// The repository URL always gets null as its tenant, so it addresses the whole repository
		// even when -t is given.
		CommandTunnelRequestExecutor cmdExecutorRepository = new CommandTunnelRequestExecutor("GET", this, getURL("repositories/",
				getRepositoryName(), null), getTunnelUrl());

		String responseContentStringRepository = cmdExecutorRepository.executeRequest();

		// The statistics URL includes the tenant when -t is given, so the reply is then a single
		// object rather than an array.
		CommandTunnelRequestExecutor cmdExecutorStatistics = new CommandTunnelRequestExecutor("GET", this, getURL("statistics/",
				getRepositoryName(), getTenantId()), getTunnelUrl());
		String responseContentStringStatistics = cmdExecutorStatistics.executeRequest();

		String url = getURL("repositories/", getRepositoryName(), getTenantId());
		Gson gson = new Gson();
		Repository repository = gson.fromJson(responseContentStringRepository, Repository.class);

		// The branch decides the JSON shape expected from both the tenant reply and the statistics
		// reply: arrays without -t, single objects with -t.
		if (getTenantId() == null)
		{
			CommandTunnelRequestExecutor cmdExecutorRepositoryTenant = new CommandTunnelRequestExecutor("GET", this, url + "/"
					+ "tenants/", getTunnelUrl());
			String responseContentStringRepositoryTenant = null;
			try
			{
				responseContentStringRepositoryTenant = cmdExecutorRepositoryTenant.executeRequest();	
				
				Tenant tenants[] = gson.fromJson(responseContentStringRepositoryTenant, Tenant[].class);
				Statistics statistics[] = gson.fromJson(responseContentStringStatistics, Statistics[].class);
				setTenantStatistics(tenants, statistics);
				repository.setTenants(tenants);				
			}
			catch (CommandException ce)
			{				
				repository.setTenants(new Tenant[0]);
			}
		}
		else
		{
			CommandTunnelRequestExecutor cmdExecutorRepositoryTenant = new CommandTunnelRequestExecutor("GET", this, url, getTunnelUrl());
			String responseContentStringRepositoryTenant = cmdExecutorRepositoryTenant.executeRequest();
			Tenant tenant = gson.fromJson(responseContentStringRepositoryTenant, Tenant.class);
			Statistics statistics = gson.fromJson(responseContentStringStatistics, Statistics.class);
			tenant.setStatistics(statistics);
			repository.setTenants(new Tenant[]
			{ tenant });
		}

		System.out.print(repository);
	}

	/**
	 * Pairs each tenant with the statistics entry whose alias equals the tenant's alias, so the
	 * work grows with tenants times statistics. If two entries share an alias, the later one wins.
	 * A null array on either side leaves the tenants unchanged.
	 */
	private void setTenantStatistics(Tenant tenants[], Statistics statistics[])
	{
		if (tenants != null)
		{
			for (Tenant tenant : tenants)
			{
				if (statistics != null)
				{
					for (Statistics tenantStatistics : statistics)
					{
						// Calls equals on the tenant's alias, so a tenant whose alias is null
						// would fail here.
						if (tenant.getTenantAlias().equals(tenantStatistics.getTenantAlias()))
						{
							tenant.setStatistics(tenantStatistics);
						}
					}
				}
			}
		}
	}
}
