/*
 * Overrides both CloudInfo lookups with fixed strings, so no properties file is read.
 */
package com.sap.ecm.gateway.filecontent.store;

import java.io.IOException;

public class TestCloudInfo extends CloudInfo 
{
	@Override
	public String getAccount() throws IOException 
	{
		return "%ACCOUNT%";
	}

	@Override
	public String getApplication() throws IOException 
	{
		return "%APPLICATION%";
	}
}
