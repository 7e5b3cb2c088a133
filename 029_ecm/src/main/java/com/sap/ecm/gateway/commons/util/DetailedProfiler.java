/*
 * Profiles one CMIS call and the Mongo operations it makes, and logs a warning summary when the
 * call runs longer than a configured threshold. The call order is cmisStart, then any number of
 * cmisAddOperation calls, then cmisStop. cmisStart stores the method, repository and context.
 * cmisAddOperation adds to a count, a duration sum and a maximum, and keeps an entry for each
 * operation over a separate per-operation threshold. cmisStop calls logInformation only if the
 * whole call was over its threshold. isActive and the static logMongoRequest read EcmConfig flags
 * and hold no instance state; logMongoRequest logs a single slow Mongo operation on its own.
 */
package com.sap.ecm.gateway.commons.util;

import com.mongodb.AggregationOutput;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.server.internal.EcmUtilsApi;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;

public class DetailedProfiler
{
	private static Logger logger = Logger.getLogger(DetailedProfiler.class);
	private String method;
	private String repository;
	/**
	 * Stays -1 until cmisStart sets it; cmisStop subtracts it from the end time.
	 */
	private long startTime = -1;
	private EcmContext context = null;
	
	private int mongoOperationCounter = 0;
	private long mongoOpsDurationSum = 0;
	private long mongoOpsDurationMax = 0;
	
	/**
	 * Holds one entry per operation over the per-operation threshold, in the order
	 * cmisAddOperation added them; nothing in this class clears it.
	 */
	private List<DetailedProfilerEntry> longRunningOps = new LinkedList<DetailedProfilerEntry>();
	
	/**
	 * messageObjects[0] must be a String method name and messageObjects[1], if present, a String
	 * repository; any other type fails the cast with ClassCastException.
	 */
	public void cmisStart(Object[] messageObjects, long startTime, EcmContext context)
	{
		method = (String)messageObjects[0];
		if (messageObjects.length > 1)
			repository = (String)messageObjects[1];
		this.startTime = startTime;
		this.context = context;
	}
	
	public void cmisStop(long endTime)
	{
		long duration = endTime - startTime;
		
		// The comparison is strict: with a threshold of 10000, a duration of 10000 logs nothing
		// and 10001 logs.
		if (duration > getCmisBorder())
			logInformation(endTime);
	}
	
	private void logInformation(long endTime)
	{
		StringBuffer info = new StringBuffer();
		
		info.append("\nDetailed Profiler CMIS Summary");
		// The context is optional, so the account, tenant and user part is left out when it is
		// null.
		if (context != null)
		{
			info.append("\nAccount: " + context.getAccount());
			info.append(" - " + repository);
		    info.append(" - Tenant: " + context.getTenant());
		    info.append(" - User: " + context.getUsername());
		}
		info.append("\nMethod: " + method);
    info.append(" - Start: " + new Date(startTime));
    info.append(" - End: " + new Date(endTime));
    info.append(" - Duration: " + (endTime-startTime));
    
    info.append(" - MongoOpsDurationSum: " + mongoOpsDurationSum);
    info.append(" - MongoOperationCounter: " + mongoOperationCounter);
    info.append(" - MongoOpsDurationMax: " + mongoOpsDurationMax);
    
    for (DetailedProfilerEntry detailedProfilerEntry: longRunningOps)
    {
    	info.append("\n\nOperation: " + method);
      info.append(" - Start: " + new Date(detailedProfilerEntry.getStartTime()));
      info.append(" - End: " + new Date(detailedProfilerEntry.getEndTime()));
      info.append(" - Duration: " + (detailedProfilerEntry.getEndTime() - detailedProfilerEntry.getStartTime()));
      
      info.append("\n Query: " + detailedProfilerEntry.getQueryString());
      info.append("\n ReadPreference: " + detailedProfilerEntry.getReadPreference());
      info.append("\n Host: " + detailedProfilerEntry.getHost());
      
  		// The exception is set only if stack traces were enabled in config when the operation was
  		// added.
  		if (detailedProfilerEntry.getRuntimeException() != null)
  			info.append("\nStacktrace: " + EcmUtilsApi.getStackTraceAsString(detailedProfilerEntry.getRuntimeException()));
    }
    
		Tracer.logWarning(logger, info.toString(), null);
	}
	
	/**
	 * Returns false for a null or empty array. Otherwise it matches either the "_all_" marker or a
	 * marker built from the method name; for example, method getObject is checked against
	 * "dp_detailedProfilingCmis:_getObject_".
	 */
	public static boolean isActive(Object[] messageObjects)
	{
		if (messageObjects == null || messageObjects.length < 1)
			return false;
	
		String methodName = (String)messageObjects[0];
		
		if (EcmConfig.containsGeneralString("dp_detailedProfilingCmis:_all_") ||
				EcmConfig.containsGeneralString("dp_detailedProfilingCmis:_" + methodName + "_"))
			return true;
		return false;
	}

