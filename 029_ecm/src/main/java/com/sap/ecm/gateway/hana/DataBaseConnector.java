/*
 * Validates arguments and maps each call onto DataBase, turning the caller's change token into the
 * matching conditional or unconditional database operation. A null token means the caller does not
 * care about the stored version, an empty string means the object is expected to be new, and any
 * other value is handed on as the old token to check. Writes return a freshly generated UUID token
 * when at least one row changed and null otherwise. Missing arguments raise CmisRuntimeException
 * before the database is touched.
 */
package com.sap.ecm.gateway.hana;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

class DataBaseConnector extends PersistenceConnector 
{
	private DataBase dataBase;
	
	public DataBaseConnector(DataBase dataBase) 
	{
		this.dataBase = dataBase;
	}

	@Override
	public void createSpace(String space, List<TypeDefinition> types)
			throws PersistenceException 
	{
		dataBase.createSpace(space, types);
	}

	@Override
	public void deleteSpace(String space) throws PersistenceException 
	{
		dataBase.deleteSpace(space);
	}
	
	@Override
	public PersistenceInfo getInfo(String space, String objectId) 
			throws PersistenceException 
	{
		checkArgumentsForGetInfo(space, objectId);

		PersistenceInfo result = dataBase.getInfo(space, objectId);
		
		return result;
	}

	private static void checkArgumentsForGetInfo(String space, String objectId) 
	{
		checkForMissingSpace(space);
		checkForMissingObjectId(objectId);
	}

	private static void checkForMissingSpace(String space)
	{
		checkForMissing(space, "Argument 'space' missing");
	}

	/**
	 * Only null counts as missing; empty strings pass this check.
	 */
	private static void checkForMissing(Object argument, String message) 
	{
		if (argument == null)
		{
			throw new CmisRuntimeException(message);
		}
	}

	private static void checkForMissingObjectId(String objectId) 
	{
		checkForMissing(objectId, "Argument 'objectId' missing");
	}

	/**
	 * When the time-ordered page comes back exactly full, a second lookup fetches entries at the
	 * last timestamp, passing the ids already held for it, and appends them. Example:
	 * aboutNumOfEntries 3 yields timestamps 10, 20, 20; the ids of both entries at 20 are passed
	 * with timestamp 20.
	 */
	@Override
	public List<PersistenceInfo> getInfos(String space, 
			long fromTimestamp, long toTimestamp, long aboutNumOfEntries, boolean toBeRemovedOnly)
			throws PersistenceException 
	{
		checkArgumentsForGetInfos(space, fromTimestamp, toTimestamp, aboutNumOfEntries);

		List<PersistenceInfo> result = dataBase.getInfosOrderedInTime(
				space, fromTimestamp, toTimestamp, aboutNumOfEntries, toBeRemovedOnly);
		
		if (aboutNumOfEntriesTouched(result, aboutNumOfEntries))
		{
			List<PersistenceInfo> fillUps = dataBase.getInfos(
					space, lastTimeStampIn(result), toBeRemovedOnly, mostRecentObjectsFrom(result));
			
			// Appends in place, so the list from getInfosOrderedInTime must accept additions.
			result.addAll(fillUps);
		}

		return result;
	}

	private static void checkArgumentsForGetInfos(String space, 
			long fromTimestamp, long toTimestamp, long aboutNumOfEntries) 
	{
		checkForMissingSpace(space);
		checkForInvertedTimeFrame(fromTimestamp, toTimestamp);
		checkForInvalidAboutNumOfEntries(aboutNumOfEntries);
	}

	private static void checkForInvertedTimeFrame(long fromTimestamp, long toTimestamp) 
	{
		if (fromTimestamp > toTimestamp)
		{
			throw new CmisRuntimeException("Argument 'fromTimestamp' is later than argument 'toTimestamp'");
		}
	}

	private static void checkForInvalidAboutNumOfEntries(long aboutNumOfEntries) 
	{
		if (aboutNumOfEntries < 1)
		{
			throw new CmisRuntimeException("Argument 'aboutNumOfEntries' is not specified ");
		}
	}

	private static boolean aboutNumOfEntriesTouched(
			List<PersistenceInfo> result, long aboutNumOfEntries) 
	{
		if (result.size() == aboutNumOfEntries)
		{
			return true;
		}
		return false;
	}

	private static long lastTimeStampIn(List<PersistenceInfo> result) 
	{
		// Fails on an empty list; here it runs only after the page filled up, and
		// aboutNumOfEntries is at least 1, so the list is non-empty.
		return result.get(result.size()-1).getTimestamp();
	}

	private static List<String> mostRecentObjectsFrom(List<PersistenceInfo> persistenceInfos) 
	{
		List<String> result = new LinkedList<String>();
		for (PersistenceInfo persistenceInfo : persistenceInfos)
		{
			// Recomputes the last timestamp for each element; the list is not changed inside the
			// loop, so the value stays the same.
			if (persistenceInfo.getTimestamp() == lastTimeStampIn(persistenceInfos))
			{
				result.add(persistenceInfo.getObjectId());
			}
		}
		return result;
	}

