/*
 * Command that replaces a repository's key with a new one generated on the server. It POSTs an
 * empty parameter map to the repository's "key" path, parses the JSON reply into a ResetKeyInfo,
 * and prints the name and the new key from that reply. The key is printed to standard output.
 */
package com.sap.ecm.consolecommands.impl;

import com.beust.jcommander.Parameters;
import com.google.gson.Gson;
import com.sap.ecm.consolecommands.AbstractCommandRepository;
import com.sap.ecm.consolecommands.CommandTunnelRequestExecutor;
import com.sap.ecm.consolecommands.HttpClientProvider;
import com.sap.ecm.consolecommands.output.ResetKeyInfo;
import com.sap.jpaas.infrastructure.console.exception.CommandException;

import java.util.HashMap;

@Parameters(commandDescription = "Generates a new repository key that replaces the current one. Use this command in case you have forgotten the current repository key.")
public class ResetKey extends AbstractCommandRepository
{
	public static final String ECM_COMMAND_NAME = "reset-ecm-key";

	@Override
	public String getName()
	{
		return ECM_COMMAND_NAME;
	}

	@Override
	public void run() throws CommandException
	{
		// The map is empty, so the request carries no current key. Only the repository name in the
		// URL selects the target.
		HashMap<String, Object> parameters = new HashMap<String, Object>();

		CommandTunnelRequestExecutor cmdExecutor = new CommandTunnelRequestExecutor("POST", this, getURL("repositories/",
				getRepositoryName(), "key"), getTunnelUrl(), parameters);

		String responseContentString = cmdExecutor.executeRequest();

		Gson gson = new Gson();
		ResetKeyInfo keyInfo = gson.fromJson(responseContentString, ResetKeyInfo.class);

		System.out.println("For repository " + keyInfo.uniqueName + " the new key '" + keyInfo.key + "' was created.");
	}

	/**
	 * Builds a relative path from a fixed prefix, the URL-encoded repository name and an encoded
	 * suffix after a slash. For example, ("repositories/", "my repo", "key") gives
	 * "repositories/my+repo/key". A null or empty name adds nothing, and a null suffix adds no
	 * slash.
	 */
	protected static String getURL(String urlStart, String repositoryNameParameter, String suffix)
	{
		StringBuffer url = new StringBuffer(urlStart);
		if (repositoryNameParameter != null && !"".equals(repositoryNameParameter))
		{
			url.append(HttpClientProvider.encodeURLString(repositoryNameParameter));
		}
		if (suffix != null)
		{
			url.append('/');
			url.append(HttpClientProvider.encodeURLString(suffix));
		}
		return url.toString();
	}
}