	/**
	 * Every call updates the counter, the sum and the maximum. Only operations over the
	 * per-operation threshold are stored for the detailed log.
	 */
	public void cmisAddOperation(long startTime, long endTime, DBObject query, DBCursor cursor, AggregationOutput aggregate)
	{
		mongoOperationCounter++;
    long duration = endTime - startTime;
		
    mongoOpsDurationSum += duration;
    if (duration > mongoOpsDurationMax)
    	mongoOpsDurationMax = duration;
    
    if (duration > getCmisBorderOperation())
    {
    	String queryString = null;
    	
			if (query != null)
			{	
				queryString = query.toString();
				// The query text is cut to at most 300 characters: a 1000-character query keeps
				// its first 300, and a 50-character query is kept whole.
				int length = 300;
				if (queryString.length() < length)
					length = queryString.length();
				queryString = queryString.substring(0, length);
			}
			
			String host = null;
			String readPreference = null;
			if (cursor != null)
			{
				if (cursor.getReadPreference() != null)
				  readPreference = cursor.getReadPreference().toString();
				
				if (cursor.getServerAddress() != null)
			  	host = cursor.getServerAddress().getHost();
			}
			
			// When an aggregate is given, this placeholder replaces any host taken from the
			// cursor.
			if (aggregate != null)
				host = "not available anymore";
				
    	// The exception is never thrown. It is created here only so its stack trace records the
    	// call path that led to this operation.
    	CmisRuntimeException e = null;
  		if (EcmConfig.containsGeneralString("dp_detailedProfilingCmisStacktrace:enabled"))
  			e = new CmisRuntimeException();
  		
  		DetailedProfilerEntry newEntry = new DetailedProfilerEntry(startTime, endTime, queryString, host, readPreference, e); 
    	longRunningOps.add(newEntry);
    }
	}
	
	/**
	 * Returns 10000 when no config value is found. A value that is not numeric makes
	 * Long.parseLong throw NumberFormatException, and the same holds for the two methods below.
	 */
	private static long getCmisBorder()
	{
		String value = EcmConfig.getFirstGeneralString("dp_detailedProfilingCmisBorder:");
		if (value == null)
			return 10000;
		else
			return Long.parseLong(value);
	}
	
	private static long getCmisBorderOperation()
	{
		String value = EcmConfig.getFirstGeneralString("dp_detailedProfilingCmisBorderOp:");
		if (value == null)
			return 10000;
		else
			return Long.parseLong(value);
	}
	
	private static long getMongoBorder()
	{
		String value = EcmConfig.getFirstGeneralString("dp_detailedProfilingMongoBorder:");
		if (value == null)
			return 10000;
		else
			return Long.parseLong(value);
	}
	
	/**
	 * Static and independent of any profiler instance. It logs only when the Mongo flag is enabled
	 * and the duration is strictly over the Mongo threshold.
	 */
	public static void logMongoRequest(DBCollection coll, EcmContext context, long startTime, long endTime, DBObject query, DBCursor cursor, AggregationOutput aggregate)
	{
		if (EcmConfig.containsGeneralString("dp_detailedProfilingMongo:enabled"))
		{
			long duration = endTime - startTime;
			if (duration > getMongoBorder())
			{
				StringBuffer info = new StringBuffer();
				
				info.append("\nDetailed Profiler Mongo Operation");
				if (coll != null)
				{
					info.append("\nDB: " + coll.getDB().getName());
					info.append(" - Collection: " + coll.getName());
				}
				if (context != null)
				{
			    info.append("\nAccount: " + context.getAccount());
					info.append(" - Tenant: " + context.getTenant());
			    info.append(" - User: " + context.getUsername());
				}
		    info.append("\nStart: " + (new Date(startTime)).toString());
		    info.append(" - End: " + (new Date(endTime)).toString());
		    info.append(" - Duration: " + duration);
		    if (cursor != null)
		    {
		    	info.append("\nRead Preference: " + cursor.getReadPreference());
		    	if (cursor.getServerAddress() != null)
		  	  	info.append("\nHost: " + cursor.getServerAddress().getHost());
		    }
		    if (aggregate != null)
					info.append("\nHost: not available anymore");
		    if (query != null)
		    {
					String queryString = query.toString();
					int length = 300;
					if (queryString.length() < 300)
						length = queryString.length();
			    info.append("\nQuery: " + queryString.substring(0,length));
		    }
    		if (EcmConfig.containsGeneralString("dp_detailedProfilingMongoStacktrace:enabled"))
    			info.append("\nStacktrace: " + EcmUtilsApi.getStackTraceAsString(new CmisRuntimeException()));
		    Tracer.logWarning(logger, info.toString(), null);
			}
		}
	}
}
