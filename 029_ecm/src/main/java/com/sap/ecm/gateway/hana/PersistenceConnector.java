/*
 * Abstract facade for space-scoped persistence, plus a paging layer over query. getInstance()
 * returns one shared connector created when the class loads and backed by HanaDataBase, while
 * getInstance(DataBase) builds a new, unshared connector on every call. The paging query runs the
 * unpaged query for the whole result and slices it in memory.
 */
package com.sap.ecm.gateway.hana;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.LinkedList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;

public abstract class PersistenceConnector 
{
	/**
	 * Built once in the static initializer; an exception thrown there makes the class unusable.
	 */
	private static PersistenceConnector connector = 
			new DataBaseConnector(new HanaDataBase());

	public static synchronized PersistenceConnector getInstance()
	{
		return connector;
	}

	public static PersistenceConnector getInstance(DataBase dataBase)
	{
		return new DataBaseConnector(dataBase);
	}

	public abstract void createSpace(String space, List<TypeDefinition> types)
			throws PersistenceException;
		
	public abstract void deleteSpace(String space)
			throws PersistenceException;

	public abstract PersistenceInfo getInfo(String space, String objectId) 
			throws PersistenceException;

	public abstract List<PersistenceInfo> getInfos(String space, 
			long fromTimestamp, long toTimestamp, long aboutNumOfEntries, boolean toBeRemovedOnly) 
			throws PersistenceException;

	public abstract String store(String space, PersistenceObject object, 
			InputStream content, String persistenceChangeToken, long timestamp)
			throws PersistenceException;

	public abstract String toBeRemoved(String space, String objectId,
			String persistenceChangeToken, long timestamp) 
					throws PersistenceException;

	public abstract void remove(String space, String objectId,
			String persistenceChangeToken) 
					throws PersistenceException;
			
	public abstract List<ContentInfo> query(String space, Conditions.Condition where) 
			throws PersistenceException;

	/**
	 * Example: 10 matches, skipCount 3, maxItems 4 returns items 3 to 6, and since 4 + 3 is below
	 * 10, hasMore is true. A skipCount at or past the end gives an empty list with hasMore false.
	 */
	public QueryResult query(String space, Conditions.Condition whereCondition, BigInteger maxItems, BigInteger skipCount) 
			throws PersistenceException 
	{
		// CMIS mandates maxItems and skipCount to be non-negative
		if (maxItems != null && maxItems.intValue() < 0)
		{
			// Accept wrong value by ignoring it
			maxItems = null;
		}
		if (skipCount == null || skipCount.intValue() < 0)
		{
			// Accept missing or wrong value by starting at the beginning
			skipCount = BigInteger.valueOf(0);
		}

		boolean hasMore = false;
		
		List<ContentInfo> tmpResult = query(space, whereCondition);
		List<ContentInfo> resultList = new LinkedList<ContentInfo>();
		// Without a limit every remaining item is returned, so there is never more to fetch.
		if (maxItems == null)
		{	
			// no restrictions in number of items to be fetched
			for (int i = skipCount.intValue(); i < tmpResult.size(); i++) 
			{
				resultList.add(tmpResult.get(i));
			}
			hasMore = false;
		}
		else
		{
			// do paging
			for (int i = skipCount.intValue(); 
					i < tmpResult.size() && resultList.size() < maxItems.intValue(); i++) 
			{
				resultList.add(tmpResult.get(i));
			}
			// Adds back the skipped count because the page holds only items taken after skipping.
			if (resultList.size() + skipCount.intValue() < tmpResult.size())
			{
				hasMore = true;
			}
			else
			{
				hasMore = false;
			}
		}
		QueryResult result = new QueryResult(resultList, hasMore);
		return result;
	}
}
