/*
 * Holds the data of one slow Mongo operation recorded by DetailedProfiler: start and end times,
 * the query text cut to 300 characters, host, read preference and an optional exception carrying
 * the stack trace. Fields are set only in the constructor and read only through getters.
 */
package com.sap.ecm.gateway.commons.util;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

public class DetailedProfilerEntry
{	
	private long startTime;
	private long endTime;
	private String queryString;
	private String host;
	private String readPreference;
	/**
	 * Null unless stack trace capture was enabled; DetailedProfiler prints a stack trace only when
	 * this is not null.
	 */
	private CmisRuntimeException e;
	
	public DetailedProfilerEntry(long startTime, long endTime, String queryString, String host, String readPreference, CmisRuntimeException e)
	{
		this.startTime = startTime;
		this.endTime = endTime;
		this.queryString = queryString;
		this.host = host;
		this.readPreference = readPreference;
		this.e = e;
	}

	public long getStartTime()
	{
		return startTime;
	}
	
	public long getEndTime()
	{
		return endTime;
	}
	
	public String getQueryString()
	{
		return queryString;
	}
	
	public String getHost()
	{
		return host;
	}
	
	public CmisRuntimeException getRuntimeException()
	{
		return e;
	}
	
	public String getReadPreference()
	{
		return readPreference;
	}
}
