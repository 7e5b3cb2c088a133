package com.sap.ecm.gateway.filecontent.store;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Extracts infrastructure information (account, application) for Cloud.
 */
public class CloudInfo 
{
	/* File with infrastructure info */
	private static final String INFRASTRUCTURE_INFO = "space.properties";

	/* Properties within space.properties file */
	private static final String ACCOUNT_PROP = "jpSpace";
	private static final String APPLICATION_PROP = "jpApp";
	
    /**
     * Access Cloud-internal infrastructure info to extract value for account.
     * @return The account for running application
     * @throws IOException Thrown in case of error during file access or if the account is not set
     */
	public String getAccount() throws IOException
	{		
		return getInfrastructureProperty(ACCOUNT_PROP);
	}

	/**
	 * Looks up one key in a freshly loaded copy of the file on every call, so file changes take
	 * effect on the next call without caching.
	 */
	private String getInfrastructureProperty(String propertyKey) 
			throws IOException 
	{
		String result = getInfrastructureInfo().getProperty(propertyKey);
		// A missing key, an empty value and a value of only whitespace are all treated as not set
		// and reported the same way.
		if (!isSet(result))
		{
			throw new IOException(
					new StringBuilder("Could not find ")
					.append(propertyKey)
					.append(" in infrastructure info")
					.toString());
		}
		return result;
	}

	private final boolean isSet(String value) 
	{
		if ((value != null) && (value.trim().length() > 0))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * The file name is relative, so it is resolved against the process working directory, not the
	 * classpath.
	 */
	private Properties getInfrastructureInfo() throws IOException 
	{
		Properties result = new Properties();
		try (FileInputStream in = new FileInputStream(INFRASTRUCTURE_INFO))
		{
			// The stream opened here is closed by this method, and a failed open or parse is
			// rewrapped with a generic message that keeps the cause.
			result.load(in);
		} 
		catch (IOException exc) 
		{
			throw new IOException("Could not read infrastructure info", exc);
		}
		return result;
	}

    /**
     * Access Cloud-internal infrastructure info to extract value for application.
     * @return The application
     * @throws IOException Thrown in case of error during file access or if the application is not set
     */
	public String getApplication() throws IOException
	{		
		return getInfrastructureProperty(APPLICATION_PROP);
	}
}
