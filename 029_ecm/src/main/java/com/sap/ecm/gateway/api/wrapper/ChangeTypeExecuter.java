/*
 * Converts CMIS documents of one repository and tenant to a versioning type in batches, either on
 * its own thread through run or synchronously through changeType, which returns a status message.
 * The query is built from the given statement, or from a default one, and in both cases is
 * restricted to the document object type. Pages of up to 100 results are fetched, and each object
 * is passed to MongoService.changeDocumentToVersioningType. Before each page a cached set of stop
 * markers is checked, and progress is logged once more than a thousand objects have been handled
 * since the last report.
 */
package com.sap.ecm.gateway.api.wrapper;

import com.sap.ecm.gateway.cmis.services.MongoService;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.server.internal.EcmConfigApi;

import java.math.BigInteger;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectList;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.log4j.Logger;

public class ChangeTypeExecuter extends Thread{

	private static Logger logger = Logger.getLogger(ChangeTypeExecuter.class);
	private String repositoryId = null;
	private String tenant = null;
	private String statement = null;
	/**
	 * Upper bound on the number of objects requested in total; zero or a negative value skips the
	 * loop, so only the finish message is logged.
	 */
	private long limit = 0;
	private String id = null;
	
	public ChangeTypeExecuter(String repositoryId, String tenant, String statement, long limit, String id)
	{
		this.repositoryId = repositoryId;
		this.tenant = tenant;
		this.statement = statement;
		this.limit = limit;
		this.id = id;
	}
	
	@Override
	public void run()
	{
		changeType();
	}
	
	public String changeType()
	{
		String message = null;
		// One admin context for the tenant is shared by the service and all trace calls.
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenant);
		try
		{
			long startTime = System.currentTimeMillis();
			// This initial value is never read; it is overwritten before every log message.
			long duration = startTime; 
			MongoService service = new MongoService(context);
			long tmpCounter = 0;
			String internalStatement = null;
			
			// check type
			String typeSubquery = "cmis:objectTypeId = '" + BaseTypeId.CMIS_DOCUMENT.value() + "'";
			if(statement == null)
			{
				internalStatement = "SELECT cmis:objectId";
				internalStatement += " FROM cmis:document WHERE " + typeSubquery;
			}
			else
			{
				internalStatement = statement;
				// The match is case-insensitive on the first " where ", e.g. "SELECT x FROM
				// cmis:document WHERE a = 1 OR b = 2" becomes "... WHERE ( a = 1 OR b = 2 ) AND (
				// cmis:objectTypeId = '...' )"; the parentheses keep an OR in the caller's
				// condition from bypassing the type filter.
				if(internalStatement.toLowerCase(Locale.ENGLISH).contains(" where "))
				{
					int whereEnd = internalStatement.toLowerCase(Locale.ENGLISH).indexOf(" where ") + " where ".length();
					internalStatement = internalStatement.substring(0, whereEnd) + "( " + internalStatement.substring(whereEnd) + " )";
					internalStatement += " AND ( " + typeSubquery + " )";
				}
				else
				{
					// A statement without a WHERE clause just gets the type condition appended.
					internalStatement += " WHERE " + typeSubquery;
				}
			}
			
			long maxFetchInOneStep = 100;
			long numberConverted = 0;
			long numberFailed = 0;
			long writeIntermediateCounter = 0;
			// The counter advances by the page size requested, not by the number of objects
			// returned.
			for(long counter = 0; counter < limit; counter += tmpCounter)
			{
				// finish this thread if stop parameter is set in global caches
				Set<String> stoppedList = EcmConfigApi.getGeneralStringsFromCache("stopChangeType:");
				if(stoppedList != null)
				{
					// The marker has the form repositoryId_tenant, e.g. "repo1_t1"; stopping
					// returns before the finish message is logged.
					if(stoppedList.contains(repositoryId + "_" + tenant))
					{
						message = "Type-Convertion-Process with "+this.id+" is stopped";
						Tracer.logWarning(logger, message, null, repositoryId, context);
						return message;
					}
				}
				
				// calculate tmp limit
				BigInteger maxItems = null;
				// Page size is the smaller of 100 and what remains, e.g. limit 250 gives pages of
				// 100, 100 and 50.
				if(limit - counter < maxFetchInOneStep)
				{
					maxItems = BigInteger.valueOf(limit - counter);
				}
				else
				{
					maxItems = BigInteger.valueOf(maxFetchInOneStep);
				}
				
				// fetch objects
				ObjectList tmpResult = service.query(repositoryId, internalStatement, null, null, null, null, maxItems, BigInteger.valueOf(numberFailed), null);
				
				tmpCounter = maxItems.longValue();
				
				if(tmpResult != null && tmpResult.getObjects() != null && !tmpResult.getObjects().isEmpty()) 
				{
					List<ObjectData> objectsToModify = tmpResult.getObjects();
					writeIntermediateCounter += objectsToModify.size();
					for(ObjectData next : objectsToModify)
					{
						try
						{
							service.changeDocumentToVersioningType(repositoryId, next.getId());
							numberConverted++;
						}
						catch(Exception e)
						{
							numberFailed++;
							Tracer.logError(logger, "ChangeTypeExecuter.run()", e, repositoryId, false, context);
						}
					}
				}
				
				// The counter is reset after each report, so with full pages of 100 the first
				// report comes after 1100 objects.
				if(writeIntermediateCounter > 1000)
				{
					writeIntermediateCounter = 0;
					duration = System.currentTimeMillis() - startTime;
					String tmpMessage = "Type-Conversion-Process "+this.id+" running - duration: "+duration+" - converted: "+numberConverted+" - failed: "+numberFailed;
					Tracer.logWarning(logger, tmpMessage, null, repositoryId, context);
				}
				
				// no further results from query
				if(tmpResult == null || tmpResult.getObjects() == null || tmpResult.getObjects().size() < maxItems.longValue())
				{
					// A short or empty page means the query is exhausted; setting counter to limit
					// ends the loop even after tmpCounter is added.
					counter = limit;
				}
			}
			duration = System.currentTimeMillis() - startTime;
			message = "Type-Conversion-Process "+this.id+" finished - duration: "+duration+" - converted: "+numberConverted+" - failed: "+numberFailed;
			Tracer.logWarning(logger, message, null, repositoryId, context);
		}
		catch(Exception exc)
		{
			// Reached when an exception escapes the per-object catch, e.g. from the query; the
			// counts gathered so far are not reported.
			message = "Type-Conversion-Process with "+this.id+" failed";
			Tracer.logError(logger, message, exc, repositoryId, false, context);
		}
		// Null only if creating the MongoService or the first steps throw before a message is set;
		// otherwise the stop, finish or failure text.
		return message;
	}
	
}
