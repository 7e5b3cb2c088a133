/*
 * Command that lists all repositories: it sends one GET request for "repositories/" through the
 * tunnel, parses the JSON array with Gson, and prints each repository followed by a blank line and
 * then the total count.
 */
package com.sap.ecm.consolecommands.impl;

import com.beust.jcommander.Parameters;
import com.google.gson.Gson;
import com.sap.ecm.consolecommands.AbstractCommand;
import com.sap.ecm.consolecommands.CommandTunnelRequestExecutor;
import com.sap.ecm.consolecommands.output.Repository;
import com.sap.jpaas.infrastructure.console.exception.CommandException;

@Parameters(commandDescription = "Returns details and settings of all repositories in the specified account")
public class List extends AbstractCommand
{

	public static final String ECM_COMMAND_NAME = "list-ecm-repositories";
	
	@Override
	public String getName()
	{
		return ECM_COMMAND_NAME;
	}


	@Override
	public void run() throws CommandException
	{
		CommandTunnelRequestExecutor cmdExecutor = new CommandTunnelRequestExecutor("GET", this, getURL("repositories/", null, null), getTunnelUrl());	
			
		String responseContentString = cmdExecutor.executeRequest();

		Gson gson = new Gson();			
		Repository repositories[] = gson.fromJson(responseContentString, Repository[].class);
		
		for (Repository repository : repositories) 
		{	
			System.out.println(repository.toString());
			// println of "\n" prints two line breaks, which leaves an empty line between entries.
			System.out.println("\n");
		}
		System.out.println("Number of Repositories: "+ repositories.length);
	}

}