	@Override
	public String store(String space, PersistenceObject object, 
			InputStream content, String persistenceChangeToken, long timestamp)
			throws PersistenceException
	{
		checkArgumentsForStore(space, object);
		
		final String newPersistenceChangeToken = newPersistenceChangeToken();
		
		int rowsAffected = 0;

		// Objects whose type is not queryable are not written at all; rowsAffected stays 0 and
		// null is returned.
		if (isQueryable(object))
		{
			// Content is passed on only for full-text indexed types; other types store null
			// content.
			InputStream indexedContent = indexedContent(object, content);
			if (callerDoesNotCareWhetherObjectIsKnownAndCurrent(persistenceChangeToken))
			{
				rowsAffected = dataBase.upsertStored(
						space, object, indexedContent, newPersistenceChangeToken, timestamp);
			}
			else
			{
				// An empty token selects an insert; any other token selects an update that is
				// given that token as the old one.
				if (callerExpectsObjectToBeUnknown(persistenceChangeToken))
				{
					rowsAffected = dataBase.insertStored(
							space, object, indexedContent, newPersistenceChangeToken, timestamp);
				}
				else
				{
					rowsAffected = dataBase.updateStored(space, persistenceChangeToken, 
							object, indexedContent, newPersistenceChangeToken, timestamp);
				}
			}
		}

		// Zero affected rows yields null instead of an exception, so callers have to test for
		// null.
		return rowsAffected > 0 ? newPersistenceChangeToken : null; 
	}

	private static void checkArgumentsForStore(String space, PersistenceObject object) 
	{
		checkForMissingSpace(space);
		checkForMissingObject(object);
	}

	private static void checkForMissingObject(PersistenceObject object) 
	{
		checkForMissing(object, "Argument 'object' missing");
	}

	private static Boolean isQueryable(PersistenceObject object) 
	{
		return object.getTypeDefinition().isQueryable();
	}

	private static InputStream indexedContent(PersistenceObject object, InputStream content) 
	{
		if (object.getTypeDefinition().isFulltextIndexed())
		{
			return content;
		}
		return null;
	}

	private static boolean callerDoesNotCareWhetherObjectIsKnownAndCurrent(
			String persistenceChangeToken) 
	{
		if (persistenceChangeToken == null)
		{
			return true;
		}
		return false;
	}

	private static boolean callerExpectsObjectToBeUnknown(String persistenceChangeToken) 
	{
		// Compares with equals on the literal, so a null token returns false here.
		return "".equals(persistenceChangeToken);
	}

	private static String newPersistenceChangeToken() 
	{
		return UUID.randomUUID().toString();
	}

	@Override
	public String toBeRemoved(String space, String objectId,
			String persistenceChangeToken, long timestamp) 
					throws PersistenceException 
	{
		// Rejects the empty token, since marking for removal cannot expect an unknown object.
		checkArgumentsForRemove(space, objectId, persistenceChangeToken);
		
		final String newPersistenceChangeToken = newPersistenceChangeToken();

		int rowsAffected = 0;
		// A null token marks the object without a version check; otherwise the old token goes to
		// the conditional overload.
		if (callerDoesNotCareWhetherObjectIsKnownAndCurrent(persistenceChangeToken))
		{
			rowsAffected = dataBase.upsertToBeRemoved(space, objectId, 
					newPersistenceChangeToken, timestamp);
		}
		else
		{
			rowsAffected = dataBase.upsertToBeRemoved(space, persistenceChangeToken, 
					objectId, newPersistenceChangeToken, timestamp);
		}
		return rowsAffected > 0 ? newPersistenceChangeToken : null;
	}

	private static void checkArgumentsForRemove(String space, String objectId, 
			String persistenceChangeToken) 
	{
		checkForMissingSpace(space);
		checkForMissingObjectId(objectId);
		if (callerExpectsObjectToBeUnknown(persistenceChangeToken))
		{
			throw new CmisRuntimeException
				("Argument 'persistenceChangeToken' must not signal to expect new object");
		}
	}

	@Override
	public void remove(String space, String objectId,
			String persistenceChangeToken) throws PersistenceException 
	{
		// Same token rules as toBeRemoved; nothing is returned, so the outcome of the database
		// call is not reported.
		checkArgumentsForRemove(space, objectId, persistenceChangeToken);

		if (callerDoesNotCareWhetherObjectIsKnownAndCurrent(persistenceChangeToken))
	    {
			dataBase.remove(space, objectId);
	    }
	    else
	    {
			dataBase.remove(space, objectId, persistenceChangeToken);
	    }
	}

	@Override
	public List<ContentInfo> query(String space, Conditions.Condition condition) 
			throws PersistenceException 
	{
		// Only the space is checked; a null condition is passed through unchanged.
		checkArgumentsForQuery(space);
			
		List<ContentInfo> result = dataBase.query(space, condition); 
		return result;
	}

	private static void checkArgumentsForQuery(String space) 
	{
		checkForMissingSpace(space);
	}
}
